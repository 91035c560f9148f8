package app.e2e.commands

import kotlin.math.abs

/**
 * Renders tap targets, element selectors, expressions and conditions back into `.ds` source form.
 * Every structural field of [E2eElementSelector] is preserved, including the `label`/`className`
 * matchers.
 */
object SelectorFormatter {
    /** Quote a string for `.ds` output. Numeric strings pass through unquoted via [formatValue]. */
    fun quote(text: String): String = buildString {
        append('"')
        for (i in text.indices) {
            val c = text[i]
            val next = text.getOrNull(i + 1)
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\t' -> append("\\t")
                c == '\r' -> append("\\r")
                // Escape `$` when it starts an identifier (`$name` / `$_name`).
                c == '$' && next?.let { it.isLetter() || it == '_' } == true -> append("\\$")
                // The U+FDD0 sentinel char is emitted as an escaped `$`.
                c == '\uFDD0' -> append("\\\$")
                else -> append(c)
            }
        }
        append('"')
    }

    // ---------- Literal forms ----------

    /** Formats a finite double in plain decimal notation, expanding any scientific exponent
     *  from `Double.toString()` by hand. Infinite and NaN values are rejected. */
    fun formatDouble(d: Double): String {
        if (!(abs(d) <= Double.MAX_VALUE)) throw IllegalArgumentException("$d has no .ds form")
        val raw = d.toString()
        val eIdx = raw.indexOfAny(charArrayOf('E', 'e'))
        if (eIdx < 0) return raw
        val exp = raw.substring(eIdx + 1).toInt()
        val neg = raw.startsWith("-")
        val absRaw = if (neg) raw.substring(1, eIdx) else raw.substring(0, eIdx)
        val digits = absRaw.replace(".", "")
        val dotIdx = absRaw.indexOf('.')
        val intLen = if (dotIdx < 0) absRaw.length else dotIdx
        val pointPos = intLen + exp
        val body = when {
            pointPos <= 0 -> "0." + "0".repeat(-pointPos) + digits
            pointPos >= digits.length -> digits + "0".repeat(pointPos - digits.length)
            else -> digits.substring(0, pointPos) + "." + digits.substring(pointPos)
        }
        val trimmed = if (body.contains('.')) body.trimEnd('0').removeSuffix(".") else body
        return (if (neg) "-" else "") + trimmed
    }

    /** Whole non-zero seconds as `10s`, everything else in milliseconds (`500ms`, `1500ms`, `0ms`). */
    fun formatMillis(ms: Long): String =
        if (ms != 0L && ms % 1000L == 0L) "${ms / 1000L}s" else "${ms}ms"

    /** Emit a recordable selector (`point | selector-expr`). */
    fun formatSelector(target: Target): Pair<String, List<String>> = when (target) {
        is PointTapTarget ->
            "point(${formatValue(target.x)}, ${formatValue(target.y)})" to emptyList()
        is E2eSelectorTapTarget -> matcherParts(target.selector)
    }

    /** Full matcher form: head + modifiers joined. Used for nested modifier args. */
    fun formatMatcher(e: E2eElementSelector): String {
        val parts = matcherParts(e)
        return parts.first + parts.second.joinToString("")
    }

    /** Split matcher into head (`any()` / `text` literal / `testTag(..)`) + each non-nil
     *  modifier on its own. Returns (head, modifiers). */
    fun matcherParts(e: E2eElementSelector): Pair<String, List<String>> {
        // Collect present matchers in canonical order: the first becomes the head,
        // the rest become `.name(…)` qualifiers.
        val pairs = buildList<Pair<String, String>> {
            e.text?.let { add("text" to it) }
            e.id?.let { add("id" to it) }
            e.testTag?.let { add("testTag" to it) }
            e.containsText?.let { add("contains" to it) }
            e.textRegex?.let { add("regex" to it) }
            e.label?.let { add("label" to it) }
            e.className?.let { add("className" to it) }
        }
        val head: String
        val qualifiers: MutableList<String> = mutableListOf()
        val first = pairs.firstOrNull()
        if (first == null) {
            head = "any()"
        } else {
            head = if (first.first == "text") quote(first.second)
                   else "${first.first}(${quote(first.second)})"
            for (rest in pairs.drop(1)) {
                qualifiers += ".${rest.first}(${quote(rest.second)})"
            }
        }
        qualifiers += matcherModifiers(e)
        return head to qualifiers
    }

    private fun matcherModifiers(e: E2eElementSelector): List<String> = buildList {
        e.index?.let { add(".index($it)") }
        e.enabled?.let { add(boolCall("enabled", it)) }
        e.clickable?.let { add(boolCall("clickable", it)) }
        e.visible?.let { add(boolCall("visible", it)) }
        e.childOf?.let { add(".childOf(${formatMatcher(it)})") }
        e.below?.let { add(".below(${formatMatcher(it)})") }
        e.above?.let { add(".above(${formatMatcher(it)})") }
        e.leftOf?.let { add(".leftOf(${formatMatcher(it)})") }
        e.rightOf?.let { add(".rightOf(${formatMatcher(it)})") }
        e.containsChild?.let { add(".containsChild(${formatMatcher(it)})") }
        e.siblingOf?.let { add(".siblingOf(${formatMatcher(it)})") }
        e.excludeSubtreesUnder?.takeIf { it.isNotEmpty() }?.let { list ->
            add(".excluding(${list.joinToString { quoteChars(it) }})")
        }
    }

    /** Emit `.<name>()` for true, `.<name>(false)` for false. */
    private fun boolCall(name: String, value: Boolean): String =
        if (value) "." + name + "()" else "." + name + "(false)"

    /** Bare if numeric (preserves user-typed `10` / `0.5` / `50%` / `10%`), otherwise quoted. */
    private fun formatValue(text: String): String {
        val trimmed = text.trim()
        val isNumber = trimmed.removeSuffix("%").toDoubleOrNull() != null
        return if (isNumber) trimmed else quote(trimmed)
    }

    // ---------- Expressions and conditions ----------

    /** Render a comparison in source form. A true-check collapses to the bare left expression. */
    fun formatAssertion(comparison: E2eComparison): String =
        if (ExpressionRules.isTrueCheck(comparison)) formatExpr(comparison.left)
        else "${formatExpr(comparison.left, 3)} ${comparison.op} ${formatExpr(comparison.right, 3)}"

    /** Render an [Expression] in source-form. Precedence levels:
     *    3 comparison · 4 `+`/`-` · 5 `*`/`/` · 6 operand of a prefix or postfix operator */
    fun formatExpr(e: Expression, parentPrec: Int = 0): String = when (e) {
        is Expression.NumberExpr -> e.value
        is Expression.StringExpr -> quote(e.text)
        is Expression.IdentToken -> e.name
        // Emit NegateExpr as `-<operand>`; a nested negation is wrapped in parens
        // so the output never contains `--`.
        is Expression.NegateExpr -> {
            val rendered = formatExpr(e.inner, parentPrec = 6)
            "-" + (if (e.inner is Expression.NegateExpr) "($rendered)" else rendered)
        }
        is Expression.BinaryExpr -> {
            val prec = when (e.op) { "*", "/" -> 5; else -> 4 }
            val lhs = formatExpr(e.left, prec)
            val rhs = formatExpr(e.right, prec + 1)
            val joined = "$lhs ${e.op} $rhs"
            if (prec < parentPrec) "($joined)" else joined
        }
        // Emit method-call postfix. The call target is rendered at operand precedence,
        // so a binary-op target gets parenthesized.
        is Expression.CallExpr -> "${formatExpr(e.target, 6)}.${e.method}(" + e.args.joinToString { formatExpr(it) } + ")"
    }

    /** Render a Condition in DSL grammar. `||` or-nodes parenthesized when nested inside `&&` to
     *  preserve the parse-tree. */
    fun formatCondition(c: Condition, parentForOr: Boolean = false): String = when (c) {
        is Condition.EqualsCondition -> when (c.key) {
            "notVisible", "visible" -> "${c.key}(${quote(c.value)})"
            "platform" -> "platform == ${c.value.lowercase()}"
            else -> "permission(${c.key}) == ${c.value}"
        }
        is Condition.NotCondition -> formatAssertion(c.comparison)
        is Condition.AndCondition -> "${formatCondition(c.left, parentForOr = true)} && " +
            formatCondition(c.right, parentForOr = true)
        is Condition.OrCondition -> "${formatCondition(c.left)} || ${formatCondition(c.right)}"
            .let { if (parentForOr) "($it)" else it }
    }

    private fun quoteChars(s: String): String = quote(s)
}
