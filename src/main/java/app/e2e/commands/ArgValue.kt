package app.e2e.commands

/**
 * Num keeps the script's own text so a line shows the number as written, not reformatted.
 */
sealed interface ArgValue {
    /** What a script line shows: the literal text, or the number in plain form. */
    fun displayText(): String = when (this) {
        is NumValue -> text ?: value.toPlainString()
        is StrValue -> value
    }

    /** A number argument; [text] is the exact text the script wrote, when it was kept. */
    data class NumValue(val value: FixedDecimal, val text: String? = null) : ArgValue

    /** A string argument. */
    data class StrValue(val value: String) : ArgValue
}
