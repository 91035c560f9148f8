/*
 * Builds and inspects the condition trees that if steps use. fromComparison turns one parsed
 * comparison into an EqualsCondition for platform, visibility or permission checks, or else wraps
 * it in a NotCondition to be evaluated as a general expression. And and Or nodes combine these
 * leaves, and the other functions walk the tree recursively.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExpressionParseException

object ConditionSupport {
val specialKeys = setOf("platform", "visible", "notVisible")

/** A bare word naming a permission action, other than true or false. */
private fun isPermissionName(name: String): Boolean =
    name.lowercase() !in setOf("true", "false") && E2ePermissionAction.parseAction(name) != null

/**
 * Walks And and Or branches alike and drops NotCondition leaves, so only EqualsCondition leaves
 * remain, in left-to-right order.
 */
fun flattenEquals(condition: Condition): List<Condition.EqualsCondition> = when (condition) {
    is Condition.EqualsCondition -> listOf(condition)
    is Condition.NotCondition -> emptyList()
    is Condition.AndCondition -> flattenEquals(condition.left) + flattenEquals(condition.right)
    is Condition.OrCondition -> flattenEquals(condition.left) + flattenEquals(condition.right)
}

/**
 * Each visible or notVisible leaf becomes a text selector, whether it sits under && or ||.
 */
fun toSelectors(condition: Condition): List<E2eElementSelector> = flattenEquals(condition)
    .filter { it.key == "visible" || it.key == "notVisible" }
    .map { E2eElementSelector(text = it.value) }

fun describe(condition: Condition): String = when (condition) {
    is Condition.EqualsCondition ->
        if (condition.key == "visible" || condition.key == "notVisible") "${condition.key} == \"${condition.value}\""
        else "${condition.key} == ${condition.value}"

    is Condition.OrCondition -> "${describe(condition.left)} || ${describe(condition.right)}"
    is Condition.AndCondition -> "${describeOperand(condition.left)} && ${describeOperand(condition.right)}"
    is Condition.NotCondition -> ExpressionRules.describeCondition(condition.comparison)
}

/**
 * Parenthesises an Or operand of &&, so And(Or(a, b), c) prints as (a || b) && c and keeps its
 * grouping.
 */
private fun describeOperand(condition: Condition): String =
    if (condition is Condition.OrCondition) "(${describe(condition)})" else describe(condition)

fun fromComparison(comparison: E2eComparison): Condition {
    val leftKey = (comparison.left as? Expression.IdentToken)?.name
    val rightIdent = (comparison.right as? Expression.IdentToken)?.name
    // The special keys only compare with ==.
    if (leftKey in specialKeys && comparison.op != "==") {
        throw E2eExpressionParseException(
            "`$leftKey` takes only ==; use notVisible or an else branch for the opposite"
        )
    }
    // Examples: platform == ios gives EqualsCondition(platform, ios). camera == allowed gives one
    // too if allowed names a permission action. x == 3 stays a NotCondition.
    if (comparison.op == "==" && leftKey != null) {
        val value = rightIdent
            ?: (comparison.right as? Expression.StringExpr)?.text
            ?: (comparison.right as? Expression.NumberExpr)?.value

        return when {
            // A special key takes an identifier, a string or a number as its value.
            value != null && leftKey in specialKeys -> Condition.EqualsCondition(leftKey, value)
            // An identifier naming a permission action checks that permission's state.
            rightIdent != null && isPermissionName(rightIdent) ->
                Condition.EqualsCondition(leftKey, rightIdent)

            else -> Condition.NotCondition(comparison)
        }
    }
    // Any other operator, or a left side that isn't a bare identifier, keeps the raw comparison.
    return Condition.NotCondition(comparison)
}
}
