/*
 * Holds a regex for an exact leading 'line N: ' prefix with no column.
 */
package app.e2e.commands;

import kotlin.text.Regex;

public final class LinePrefixRegex {

    public static final Regex getLinePrefixPattern() {
        return linePrefixPattern;
    }

    private static final Regex linePrefixPattern = new Regex("^line \\d+: ");
}
