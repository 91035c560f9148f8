/*
 * Turns DSL element expressions into ordered string maps of selector keys and values, and reports
 * bad input as an IllegalArgumentException that carries the source line. toSelectorMap is the
 * entry point: a bare value becomes a text entry, and a call goes to elementToMap. elementToMap
 * maps its receiver first, so the receiver's entries come before the call's own. It then hands
 * refinement calls to putArgument, and pointOf reduces any operand to a single point string.
 */
package app.e2e.commands

import app.e2e.commands.Expr.CallExpr
import app.e2e.commands.Expr.Duration
import app.e2e.commands.Expr.ListLit
import app.e2e.commands.Expr.NameRef
import app.e2e.commands.Expr.NumberLit
import app.e2e.commands.Expr.ParamRef
import app.e2e.commands.Expr.Percent
import app.e2e.commands.Expr.StringLit
import app.e2e.commands.Expr.UnaryOp

// Lowers DSL element expressions onto the ordered key/value selector maps.

object DsSelectorMapper {
/**
 * Translates a DSL call name into its map key, so contains("Sa") stores containsText=Sa and
 * regex("S.*") stores textRegex=S.*.
 */
private val SELECTOR_KEYS = mapOf(
    "text" to "text",
    "contains" to "containsText",
    "regex" to "textRegex",
    "id" to "id",
    "testTag" to "testTag",
    "label" to "label",
    "className" to "className",
)
private val RELATIONAL_SELECTORS =
    setOf("below", "above", "leftOf", "rightOf", "childOf", "containsChild", "siblingOf")
private val STATE_SELECTORS = setOf("enabled", "clickable", "visible")
private val ALLOWED_KEYS =
    SELECTOR_KEYS.keys + RELATIONAL_SELECTORS + STATE_SELECTORS + setOf("index", "excluding", "point", "any")

/**
 * Returns Nothing, so callers can use it as a branch inside when or if expressions.
 */
fun fail(line: Int, message: String): Nothing =
    throw IllegalArgumentException("line $line: $message")

/**
 * Text of a value expression; numbers keep their written form, durations become milliseconds; failure points at the expression's source line.
 */
fun valueText(expr: Expr): String = when (expr) {
    is StringLit -> expr.value
    is NumberLit -> expr.value
    is Duration -> expr.millis.toString()
    is Percent -> expr.value + "%"
    is ParamRef -> expr.ref
    is NameRef -> expr.name
    is ListLit -> expr.items.joinToString(", ", prefix = "[", postfix = "]") { valueText(it) }
    is UnaryOp ->
        if (expr.op == "-" && expr.operand is NumberLit) "-" + expr.operand.value
        else fail(expr.line, "expected a value")
    else -> fail(expr.line, "expected a value, not an expression")
}

fun isTextual(expr: Expr): Boolean = expr is StringLit || expr is ParamRef

/** A value that can identify an element bare. */
fun isTextLike(expr: Expr?): Boolean =
    expr is StringLit || expr is NumberLit || (expr is UnaryOp && expr.op == "-" && expr.operand is NumberLit)

/**
 * The order of checks matters: strings and params become text, calls are lowered, and any other
 * number or negated number still counts as text, so -3 gives {text=-3}.
 */
fun toSelectorMap(expr: Expr): LinkedHashMap<String, String> {
    if (isTextual(expr)) return linkedMapOf("text" to valueText(expr))
    if (expr is CallExpr) return elementToMap(expr)
    if (!isTextLike(expr)) fail(expr.line, "expected an element: \"text\", id(\"…\"), regex(\"…\"), …")
    return linkedMapOf("text" to valueText(expr))
}

/** A point operand: the `point` entry of its selector map, else the map's pairs joined. */
fun pointOf(expr: Expr): String {
    val map = toSelectorMap(expr)
    return map["point"] ?: StepArgs.joinPairs(map)
}

/**
 * A receiver whose ParamRef reports notFilled fails before any mapping happens. Reusing an
 * existing key replaces its value but keeps its first position, because LinkedHashMap preserves
 * insertion order.
 */
private fun elementToMap(call: CallExpr): LinkedHashMap<String, String> {
    (call.receiver as? ParamRef)?.notFilled?.let { fail(call.line, it) }
    val map: LinkedHashMap<String, String> =
        call.receiver?.let { toSelectorMap(it) } ?: linkedMapOf()
    val key = SELECTOR_KEYS[call.name]
    when {
        key != null -> map[key] = valueText(singleArgument(call))
        call.name == "point" -> map["point"] = pointArgument(call)
        // A bare any() with no receiver and no arguments adds nothing, so it yields an empty map.
        call.name == "any" && call.receiver == null && call.positional.isEmpty() -> Unit
        call.receiver != null -> putArgument(map, call)
        else -> fail(
            call.line,
            "`.${call.name}(…)` refines an element: write it after one, e.g. \"Save\".${call.name}(…)",
        )
    }
    return map
}

private fun pointArgument(call: CallExpr): String {
    // Two positional values are required, and point cannot follow a receiver.
    if (call.receiver != null || call.positional.size != 2) {
        fail(call.line, "point takes x and y: point(540, 1200) or point(50%, 75%)")
    }
    // Joined as `540,1200` or `50%,75%`.
    return call.positional.joinToString(",") { valueText(it) }
}

/**
 * Only reached when the call has a receiver. A state call without an argument stores "true", so
 * "OK".enabled() gives enabled=true. A relational operand is reduced through pointOf.
 */
private fun putArgument(map: LinkedHashMap<String, String>, call: CallExpr) {
    when (call.name) {
        "index" -> map["index"] = valueText(singleArgument(call))
        in STATE_SELECTORS ->
            map[call.name] = call.positional.singleOrNull()?.let { valueText(it) } ?: "true"
        in RELATIONAL_SELECTORS -> map[call.name] = pointOf(singleArgument(call))
        "excluding" -> map["excludeSubtreesUnder"] = call.positional.joinToString(",") { valueText(it) }
        else -> fail(call.line, "`${call.name}` is not an element selector")
    }
}

private fun singleArgument(call: CallExpr): Expr {
    // Named arguments are rejected as well, so exactly one positional value passes.
    if (call.positional.size != 1 || call.named.isNotEmpty()) {
        fail(call.line, "${call.name} takes one value")
    }
    return call.positional[0]
}
}
