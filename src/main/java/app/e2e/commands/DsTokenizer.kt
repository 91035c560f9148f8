package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsSyntaxException

/**
 * Splits DSL source into [DsToken]s. Every `\n` is a NEWLINE token and one EOF token comes last;
 * spaces, tabs and `\r` give no token. A `//` comment gives no token either; its range (from the
 * first `/` to the character before the newline) goes to [comments].
 *
 * A string's text is decoded: escapes are resolved, `\$` becomes the U+FDD0 sentinel, and `$name`
 * or `${name}` becomes the value of [presets] for that name, or the placeholder `${name}` to be
 * filled when the flow runs.
 *
 * @property errors null = fail fast on the first error; non-null = collect every error and go on.
 */
class DsTokenizer(
    private val source: String,
    private val presets: Map<String, String>? = null,
    private val errors: MutableList<DsSyntaxException>? = null,
) {
    private val commentRanges = mutableListOf<IntRange>()
    private val tokens = mutableListOf<DsToken>()
    private var pos = 0
    private var line = 1
    private var lineStart = 0

    /** Ranges of the `//` comments, filled by [tokenize]. */
    val comments: List<IntRange> get() = commentRanges

    fun tokenize(): List<DsToken> {
        while (pos < source.length) {
            val c = source[pos]
            val start = pos
            when {
                c == ' ' || c == '\t' || c == '\r' -> pos++
                c == '\n' -> {
                    add(TokenType.NEWLINE, "\n", start, start + 1)
                    pos++
                    line++
                    lineStart = pos
                }
                source.startsWith("//", pos) -> {
                    // The comment stops before the newline, which still becomes a NEWLINE token.
                    pos = source.indexOf('\n', pos).let { if (it < 0) source.length else it }
                    commentRanges += start until pos
                }
                source.startsWith("\"\"\"", pos) -> readRawString()
                c == '"' -> readString()
                c in '0'..'9' -> readNumber()
                isNameStart(c) -> {
                    pos = scanName(pos)
                    add(TokenType.IDENT, source.substring(start, pos), start, pos)
                }
                c == '@' && isNameStart(source.getOrNull(pos + 1)) -> {
                    pos = paramEnd(start)
                    add(TokenType.PARAM, source.substring(start, pos), start, pos)
                }
                c in PUNCTUATION -> {
                    pos++
                    add(PUNCTUATION.getValue(c), c.toString(), start, pos)
                }
                else -> readOperator()
            }
        }
        add(TokenType.EOF, "", pos, pos)
        return tokens
    }

    private fun readOperator() {
        val start = pos
        val two = source.substring(pos, minOf(pos + 2, source.length))
        val text = when {
            two in DurationSyntax.getOperators() -> two
            source[pos] in SINGLE_OPERATORS -> source[pos].toString()
            source[pos] == '=' -> {
                pos++
                add(TokenType.ASSIGN, "=", start, pos)
                return
            }
            else -> {
                pos++
                error(start, "unexpected character '${source[start]}'")
                return
            }
        }
        pos += text.length
        add(TokenType.OPERATOR, text, start, pos)
    }

    /** `\d+(\.\d+)?`, then `%` for a PERCENT or a unit for a DURATION in whole milliseconds. */
    private fun readNumber() {
        val start = pos
        while (pos < source.length && source[pos] in '0'..'9') pos++
        if (source.getOrNull(pos) == '.' && source.getOrNull(pos + 1)?.let { it in '0'..'9' } == true) {
            pos++
            while (pos < source.length && source[pos] in '0'..'9') pos++
        }
        val number = source.substring(start, pos)
        if (source.getOrNull(pos) == '%') {
            pos++
            add(TokenType.PERCENT, number, start, pos)
            return
        }
        // The longest unit is tried first, so 5ms is not read as 5m followed by s.
        val unit = DURATION_UNITS.keys.firstOrNull { source.startsWith(it, pos) && !isNamePart(source.getOrNull(pos + it.length)) }
        if (unit == null) {
            add(TokenType.NUMBER, number, start, pos)
            return
        }
        pos += unit.length
        val millis = number.toBigDecimal().multiply(DURATION_UNITS.getValue(unit).toBigDecimal()).stripTrailingZeros()
        if (millis.scale() > 0) {
            error(start, "${source.substring(start, pos)} is not a whole number of milliseconds")
        }
        add(TokenType.DURATION, millis.toBigInteger().toString(), start, pos)
    }

    /** A raw `"""…"""` string may span lines; its text is taken as written. */
    private fun readRawString() {
        val start = pos
        val startLine = line
        val startColumn = start - lineStart + 1
        val close = source.indexOf("\"\"\"", start + 3)
        val end = if (close < 0) source.length else close + 3
        val text = source.substring(start + 3, if (close < 0) source.length else close)
        // Newlines inside the string still count for the lines of the tokens after it.
        for (i in start until end) {
            if (source[i] == '\n') {
                line++
                lineStart = i + 1
            }
        }
        pos = end
        tokens += DsToken(TokenType.STRING, text, startLine, startColumn, start, end)
        if (close < 0) report(startLine, startColumn, "string is not closed")
    }

    private fun readString() {
        val start = pos
        val text = StringBuilder()
        pos++
        while (pos < source.length && source[pos] != '"' && source[pos] != '\n') {
            val c = source[pos]
            when {
                c == '\\' -> {
                    val escaped = ESCAPES[source.getOrNull(pos + 1)]
                    // An unknown escape is reported and its character read as plain text.
                    if (escaped == null) {
                        error(pos, "unknown escape '\\${source.getOrNull(pos + 1)?.takeIf { it != '\n' } ?: ""}'")
                        pos++
                    } else {
                        text.append(escaped)
                        pos += 2
                    }
                }
                c == '$' && BRACED_PLACEHOLDER.matchAt(source, pos) != null -> {
                    val match = BRACED_PLACEHOLDER.matchAt(source, pos)!!
                    text.append(placeholder(match.groupValues[1]))
                    pos = match.range.last + 1
                }
                c == '$' && isNameStart(source.getOrNull(pos + 1)) -> {
                    val end = scanName(pos + 1)
                    text.append(placeholder(source.substring(pos + 1, end)))
                    pos = end
                }
                else -> {
                    text.append(c)
                    pos++
                }
            }
        }
        pos = minOf(pos, source.length)
        if (source.getOrNull(pos) == '"') {
            pos++
        } else {
            error(start, "string is not closed")
        }
        add(TokenType.STRING, text.toString(), start, pos)
    }

    /** The preset's value for [name], else the placeholder `${name}`. */
    private fun placeholder(name: String): String = presets?.get(name) ?: "\${$name}"

    /**
     * End of a PARAM token: the longest dotted form the reference rules accept, else the first
     * name, so `@x.length` ends before the dot.
     */
    private fun paramEnd(start: Int): Int {
        val ends = mutableListOf(scanName(start + 1, allowDash = true))
        while (source.getOrNull(ends.last()) == '.' && isNameStart(source.getOrNull(ends.last() + 1))) {
            ends += scanName(ends.last() + 1, allowDash = true)
        }
        return ends.lastOrNull { end ->
            listOf(DsTokenRules.allowedNames(), DsTokenRules.keywords()).any { it.matchAt(source, start)?.range == start until end }
        } ?: ends.first()
    }

    private fun scanName(from: Int, allowDash: Boolean = false): Int {
        var end = from
        while (end < source.length && (isNamePart(source[end]) || allowDash && source[end] == '-')) end++
        return end
    }

    private fun add(kind: TokenType, text: String, start: Int, end: Int) {
        tokens += DsToken(kind, text, line, start - lineStart + 1, start, end)
    }

    private fun error(at: Int, message: String) = report(line, at - lineStart + 1, message)

    private fun report(line: Int, column: Int, message: String) {
        val error = DsSyntaxException(line, column, message)
        errors?.add(error) ?: throw error
    }

    private companion object {
        private val PUNCTUATION = mapOf(
            '(' to TokenType.LPAREN, ')' to TokenType.RPAREN, '{' to TokenType.LBRACE, '}' to TokenType.RBRACE,
            '[' to TokenType.LBRACKET, ']' to TokenType.RBRACKET, ',' to TokenType.COMMA, '.' to TokenType.DOT,
            ':' to TokenType.COLON,
        )

        private val BRACED_PLACEHOLDER = Regex("""\$\{([^}"\n]*)}""")

        private val SINGLE_OPERATORS = setOf('+', '-', '*', '/', '<', '>', '!')

        private val ESCAPES = mapOf('"' to '"', '\\' to '\\', 'n' to '\n', 't' to '\t', 'r' to '\r', '$' to '\uFDD0', '@' to '@')

        @Suppress("UNCHECKED_CAST")
        private val DURATION_UNITS: Map<String, Long> =
            (DurationSyntax.getDurationUnits() as Map<String, Long>).entries
                .sortedByDescending { it.key.length }
                .associate { it.key to it.value }

        private fun isNameStart(c: Char?): Boolean = c != null && (c in 'A'..'Z' || c in 'a'..'z' || c == '_')

        private fun isNamePart(c: Char?): Boolean = isNameStart(c) || c != null && c in '0'..'9'
    }
}
