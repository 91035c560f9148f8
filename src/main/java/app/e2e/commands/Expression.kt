/*
 * Holds the serializable tree that comparisons evaluate. Every node is a data class, so two trees
 * are equal when their structure is equal, and BinaryExpr, NegateExpr and CallExpr hold child
 * Expressions.
 */
package app.e2e.commands

import kotlinx.serialization.Serializable

/**
 * A value in a comparison: a number, a string, a variable name, a negation, arithmetic or a
 * method call on another value.
 */
@Serializable
sealed class Expression {
    /** A number; [value] is its text. */
    @Serializable
    data class NumberExpr(val value: String) : Expression()

    /**
     * A string value, held in [text].
     */
    @Serializable
    data class StringExpr(val text: String) : Expression()

    /** A variable name, read from the device variables. */
    @Serializable
    data class IdentToken(val name: String) : Expression()

    /**
     * The negation of [inner], such as -x.
     */
    @Serializable
    data class NegateExpr(val inner: Expression) : Expression()

    /** Arithmetic: [op] is one of + - * /. */
    @Serializable
    data class BinaryExpr(val op: String, val left: Expression, val right: Expression) : Expression()

    /** [method] called on [target], such as `total.contains("5")`. */
    @Serializable
    data class CallExpr(val target: Expression, val method: String, val args: List<Expression>) : Expression()
}
