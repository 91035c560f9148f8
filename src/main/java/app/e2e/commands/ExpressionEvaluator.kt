package app.e2e.commands

import app.e2e.commands.ExpressionRules.describe
import app.e2e.commands.ExpressionRules.isTrueCheck
import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Evaluates an [Expression] against the device variables left by `extractText into:`.
 * A bare label must name a stored variable; otherwise evaluation throws.
 */
object ExpressionEvaluator {

    /**
     * Tolerance used for number equality when no epsilon is given, so the match is exact.
     */
    private val ZERO = FixedDecimal.parse("0")!!

    /**
     * Evaluate [expr] to a value.
     * @param variables device variables.
     */
    fun evaluate(expr: Expression, variables: Map<String, String>): ArgValue = when (expr) {
        is Expression.NumberExpr -> ArgValue.NumValue(FixedDecimal.parse(expr.value) ?: failNotNumber(expr.value, expr))
        is Expression.StringExpr -> ArgValue.StrValue(expr.text)
        is Expression.IdentToken -> lookupVariable(expr.name, variables)
        is Expression.NegateExpr -> ArgValue.NumValue(evaluateNumber(expr.inner, variables).negate())
        is Expression.BinaryExpr -> ArgValue.NumValue(evaluateBinary(expr, variables))
        is Expression.CallExpr -> evaluateCall(expr, variables)
    }

    /**
     * Evaluate a comparison. [epsilon] makes number equality a not-further-than check.
     * @param cond the comparison to evaluate.
     * @param variables device variables.
     * @param epsilon allowed difference for number equality; null means exact.
     */
    fun evaluateCondition(
        cond: E2eComparison,
        variables: Map<String, String>,
        epsilon: FixedDecimal? = null,
    ): ComparisonOutcome {
        val left = evaluate(cond.left, variables)
        val right = evaluate(cond.right, variables)
        val op = cond.op
        val met = when (op) {
            "==", "!=" -> {
                // Equality goes through valuesEqual so epsilon applies and text can be compared.
                // The other operators need numbers on both sides.
                val equal = valuesEqual(left, right, epsilon)
                if (op == "==") equal else !equal
            }
            else -> compare(op, toNumber(left, cond.left), toNumber(right, cond.right))
        }
        // For a one-argument method checked against "true", report the text of the call's target.
        return if (isTrueCheck(cond)) {
            // isTrueCheck has confirmed the left side is a CallExpr, so this cast holds.
            val call = cond.left as Expression.CallExpr
            ComparisonOutcome(
                holds = met,
                shown = left.displayText(),
                detail = "${describe(call.target)} is ${quoteLimited(evaluateText(call.target, variables))}",
            )
        } else {
            ComparisonOutcome(met, "${describe(left)} $op ${describe(right)}")
        }
    }

    /** Text of an expression: the stored value for a variable, a line for `lastLine`/`firstLine`, else the value's text. */
    private fun evaluateText(expr: Expression, variables: Map<String, String>): String = when {
        // Uses the raw stored text, so "007" keeps its leading zeros. The fallback runs only for
        // an unset variable, to throw the not-set error.
        expr is Expression.IdentToken -> variables[expr.name] ?: lookupVariable(expr.name, variables).displayText()
        expr is Expression.CallExpr && expr.method == "lastLine" ->
            splitLines(evaluateText(expr.target, variables)).lastOrNull { it.isNotEmpty() }.orEmpty()
        expr is Expression.CallExpr && expr.method == "firstLine" ->
            splitLines(evaluateText(expr.target, variables)).first()
        else -> evaluate(expr, variables).displayText()
    }

    /** Numeric value of an expression, failing if it is not a number. */
    private fun evaluateNumber(expr: Expression, variables: Map<String, String>): FixedDecimal =
        toNumber(evaluate(expr, variables), expr)

    /** Arithmetic result. */
    private fun evaluateBinary(expr: Expression.BinaryExpr, variables: Map<String, String>): FixedDecimal {
        val left = evaluateNumber(expr.left, variables)
        val right = evaluateNumber(expr.right, variables)
        // Only ArithmeticException, such as division by zero, is rethrown with the expression
        // named.
        return try {
            when (expr.op) {
                "+" -> left + right
                "-" -> left - right
                "*" -> left * right
                "/" -> left / right
                else -> throw E2eExecutionException("Unknown operator '${expr.op}'")
            }
        } catch (e: ArithmeticException) {
            // Names the expression that failed.
            throw E2eExecutionException("Can't work out ${describe(expr)}: ${e.message}")
        }
    }

    /** A method call on an expression: a number when its text parses as one, else a string. */
    private fun evaluateCall(expr: Expression.CallExpr, variables: Map<String, String>): ArgValue {
        // The target is evaluated before the method is checked, so an unset variable fails here
        // first.
        val target = evaluateText(expr.target, variables)
        return when (expr.method) {
            "lastLine", "firstLine" -> {
                // The line is picked by evaluateText and then reparsed, so a line "42" compares as
                // a number.
                val text = evaluateText(expr, variables)
                val number = FixedDecimal.parse(text)
                if (number != null) ArgValue.NumValue(number, text) else ArgValue.StrValue(text)
            }
            "contains" -> ArgValue.StrValue(target.contains(evaluateText(expr.args.single(), variables)).toString())
            "equals" -> ArgValue.StrValue((target == evaluateText(expr.args.single(), variables)).toString())
            else -> throw E2eExecutionException("Unknown method '${expr.method}'")
        }
    }

    /** Lines of [s], with a trailing carriage return left by Windows line endings removed. */
    private fun splitLines(s: String): List<String> =
        s.lineSequence().map { it.removeSuffix("\r") }.toList()

    /** Numeric value of [value]; throws if it is not a number. */
    private fun toNumber(value: ArgValue, expr: Expression): FixedDecimal = when (value) {
        is ArgValue.NumValue -> value.value
        is ArgValue.StrValue -> failNotNumber(value.value, expr)
    }

    /**
     * Whether [a] and [b] are equal. Two numbers may differ by [epsilon]; other values
     * compare by text. Between a number and text, compare the text.
     */
    private fun valuesEqual(a: ArgValue, b: ArgValue, epsilon: FixedDecimal?): Boolean {
        if (a is ArgValue.NumValue && b is ArgValue.NumValue) {
            val diff = (a.value - b.value).abs()
            // Inclusive bound: 1.00 and 1.05 with epsilon 0.05 count as equal.
            return diff.compareTo(epsilon ?: ZERO) <= 0
        }
        // A number and text compare by display text, so 5 against "abc" compares "5" with "abc".
        return a.displayText() == b.displayText()
    }

    /**
     * Whether `left op right` holds. Equality is excluded here, since [evaluateCondition]
     * routes it to [valuesEqual] as a tolerance check.
     */
    private fun compare(op: String, left: FixedDecimal, right: FixedDecimal): Boolean {
        val order = left.compareTo(right)
        return when (op) {
            "<" -> order < 0
            "<=" -> order <= 0
            ">" -> order > 0
            ">=" -> order >= 0
            else -> throw E2eExecutionException("Unknown comparison '$op'")
        }
    }

    /** Stored value of the variable [name]; throws if it has none. */
    private fun lookupVariable(name: String, variables: Map<String, String>): ArgValue {
        val text = variables[name] ?: throw E2eExecutionException(
            "Variable $name is not set. Set it first (extractText into:, setVariable, appAction), or quote it " +
                "if you meant the text \"$name\""
        )
        // Stored text that parses as a number becomes a number and keeps its original text for
        // display.
        val number = FixedDecimal.parse(text)
        return if (number != null) ArgValue.NumValue(number, text) else ArgValue.StrValue(text)
    }

    /** Throws, quoting [s] and naming the expression that produced it. */
    private fun failNotNumber(s: String, expr: Expression): Nothing {
        // A variable gets a hint on reading it with numberOf.
        val hint = if (expr is Expression.IdentToken) "; read it with val x = numberOf(…)" else ""
        // The message quotes the offending text and names the expression.
        throw E2eExecutionException("${describe(expr)} is \"$s\", which is not a number$hint")
    }

    /** Readable form of [value] for pass/fail text. */
    private fun describe(value: ArgValue): String = when (value) {
        is ArgValue.NumValue -> value.displayText()
        is ArgValue.StrValue -> quoteLimited(value.value)
    }

    /** [s] quoted, clipped to its trailing 200 characters. */
    private fun quoteLimited(s: String): String =
        if (s.length <= 200) """"$s"""" else "\"…${s.takeLast(200)}\""
}
