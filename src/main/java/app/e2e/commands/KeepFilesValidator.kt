package app.e2e.commands

/**
 * Checks the relative paths listed under `keepFiles`.
 *
 * A path has one or more parts separated by `/`. A part holds letters, digits and these characters —
 * `. _ - + : @ *` — with single spaces between words. A part is never empty, `.` or `..`.
 */
object KeepFilesValidator {

    /**
     * Spaces only join words, so a part with a leading, trailing or doubled space fails.
     */
    private val pathRegex = Regex("^[A-Za-z0-9._+:@*-]+( [A-Za-z0-9._+:@*-]+)*$")
    // Any character one part of a path may hold.
    private val allowedCharRegex = Regex("[A-Za-z0-9._+:@*-]")

    /** The distinct, validated paths of a comma-separated list, optionally in brackets. */
    fun parsePaths(s: String): List<String> {
        // Brackets are stripped only when both are present.
        val body = s.trim().removeSurrounding("[", "]")
        return StepArgs.splitTopLevel(body, ',')
            .map { StepArgs.stripQuotes(it.trim()) }
            .filter { it.isNotEmpty() }
            .distinct()
            .onEach { requireValidPath(it) }
    }

    /** Throws [IllegalArgumentException] when the path is malformed. */
    fun requireValidPath(s: String) = require(isValidPath(s)) {
        "keepFiles: \"$s\" " + when {
            // The first character that no path part may hold.
            s.any { it != '/' && it != ' ' && !it.toString().matches(allowedCharRegex) } -> {
                val c = s.first { it != '/' && it != ' ' && !it.toString().matches(allowedCharRegex) }
                // Control characters appear only as a code point, e.g. a tab as U+0009.
                if (c == '\'') "has a quote"
                else "has the character U+${c.code.toString(16).padStart(4, '0')}" +
                    (if (c.isISOControl()) "" else " ($c)")
            }
            s.split('/').any { it.contains(' ') && !it.matches(pathRegex) } ->
                "has a double, leading or trailing space in a part"
            else -> "isn't a path inside the app's data folder"
        } + "; a path uses letters, digits, . _ - + : @ * and single spaces between /, e.g. " +
            "shared_prefs/keys.xml"
    }

    /**
     * An empty part from a leading, trailing or doubled slash fails, e.g. "a//b" or "/a".
     */
    fun isValidPath(s: String): Boolean =
        s.split('/').all { it.matches(pathRegex) && it != "." && it != ".." }
}
