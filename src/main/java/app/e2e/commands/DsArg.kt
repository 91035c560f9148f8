package app.e2e.commands

/**
 * One command argument: its token kind, its token text, and [raw], the source slice as written.
 */
data class DsArg(
    val kind: TokenType,
    val text: String,
    val raw: String,
) {
    companion object {
        /**
         * The token's start and end must lie within source, or substring throws.
         */
        fun from(token: DsToken, source: String): DsArg =
            DsArg(token.kind, token.text, source.substring(token.start, token.end))
    }
}
