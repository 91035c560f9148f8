/*
 * Holds a regex for identifiers: a letter or underscore, then letters, digits or underscores.
 */
package app.e2e.commands;

import kotlin.text.Regex;

public final class IdentifierRegex {

    private static final Regex identifierPattern = new Regex("[A-Za-z_][A-Za-z0-9_]*");

    public static final Regex getIdentifierPattern() {
        return identifierPattern;
    }
}
