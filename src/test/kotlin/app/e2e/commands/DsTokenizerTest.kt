/*
 * Checks DsTokenizer's token kinds and texts, string decoding with presets, and comment ranges and
 * source positions. It also checks both error modes: throwing at the first error, or collecting
 * errors into a given list and still ending with EOF.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsSyntaxException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DsTokenizerTest {

    private fun kinds(source: String) = DsTokenizer(source).tokenize().map { it.kind to it.text }

    @Test
    fun `numbers, durations, percents, operators and params`() {
        // Durations are turned into milliseconds, so 1.5s becomes 1500 and 2m becomes 120000. 50%
        // gives a PERCENT token with the text 50, and the minus before 1.25 is its own operator
        // token.
        assertEquals(
            listOf(
                TokenType.IDENT to "wait", TokenType.LPAREN to "(", TokenType.DURATION to "1500",
                TokenType.COMMA to ",", TokenType.DURATION to "120000", TokenType.COMMA to ",",
                TokenType.DURATION to "5", TokenType.RPAREN to ")", TokenType.NEWLINE to "\n",
                TokenType.IDENT to "x", TokenType.ASSIGN to "=", TokenType.OPERATOR to "-",
                TokenType.NUMBER to "1.25", TokenType.OPERATOR to "<=", TokenType.PERCENT to "50",
                TokenType.OPERATOR to "&&", TokenType.OPERATOR to "!", TokenType.PARAM to "@profile.admin.user-name",
                TokenType.DOT to ".", TokenType.PARAM to "@a.b", TokenType.DOT to ".", TokenType.IDENT to "c",
                TokenType.EOF to "",
            ),
            kinds("wait(1.5s, 2m, 5ms)\nx = -1.25 <= 50% && !@profile.admin.user-name.@a.b.c"),
        )
    }

    @Test
    fun `strings decode escapes and placeholders`() {
        val tokens = DsTokenizer(
            "log(\"a\\\"b\\\\ \\\$HOME \$HOST \${item.text} \$9.99\\n\") log(\"\"\"raw \$HOST\"\"\")",
            presets = mapOf("HOST" to "example"),
        ).tokenize()
        // $HOST is replaced by its preset but the escaped \$HOME is not. ${item.text} and $9.99
        // stay as written, and the triple-quoted string keeps $HOST raw.
        assertEquals(
            listOf("a\"b\\ \uFDD0HOME example \${item.text} \$9.99\n", "raw \$HOST"),
            tokens.filter { it.kind == TokenType.STRING }.map { it.text },
        )
    }

    @Test
    fun `comments give ranges and lines and offsets are kept`() {
        val source = "// head\ntap(\"a\") // tail\n\r\n  back"
        val tokenizer = DsTokenizer(source)
        val tokens = tokenizer.tokenize()
        // Comment ranges are inclusive offsets: // head covers 0..6 and // tail starts at 17.
        assertEquals(listOf(0..6, 17..23), tokenizer.comments)
        val back = tokens.first { it.text == "back" }
        assertEquals(listOf(4, 3, 29, 33), listOf(back.line, back.column, back.start, back.end))
        assertEquals(listOf(1, 2, 3), tokens.filter { it.kind == TokenType.NEWLINE }.map { it.line })
        assertEquals("\"a\"", tokens.first { it.kind == TokenType.STRING }.let { source.substring(it.start, it.end) })
    }

    @Test
    fun `errors fail fast or are collected`() {
        val unclosed = assertFailsWith<DsSyntaxException> { DsTokenizer("tap(\"a\")\n  log(\"open\n").tokenize() }
        // Column 7 is the opening quote of the unclosed string, after two spaces and log(.
        assertEquals(Triple(2, 7, "string is not closed"), Triple(unclosed.line, unclosed.column, unclosed.detail))
        val errors = mutableListOf<DsSyntaxException>()
        // With an error list given, all three errors are collected in order, and tokenizing still
        // finishes.
        val tokens = DsTokenizer("tap(#)\nwait(1.5ms)\nlog(\"\\q\")", errors = errors).tokenize()
        assertEquals(
            listOf(
                Triple(1, 5, "unexpected character '#'"),
                Triple(2, 6, "1.5ms is not a whole number of milliseconds"),
                Triple(3, 6, "unknown escape '\\q'"),
            ),
            errors.map { Triple(it.line, it.column, it.detail) },
        )
        assertEquals(TokenType.EOF, tokens.last().kind)
    }
}
