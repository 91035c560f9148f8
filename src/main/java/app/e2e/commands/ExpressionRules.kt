package app.e2e.commands

// Rules of the expression language: method argument counts, comparison operators,
// and the written form of an expression.

object ExpressionRules {
/** Methods an expression may call, with the number of arguments each takes. */
val ARG_COUNTS: Map<String, Int> = mapOf(
    "lastLine" to 0,
    "firstLine" to 0,
    "contains" to 1,
    "equals" to 1,
)

/** Methods with exactly one argument. */
val ONE_ARG_METHODS: Set<String> = setOf("contains", "equals")

/** Comparison operators. */
val COMPARISON_OPERATORS: Set<String> = setOf("==", "!=", "<", "<=", ">", ">=")

/** True when [cond] is a one-argument method call compared `== "true"`. */
fun isTrueCheck(cond: E2eComparison): Boolean =
    cond.left is Expression.CallExpr &&
        cond.left.method in ONE_ARG_METHODS &&
        cond.op == "==" &&
        cond.right == Expression.StringExpr("true")

/**
 * Written form of [expr], wrapped in parentheses where precedence demands and quoted
 * where a string.
 */
fun describe(expr: Expression): String = when (expr) {
    is Expression.NumberExpr -> expr.value
    is Expression.StringExpr -> "\"${expr.text}\""
    is Expression.IdentToken -> expr.name
    is Expression.NegateExpr -> "-" + if (expr.inner is Expression.BinaryExpr) "(${describe(expr.inner)})" else describe(expr.inner)
    is Expression.BinaryExpr -> {
        // The left operand takes parentheses only when its operator binds less tightly, so (a - b)
        // - c prints as a - b - c.
        val left = describe(expr.left).let { s -> if (expr.left is Expression.BinaryExpr && precedence(expr.left.op) < precedence(expr.op)) "($s)" else s }
        // The right operand also takes parentheses at equal precedence, since a - (b - c) and a /
        // (b / c) differ from a - b - c and a / b / c.
        val right = describe(expr.right).let { s -> if (expr.right is Expression.BinaryExpr && precedence(expr.right.op) <= precedence(expr.op)) "($s)" else s }
        "$left ${expr.op} $right"
    }
    is Expression.CallExpr -> {
        // An arithmetic target takes parentheses so the call applies to all of it.
        val target = if (expr.target is Expression.BinaryExpr) "(${describe(expr.target)})" else describe(expr.target)
        "$target.${expr.method}(${expr.args.joinToString { describe(it) }})"
    }
}

/** Written form of [cond]; a true-check shows only its method call. */
fun describeCondition(cond: E2eComparison): String =
    if (isTrueCheck(cond)) describe(cond.left)
    else "${describe(cond.left)} ${cond.op} ${describe(cond.right)}"

/** [cond] with variables substituted into its string literals. */
fun substitute(cond: E2eComparison, variables: Map<String, String>): E2eComparison =
    cond.copy(left = substitute(cond.left, variables), right = substitute(cond.right, variables))

/** [expr] with variables substituted into its string literals. */
fun substitute(expr: Expression, variables: Map<String, String>): Expression = when (expr) {
    is Expression.StringExpr -> expr.copy(text = VariableSubstitutor.substituteString(expr.text, variables))
    is Expression.NegateExpr -> expr.copy(inner = substitute(expr.inner, variables))
    is Expression.BinaryExpr -> expr.copy(left = substitute(expr.left, variables), right = substitute(expr.right, variables))
    is Expression.CallExpr -> expr.copy(
        target = substitute(expr.target, variables),
        args = expr.args.map { substitute(it, variables) },
    )
    else -> expr
}

/**
 * Only * and / rank 2. Every other operator, including + and -, ranks 1.
 */
private fun precedence(op: String): Int = if (op == "*" || op == "/") 2 else 1
}
