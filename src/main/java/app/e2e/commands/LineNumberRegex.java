/*
 * Holds a regex that captures N from a leading 'line N', e.g. 7.
 */
package app.e2e.commands;

import kotlin.text.Regex;

public final class LineNumberRegex {

    public static final Regex getLineNumberPattern() {
        return lineNumberPattern;
    }

    private static final Regex lineNumberPattern = new Regex("^line (\\d+)");
}
