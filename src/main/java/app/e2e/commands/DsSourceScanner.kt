package app.e2e.commands

/**
 * Shared lexical helpers for scanning .ds source text: string-literal awareness, placeholder detection, and comment handling.
 */
object DsSourceScanner {

    /** True when [text] has an @ placeholder at [index] (not an email-style @ in prose). */
    fun isAtPlaceholder(text: String, index: Int): Boolean =
        text.getOrNull(index) == '@' && run {
            // The lookbehind still sees the character before index, so the @ in user@host is
            // rejected, and range.first pins the match to index itself.
            val match = PLACEHOLDER_PATTERN.find(text, index)
            match != null && match.range.first == index
        }

    /**
     * A message for the reference at [start, end) when it isn't filled in when the flow runs, with a hint on how to write it;
     * null when the reference is fine.
     */
    fun validateReference(text: String, start: Int, end: Int): String? {
        val name = text.substring(start, end)
        // Allowed names are checked first, so a name that also matches a keyword or profile
        // pattern is accepted.
        if (matchesRangeAt(text, start, end, DsTokenRules.allowedNames())) {
            return null
        }
        // A bare @profile.admin matches; @profile.admin.username does not, because [^.]+ stops at
        // the second dot.
        if (matchesRangeAt(text, start, end, DsTokenRules.keywords()) ||
            PROFILE_PATTERN.matches(name))
        {
            return "$name needs a key, e.g. $name.username"
        }
        if (matchesRangeAt(text, start, end, DsTokenRules.operators()) ||
            matchesRangeAt(text, start, end, DsTokenRules.wordOperators()))
        {
            return null
        }
        // The name was read as one token across the hyphen, so a-b is a single name.
        if (name.contains('-')) {
            return "$name reads as one name: put spaces around -"
        }
        val preceded = text.getOrNull(start - 1)
        val followedBy = text.getOrNull(end)
        // The hint depends on the characters just before and after the name.
        val hint = when {
            preceded == '-' -> "put spaces around -"
            followedBy == '/' -> "put spaces around /"
            followedBy == '.' -> "put it in parentheses: (" + name + ")"
            else -> "write @key, @profile.<name>.key or @app.key"
        }
        return "$name isn't filled in when the flow runs: $hint"
    }

    /** Escapes `@` placeholders and `${` inside ordinary string literals; raw strings and `//` comments are copied as written. */
    fun normalize(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val end = when {
                // A raw string runs to its closing quotes, or to the end if unterminated.
                text.startsWith("\"\"\"", i) -> indexOfFrom(text, "\"\"\"", i + 3, include = true)
                // The comment stops before the newline, which is then copied as an ordinary
                // character.
                text.startsWith("//", i) -> indexOfFrom(text, "\n", i, include = false)
                text[i] == '"' -> copyStringLiteral(text, i, out)
                else -> i + 1
            }
            // copyStringLiteral has already written the single-quoted literal, so only other spans
            // are appended here.
            if (text[i] != '"' || text.startsWith("\"\"\"", i)) {
                out.append(text, i, end)
            }
            i = end
        }
        return out.toString()
    }

    private fun indexOfFrom(text: String, target: String, from: Int, include: Boolean): Int =
        text.indexOf(target, from).let { index -> if (index < 0) text.length else if (include) index + target.length else index }

    private fun copyStringLiteral(text: String, start: Int, out: StringBuilder): Int {
        out.append('"')
        var k = start + 1
        // A literal also ends at a newline; an unterminated one gets no closing quote.
        while (k < text.length && text[k] != '"' && text[k] != '\n') {
            when {
                text[k] == '\\' -> {
                    // The backslash and the next character are copied together, so \" does not end
                    // the literal. coerceAtMost covers a backslash at the end of the text.
                    out.append(text, k, (k + 2).coerceAtMost(text.length))
                    k++
                }

                // Only the @ is escaped; the letter after it is copied on the next pass.
                isAtPlaceholder(text, k) -> out.append("\\@")
                text[k] == '$' && text.getOrNull(k + 1) == '{' -> out.append("\\$")
                else -> out.append(text[k])
            }
            k++
        }
        if (k < text.length && text[k] == '"') {
            out.append('"') // close a terminated literal only
            k++
        }
        return k
    }

    /**
     * The match must cover exactly [start, end). A longer or shorter match does not count.
     */
    private fun matchesRangeAt(text: String, start: Int, end: Int, pattern: Regex): Boolean =
        pattern.matchAt(text, start)?.range == (start until end)

    private val PLACEHOLDER_PATTERN = Regex("""(?<![A-Za-z0-9_\\-])@[A-Za-z_]""")
    private val PROFILE_PATTERN = Regex("""@profile\.[^.]+""")
}
