package app.e2e.commands

/**
 * The date functions of a flow: `date()`, `date("dd/MM/yyyy")`, `day()`, `month()` and `year()`.
 */
object DateFunction {

    /** The short forms for a single date part, and the format each stands for. */
    private val formatAliases = mapOf("day" to "d", "month" to "M", "year" to "yyyy")

    /** The names a date call can have. */
    val dateKeywords: Set<String> = formatAliases.keys + "date"

    fun isDateCall(call: Expr.CallExpr): Boolean = call.receiver == null && call.name in dateKeywords

    /**
     * The arguments of a date command: its format, and the name of the variable the date is stored into.
     */
    fun dateArgs(call: Expr.CallExpr, into: String): Map<String, String> {
        // A date call takes no named options.
        call.named.firstOrNull()?.let { (key, _) ->
            DsSelectorMapper.fail(call.line, "${call.name} has no option '$key'")
        }
        return mapOf("format" to formatPattern(call), "into" to into)
    }

    /** The format of a date call: a short form's own, the default, or a quoted literal. */
    private fun formatPattern(call: Expr.CallExpr): String {
        // A short form takes no argument and always maps to its fixed format.
        formatAliases[call.name]?.let {
            if (call.positional.isNotEmpty()) DsSelectorMapper.fail(call.line, "${call.name}() takes nothing; for a format use date(\"dd/MM/yyyy\")")
            return it
        }
        // No argument gives the default `yyyy-MM-dd`; more than one argument fails.
        val format = call.positional.singleOrNull() ?: if (call.positional.isEmpty()) return "yyyy-MM-dd" else
            DsSelectorMapper.fail(call.line, "date takes a format in quotes, e.g. date(\"dd/MM/yyyy\") or date(\"\$format\")")
        // Only a quoted literal is accepted, not a name or other expression.
        if (format !is Expr.StringLit) DsSelectorMapper.fail(call.line, "date takes a format in quotes, e.g. date(\"dd/MM/yyyy\") or date(\"\$format\")")
        val value = DsSelectorMapper.valueText(format)
        // A format holding `${…}` is only known at run time, so it is not checked here.
        if ("\${" !in value) {
            try {
                DateFormatter.validate(value)
            } catch (e: IllegalArgumentException) {
                // The validator's message becomes a failure tied to the call's line.
                DsSelectorMapper.fail(call.line, e.message.orEmpty())
            }
        }
        return value
    }

    /** Renders a format back as a date call; [literal] writes the format as an argument. */
    fun toDateCall(format: String, literal: (String) -> String): String {
        // This inverts formatPattern: `d` renders as `day()`, and the default renders as a bare
        // `date()`.
        formatAliases.entries.firstOrNull { it.value == format }?.let { return "${it.key}()" }
        return if (format == "yyyy-MM-dd") "date()" else "date(${literal(format)})"
    }
}
