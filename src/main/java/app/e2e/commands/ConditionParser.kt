/*
 * Translates parsed test-DSL trees into engine expressions, comparisons and conditions, and
 * reports anything it can't translate through DsSelectorMapper.fail on the offending node's line.
 * toCondition splits `&&`/`||` recursively and tries a `permission(...) == text` shortcut.
 * Otherwise it builds a comparison through the same recursive buildComparison/buildValue path that
 * toValue and toComparison use, and hands it to ConditionSupport. `@name` references go through
 * the shared ParamFiller, and value calls take their read name from textResolver. The parser keeps
 * no mutable state of its own.
 */
package app.e2e.commands

import app.e2e.commands.ExpressionRules.ARG_COUNTS
import app.e2e.commands.ExpressionRules.COMPARISON_OPERATORS
import app.e2e.commands.ExpressionRules.ONE_ARG_METHODS
import app.e2e.commands.ExpressionRules.describe
import ge.devtool.app.e2e.engine.E2eExpressionParseException

/**
 * Turns test-DS [Expr]s into expression values, comparisons and [Condition]s.
 *
 * @property params resolves `@name` references used as values.
 * @property textResolver maps a value call to the name it is read by in an expression.
 */
class ConditionParser(
    private val params: ParamFiller,
    private val textResolver: (Expr.CallExpr) -> String,
) {
    /**
     * toValue and toComparison pass allowPermission = false, so a permission(...) call anywhere
     * inside them fails in toCallValue.
     */
    fun toValue(expr: Expr): Expression = buildValue(expr, allowPermission = false)

    fun toComparison(expr: Expr): E2eComparison = buildComparison(expr, allowPermission = false)

    fun toCondition(expr: Expr): Condition {
        // Each side becomes its own condition. For example, `x == 1 && y > 2` yields
        // AndCondition(x == 1, y > 2), and any logical operator other than `&&` is `||`.
        if (expr is Expr.BinaryOp && expr.op in logicalOps) {
            // Checked before recursing, so a bare read in either operand is reported on that
            // operand's line.
            rejectUnguardedRead(expr.left, expr.right)
            val left = toCondition(expr.left)
            val right = toCondition(expr.right)
            return if (expr.op == "&&") Condition.AndCondition(left, right) else Condition.OrCondition(left, right)
        }
        // Handles `permission(name) == text` directly. It returns null for every other shape,
        // which then falls through to a comparison.
        toEqualityCondition(expr)?.let { return it }
        val comparison =
            if (expr is Expr.CallExpr && isVisibilityCall(expr)) {
                toCombinedComparison(expr)
            } else {
                buildComparison(expr, allowPermission = true)
            }
        // Errors from ConditionSupport are rethrown against the whole expression's line.
        return try {
            ConditionSupport.fromComparison(comparison)
        } catch (e: E2eExpressionParseException) {
            DsSelectorMapper.fail(expr.line, "invalid condition: ${e.message}")
        }
    }

    private fun toCombinedComparison(call: Expr.CallExpr): E2eComparison {
        val arg = call.positional.singleOrNull()
        val text = when {
            arg is Expr.ParamRef -> params.resolveParam(arg)
            arg != null && DsSelectorMapper.isTextLike(arg) -> DsSelectorMapper.valueText(arg)
            else -> null
        }
        // fail never returns, which is why text can be used as non-null after this check.
        if (text == null || call.named.isNotEmpty()) {
            DsSelectorMapper.fail(
                call.line,
                "${call.name}(…) combined with other conditions takes only a text, e.g. " +
                    "${call.name}(\"OK\"). An element selector or a timeout works when it is the " +
                    "whole condition",
            )
        }
        return E2eComparison(Expression.IdentToken(call.name), "==", Expression.StringExpr(text))
    }

    private fun buildComparison(
        expr: Expr,
        allowPermission: Boolean,
    ): E2eComparison {
        // `a.b == 3` yields E2eComparison(IdentToken("a.b"), "==", NumberExpr("3")). The right
        // side may be folded from an identifier `true`/`false` into a text.
        if (expr is Expr.BinaryOp && expr.op in COMPARISON_OPERATORS) {
            val left = buildValue(expr.left, allowPermission)
            return E2eComparison(left, expr.op, foldBooleanLiteral(left, buildValue(expr.right, allowPermission)))
        }
        val value = buildValue(expr, allowPermission)
        // A bare value whose method is in ONE_ARG_METHODS counts as that value == "true". Any
        // other bare value is an error.
        if (isBooleanValue(value)) return E2eComparison(value, "==", Expression.StringExpr("true"))
        DsSelectorMapper.fail(expr.line, "expected a comparison (==, !=, <, <=, >, >=) after ${describe(value)}")
    }

    private fun buildValue(
        expr: Expr,
        allowPermission: Boolean,
    ): Expression =
        when (expr) {
            is Expr.StringLit -> Expression.StringExpr(expr.value)
            is Expr.NumberLit -> toNumber(expr)
            is Expr.Duration ->
                Expression.NumberExpr(expr.millis.toString())
            is Expr.NameRef -> Expression.IdentToken(expr.name)
            is Expr.MemberAccess -> toMemberValue(expr, allowPermission)
            is Expr.UnaryOp -> toNegatedValue(expr, allowPermission)
            is Expr.BinaryOp -> toBinaryValue(expr, allowPermission)
            is Expr.CallExpr -> toCallValue(expr, allowPermission)
            is Expr.ParamRef -> Expression.StringExpr(params.resolveParam(expr))
            is Expr.Percent,
            is Expr.ListLit,
            ->
                DsSelectorMapper.fail(expr.line, "a ${DsSelectorMapper.valueText(expr)} can't be used in an expression")
        }

    private fun toNumber(lit: Expr.NumberLit): Expression =
        if (FixedDecimal.parse(lit.value) != null) {
            Expression.NumberExpr(lit.value)
        } else {
            DsSelectorMapper.fail(lit.line, "'${lit.value}' is not a number")
        }

    private fun toMemberValue(
        member: Expr.MemberAccess,
        allowPermission: Boolean,
    ): Expression {
        // Only an identifier receiver can take a member, so `a.b.c` builds `a.b` and then `a.b.c`.
        // Calls or literals before the dot fail.
        val receiver = buildValue(member.receiver, allowPermission) as? Expression.IdentToken
        if (receiver == null) {
            DsSelectorMapper.fail(
                member.line,
                "`.${member.name}` isn't a value. A text has ${ARG_COUNTS.keys.joinToString { "$it()" }}",
            )
        }
        return Expression.IdentToken("${receiver.name}.${member.name}")
    }

    private fun toNegatedValue(
        unary: Expr.UnaryOp,
        allowPermission: Boolean,
    ): Expression {
        // `-` is the only unary operator accepted.
        if (unary.op != "-") {
            DsSelectorMapper.fail(
                unary.line,
                "`!` isn't supported in conditions yet: use notVisible(…), != or an else branch",
            )
        }
        val operand = buildValue(unary.operand, allowPermission)
        // The sign of a number literal is folded into its text: -(5) gives "-5" and -(-5) gives
        // "5". Non-numbers are wrapped in NegateExpr.
        return when {
            operand !is Expression.NumberExpr -> Expression.NegateExpr(operand)
            operand.value.startsWith("-") -> Expression.NumberExpr(operand.value.removePrefix("-"))
            else -> Expression.NumberExpr("-${operand.value}")
        }
    }

    private fun toBinaryValue(
        binary: Expr.BinaryOp,
        allowPermission: Boolean,
    ): Expression {
        // Comparisons and logical operators can't nest inside a value; only + - * / can.
        if (binary.op !in arithmeticOps) {
            DsSelectorMapper.fail(binary.line, "expected a value here, not `${binary.op}`")
        }
        return Expression.BinaryExpr(
            binary.op,
            buildValue(binary.left, allowPermission),
            buildValue(binary.right, allowPermission),
        )
    }

    private fun toCallValue(
        call: Expr.CallExpr,
        allowPermission: Boolean,
    ): Expression =
        when {
            // The order matters: value calls and file-exists checks are matched before the generic
            // method-call branch. A file-exists check compiles to `<read name>.equals("true")`.
            Operators.isValueCall(call) -> Expression.IdentToken(textResolver(call))
            FileCommandMapper.isFileExistsCall(call) ->
                Expression.CallExpr(Expression.IdentToken(textResolver(call)), "equals", listOf(Expression.StringExpr("true")))
            // A method call needs a receiver, and its name must be a key of ARG_COUNTS.
            call.receiver != null && call.name in ARG_COUNTS -> toFunctionValue(call, allowPermission)
            // permission(...) is only reachable from toCondition's path.
            allowPermission && call.name == "permission" -> Expression.IdentToken(toPermissionValue(call))
            else -> DsSelectorMapper.fail(call.line, "`${call.name}(…)` can't be used in an expression")
        }

    private fun toFunctionValue(
        call: Expr.CallExpr,
        allowPermission: Boolean,
    ): Expression {
        if (call.named.isNotEmpty()) {
            DsSelectorMapper.fail(call.line, ".${call.name} takes no named options")
        }
        // getValue can't miss: toCallValue only gets here when the name is in ARG_COUNTS.
        val argCount = ARG_COUNTS.getValue(call.name)
        // The count must match exactly. For example, an entry of 1 rejects both `x.m()` and
        // `x.m(a, b)`.
        if (call.positional.size != argCount) {
            DsSelectorMapper.fail(call.line, ".${call.name} takes ${if (argCount == 0) "no argument" else "one argument"}")
        }
        val args = call.positional.map { buildValue(it, allowPermission) }
        // The receiver is non-null because toCallValue reaches this method only after checking
        // `call.receiver != null`.
        return Expression.CallExpr(buildValue(call.receiver!!, allowPermission), call.name, args)
    }

    private fun toPermissionValue(call: Expr.CallExpr): String {
        // Requires exactly one bare name, so `permission(camera)` gives "camera". A quoted string
        // or extra arguments fail.
        val name =
            call.positional.singleOrNull() as? Expr.NameRef
                ?: DsSelectorMapper.fail(call.line, "permission takes a permission name, e.g. permission(camera) == allowed")
        return name.name
    }

    private fun toEqualityCondition(expr: Expr): Condition.EqualsCondition? {
        // Only `==` with a receiverless permission call on the left qualifies. `!=` and swapped
        // operands fall through to buildComparison with permission allowed.
        if (expr !is Expr.BinaryOp || expr.op != "==") return null
        val call = expr.left as? Expr.CallExpr ?: return null
        if (call.receiver != null || call.name != "permission") return null
        val right = expr.right
        val expected =
            when {
                right is Expr.ParamRef -> params.resolveParam(right)
                DsSelectorMapper.isTextLike(right) -> DsSelectorMapper.valueText(right)
                else -> return null
            }
        return Condition.EqualsCondition(toPermissionValue(call), expected)
    }

    /** True for a bare visible()/notVisible() call. */
    private fun isVisibilityCall(call: Expr.CallExpr): Boolean =
        call.receiver == null && (call.name == "visible" || call.name == "notVisible")

    private fun rejectUnguardedRead(vararg exprs: Expr) {
        // Only the first operand containing a bare read is reported.
        val bad = exprs.firstOrNull { it.containsUnguardedRead() } ?: return
        DsSelectorMapper.fail(
            bad.line,
            "read(…) runs before the condition, and fails on a missing file. Nest it: if (file(…).exists()) { if (read(…)…) { … } }",
        )
    }

    /** True when a bare read() call appears anywhere inside this expression. */
    private fun Expr.containsUnguardedRead(): Boolean =
        when (this) {
            is Expr.CallExpr ->
                FileCommandMapper.isBareReadCall(this) ||
                    receiver?.containsUnguardedRead() == true ||
                    positional.any { it.containsUnguardedRead() } ||
                    named.any { (_, value) -> value.containsUnguardedRead() }
            is Expr.BinaryOp -> left.containsUnguardedRead() || right.containsUnguardedRead()
            is Expr.UnaryOp -> operand.containsUnguardedRead()
            is Expr.MemberAccess -> receiver.containsUnguardedRead()
            else -> false
        }

    private companion object {
        /**
         * Operators that split a condition into two sub-conditions.
         */
        private val logicalOps = setOf("&&", "||")

        /**
         * The only binary operators allowed inside a value.
         */
        private val arithmeticOps = setOf("+", "-", "*", "/")

        /**
         * Identifiers on the right of a boolean comparison that are turned into texts.
         */
        private val booleanLiterals = setOf("true", "false")
    }

    private fun foldBooleanLiteral(
        left: Expression,
        right: Expression,
    ): Expression {
        // In `x.m(a) == true`, the right side parses as IdentToken("true") and becomes
        // StringExpr("true"), matching the implicit form made for a bare boolean value. A
        // non-boolean left side keeps the identifier as it is.
        if (right is Expression.IdentToken && isBooleanValue(left) && right.name in booleanLiterals) {
            return Expression.StringExpr(right.name)
        }
        return right
    }

    /**
     * A value counts as boolean only when it is a method call whose method is in ONE_ARG_METHODS.
     */
    private fun isBooleanValue(value: Expression): Boolean = value is Expression.CallExpr && value.method in ONE_ARG_METHODS
}
