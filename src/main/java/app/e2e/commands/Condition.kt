package app.e2e.commands

import kotlinx.serialization.Serializable

/** The condition of an `if`: key checks and comparisons joined by && and ||. */
@Serializable
sealed class Condition {
    /** [key] (platform, visible, notVisible or a permission) == [value]. */
    @Serializable
    data class EqualsCondition(val key: String, val value: String) : Condition()

    /** Any other comparison, left to the expression evaluator. */
    @Serializable
    data class NotCondition(val comparison: E2eComparison) : Condition()

    @Serializable
    data class AndCondition(val left: Condition, val right: Condition) : Condition()

    @Serializable
    data class OrCondition(val left: Condition, val right: Condition) : Condition()
}
