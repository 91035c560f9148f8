package app.e2e.commands

// Checks on single command arguments.

internal object DsArgChecks {
    /** The problem with one argument, or null when the value fits. */
    fun checkArg(token: DsToken, kind: ValueKind): String? {
        val accepted = when (token.kind) {
            TokenType.PARAM -> true // a parameter fits any kind
            // Read as (not true/false) or BOOLEAN: any other identifier passes for every kind,
            // while true and false pass only where a boolean is expected.
            TokenType.IDENT -> token.text != "true" && token.text != "false" || kind == ValueKind.BOOLEAN
            TokenType.STRING -> kind == ValueKind.STRING
            TokenType.NUMBER -> kind == ValueKind.NUMBER
            TokenType.DURATION -> kind == ValueKind.DURATION
            else -> return "expected a ${kind.label} value: a literal, an @param or a variable"
        }
        return if (accepted) null else "'${token.text}' is no ${kind.label}"
    }

    /** The value as one token: a lone token, or a minus and a number joined into a negative number; else null. */
    fun single(args: List<DsToken>): DsToken? =
        when {
            args.size == 1 -> args[0]
            args.size == 2 && isMinus(args[0]) && args[1].kind == TokenType.NUMBER ->
                negate(args[0], args[1])
            else -> null
        }

    /**
     * The joined token keeps the number's end but takes the minus's start, line and column, so it
     * spans both; "- 5" becomes text "-5".
     */
    fun negate(minus: DsToken, number: DsToken): DsToken =
        number.copy(text = "-" + number.text, line = minus.line, column = minus.column, start = minus.start)
}
