package app.e2e.commands

object Operators {
/** Binary operators from lowest to highest precedence. */
val precedenceLevels: List<Set<String>> =
    listOf(
        setOf("||"),
        setOf("&&"),
        setOf("==", "!="),
        setOf("<", "<=", ">", ">="),
        setOf("+", "-"),
        setOf("*", "/"),
    )

/** Built-in calls known to compile into expressions. */
private val valueCalls = setOf("textOf", "numberOf")

/**
 * A call that compiles into an expression: a bare element data read, a bare file read, or a
 * date call.
 */
fun isValueCall(call: Expr.CallExpr): Boolean =
    call.name in valueCalls && call.receiver == null ||
        FileCommandMapper.isBareReadCall(call) ||
        DateFunction.isDateCall(call)
}
