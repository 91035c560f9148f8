package app.e2e.commands

// Small checks on a token.

fun DsToken.isIdent(text: String): Boolean =
    kind == TokenType.IDENT && this.text == text

/**
 * The minus sign is tokenized as an operator, not as part of a number.
 */
fun isMinus(token: DsToken): Boolean =
    token.kind == TokenType.OPERATOR && token.text == "-"
