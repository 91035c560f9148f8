package app.e2e.commands

// Small checks on a token.

fun isIdent(token: DsToken, text: String): Boolean =
    token.kind == TokenType.IDENT && token.text == text

/**
 * The minus sign is tokenized as an operator, not as part of a number.
 */
fun isMinus(token: DsToken): Boolean =
    token.kind == TokenType.OPERATOR && token.text == "-"
