package app.e2e.commands

import app.e2e.commands.Expr.*
import ge.devtool.app.e2e.engine.ds.DsCatalog

/**
 * Replaces nested date calls with `${...}` placeholder strings built by
 * [emitRead]: on receivers, on the first argument of direct actions and
 * on data arguments such as into=, to= and crop=.
 */
class DsRewriter(private val emitRead: (CallExpr) -> String) {

    /**
     * Rewrites a top-level expression. Date calls stay as they are and
     * assertion calls are simplified recursively.
     */
    fun simplify(expr: Expr): Expr {
        // A top-level date call stays unwrapped; only date calls nested inside another call become
        // placeholders.
        if (expr is CallExpr && DateFunction.isDateCall(FlowCompiler.splitCall(expr).first)) {
            return expr
        }
        if (expr is CallExpr && expr.receiver == null && expr.name in assertMethods) {
            // The assertion call keeps its own arguments; only read calls found inside it are
            // rewritten.
            return simplifyRecursive(expr)
        }
        return if (expr is CallExpr) rewriteCall(expr) else expr
    }

    /**
     * Rewrites every read call found inside [expr], descending through
     * arguments, receivers and operators.
     */
    fun simplifyRecursive(expr: Expr): Expr {
        return when (expr) {
            is CallExpr -> when {
                DateFunction.isDateCall(expr) -> expr
                // Only receiverless read calls are rewritten; any other call is just descended
                // into, so a read call nested anywhere is still reached.
                expr.receiver == null && expr.name in readMethods -> rewriteCall(expr)
                else -> expr.copy(
                    positional = expr.positional.map(::simplifyRecursive),
                    receiver = expr.receiver?.let(::simplifyRecursive),
                )
            }
            is BinaryOp -> expr.copy(
                left = simplifyRecursive(expr.left),
                right = simplifyRecursive(expr.right),
            )
            is UnaryOp -> expr.copy(operand = simplifyRecursive(expr.operand))
            else -> expr
        }
    }

    private fun rewriteCall(call: CallExpr): CallExpr {
        val receiver = call.receiver?.let(::wrapDescribed)
        // Only the first positional argument of a direct action is wrapped; later arguments are
        // kept as they are.
        val positional = call.positional.mapIndexed { i, arg ->
            if (i == 0 && isDirectAction(call)) wrapDescribed(arg) else arg
        }
        val named = call.named.map { (name, arg) ->
            name to if (name in nestedArgNames) wrapDescribed(arg) else arg
        }
        return call.copy(positional = positional, named = named, receiver = receiver)
    }

    private fun wrapDescribed(expr: Expr): Expr = when {
        expr is CallExpr && DateFunction.isDateCall(expr) ->
            StringLit("\${${emitRead(expr)}}", expr.line)
        // A nested call that is not a date call is rewritten in turn, so date calls deeper in
        // receivers and arguments are still replaced.
        expr is CallExpr -> rewriteCall(expr)
        else -> expr
    }

    // Whether the first positional argument of the call may be wrapped.
    private fun isDirectAction(call: CallExpr): Boolean = when {
        // This check must stay before the mutatingMethods one, because that set also holds
        // `visible` through readMethods.
        call.receiver != null && call.name == "visible" -> false
        call.name in mutatingMethods -> true
        call.name in elementFilters -> false
        call.receiver == null &&
            CommandRegistry.commandSpecs[call.name]?.subject in selectorKinds -> true
        else -> DsCatalog.functionSpecs.any { it.name == call.name }
    }

    private companion object {
        val assertMethods = setOf("assertThat", "skipIf")
        val readMethods = setOf("visible", "notVisible", "textOf", "numberOf", "read", "file")
        val selectorKinds = setOf(ArgumentKind.SELECTOR, ArgumentKind.TARGET)
        val mutatingMethods =
            readMethods + setOf(
                "type",
                "log",
                "shell",
                "openLink",
                "setClipboard",
                "write",
                "append",
                "screenshot",
                "addContact",
                "deleteContacts",
                "drag",
            )
        // Receiver helpers that filter a selection.
        val elementFilters = setOf("index", "enabled", "clickable", "point", "any")
        // Named arguments whose values get wrapped.
        val nestedArgNames = setOf("into", "to", "from", "crop", "content", "equals", "contains")
    }
}
