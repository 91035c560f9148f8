package app.e2e.commands

private val identifierRegex = Regex("[A-Za-z_][A-Za-z0-9_]*")

/** The pattern a bare identifier matches. */
fun identifierPattern(): Regex = identifierRegex

/**
 * Keys that are not bare identifiers, such as ones holding a dash or space, are quoted.
 */
private fun quoteIfNeeded(s: String): String = if (s.matches(identifierRegex)) s else SelectorFormatter.quote(s)

private fun joinArgs(map: Map<String, String>): String =
    map.entries.joinToString(prefix = "args(", separator = ", ", postfix = ")") { (key, value) ->
        "${quoteIfNeeded(key)} = ${SelectorFormatter.quote(value)}"
    }

/**
 * Renders `name(arg, named = value, …)<tail>`.
 *
 * Arguments without a value are left out; the tail is appended as it is.
 */
fun renderPairCall(
    name: String,
    vararg args: Pair<String?, String?>,
    tail: List<String> = emptyList(),
): String = renderCall(name, args.asList(), tail)

fun renderCall(name: String, args: List<Pair<String?, String?>>, tail: List<String> = emptyList()): String {
    // A null value drops the pair and a null key makes it positional: (null,"a"), ("x","1"),
    // ("y",null) render as `a, x = 1`.
    val rendered = args.mapNotNull { (key, value) -> if (value == null) null else if (key == null) value else "$key = $value" }
    val joined = rendered.joinToString(", ")
    // With no rendered arguments and no tail the parentheses are dropped, so `tap` stays `tap`; a
    // tail always forces `tap()` before it.
    val head = if (joined.isEmpty() && tail.isEmpty()) "$name" else "$name($joined)"
    return head + tail.joinToString("")
}

fun positionalArg(text: String?): Pair<String?, String?> = null to text

/** Quotes a name only if it is not a bare identifier. */
fun quoteName(s: String): String = quoteIfNeeded(s)

fun formatArgs(map: Map<String, String>): String = joinArgs(map)
