package app.e2e.commands

/**
 * AST of the rule-expression language: literals, refs, lists, calls,
 * member access, binary and unary ops. Every node carries the line of the
 * rule that owns it.
 */
sealed class Expr {
    /**
     * Each data class subtype takes line in its constructor, so line is part of equals and
     * hashCode. Two nodes with the same content but different lines compare unequal. Strip or
     * match line before comparing trees or using nodes as map keys.
     */
    abstract val line: Int

    /**
     * A string literal node. Like its siblings, copy(line = n) reattaches it to another rule's
     * line and leaves value unchanged.
     */
    data class StringLit(val value: String, override val line: Int) : Expr()

    /** A number literal; [value] is the raw number text. */
    data class NumberLit(val value: String, override val line: Int) : Expr()

    /** A duration, in milliseconds. */
    data class Duration(val millis: Long, override val line: Int) : Expr()

    /** A percent literal; [value] is the raw number text. */
    data class Percent(val value: String, override val line: Int) : Expr()

    /** A param reference; [notFilled] is the optional extra argument, else null. */
    data class ParamRef(val ref: String, override val line: Int, val notFilled: String?) : Expr()

    /** A bare name. */
    data class NameRef(val name: String, override val line: Int) : Expr()

    /** A list literal. */
    data class ListLit(val items: List<Expr>, override val line: Int) : Expr()

    /**
     * Function call: positional args then named args. When [receiver] is
     * non-null this is a method call `receiver.name(args)`.
     */
    data class CallExpr(
        val name: String,
        val positional: List<Expr>,
        val named: List<Pair<String, Expr>>,
        override val line: Int,
        val receiver: Expr? = null,
    ) : Expr()

    /** Member access `receiver.name`. */
    data class MemberAccess(
        val receiver: Expr,
        val name: String,
        override val line: Int,
    ) : Expr()

    /** Binary operation `left op right`. */
    data class BinaryOp(
        val op: String,
        val left: Expr,
        val right: Expr,
        override val line: Int,
    ) : Expr()

    /** Unary operation `op operand`. */
    data class UnaryOp(
        val op: String,
        val operand: Expr,
        override val line: Int,
    ) : Expr()
}
