/*
 * Holds the same fields as DsToken, but declares the offsets before line and column.
 */
package app.e2e.commands

data class DsTokenInfo(
    val kind: TokenType,
    val text: String,
    val start: Int,
    val end: Int,
    val line: Int,
    val column: Int
)
