/*
 * Immutable token record holding its kind and text, line and column, and start and end offsets.
 */
package app.e2e.commands

data class DsToken(
    val kind: TokenType,
    val text: String,
    val line: Int,
    val column: Int,
    val start: Int,
    val end: Int
)
