package app.e2e.commands;

import kotlin.text.Regex;

public final class ErrorPrefixRegex {

    public static final Regex getErrorLinePrefixPattern() {
        return errorLinePrefixPattern;
    }

    /**
     * Matches optional indentation, "line N", optional ":col", an optional colon and one space, as
     * in "line 3:7: ".
     */
    private static final Regex errorLinePrefixPattern = new Regex("^\\s*line \\d+(:\\d+)?:? ");
}
