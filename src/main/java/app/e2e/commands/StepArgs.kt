package app.e2e.commands

import kotlin.text.Regex

/*
 * Helpers for step arguments: blank checks, quotes, booleans and the `{…}` map notation
 * whose keys and values are written as escaped tokens.
 */

internal const val ARG_SEPARATOR = ':'

/** "x, y" — a pair whose parts are numbers (optionally with % or px) or `${…}` variables. */
internal val PAIR_PATTERN = Regex(
    """\s*(?:-?\d+(?:\.\d+)?\s*(?:%|px)?|\$\{[^}]+})\s*,\s*(?:-?\d+(?:\.\d+)?\s*(?:%|px)?|\$\{[^}]+})\s*"""
)

/** Opening marker of the `{…}` map notation. */
internal const val MAP_OPEN = "{\uE000"

private const val MAP_CLOSE = "}"

/** Relation keys whose map-notation values are rendered nested instead of escaped. */
private val RELATION_KEYWORDS: Set<String> = setOf(
    "childOf", "ancestor", "below", "above", "leftOf", "rightOf", "containsChild", "siblingOf"
)

internal fun String.ifNotBlank(): String? = takeIf { it.isNotBlank() }
internal fun String.stripQuotes(): String = trim().removeSurrounding("\"").removeSurrounding("'")
/**
 * Any other text, including blank, yields null rather than false.
 */
internal fun String.parseBoolean(): Boolean? = when (trim().lowercase()) {
    "1", "true", "yes" -> true
    "0", "false", "no" -> false
    else -> null
}

/** Parses an `{…}` map notation into a token-decoded map; a non-map value yields an empty map. */
internal fun parseMap(value: String): Map<String, String> {
    val trimmed = value.trim()
    // Only the MAP_OPEN marker makes a map; a plain "{" does not.
    if (!trimmed.isMapLiteral()) return emptyMap()
    return parseMapLiteral(trimmed)
}

/** Splits on [delimiter] only where [NestingTracker] reports the top level, so nested values survive intact. */
internal fun splitTopLevel(value: String, delimiter: Char): List<String> {
    val out = mutableListOf<String>()
    val tracker = NestingTracker()
    var start = 0
    // atTopLevel is checked first so the tracker sees every character; swapping the operands would
    // skip it on non-delimiters and lose nesting.
    value.forEachIndexed { index, ch ->
        if (tracker.atTopLevel(ch) && ch == delimiter) {
            out += value.substring(start, index)
            start = index + 1
        }
    }
    // The last segment is always added, so "" gives [""] and "a," gives ["a", ""].
    out += value.substring(start)
    return out
}

/** Renders pairs back into the `{…}` map notation, leaving nested relation values untouched. */
internal fun joinPairs(pairs: Map<String, String>): String =
    pairs.entries.joinToString(", ", MAP_OPEN, MAP_CLOSE) { (key, v) ->
        "${key.encodeToken()}${ARG_SEPARATOR} ${if (key in RELATION_KEYWORDS && v.isMapLiteral()) v else v.encodeToken()}"
    }

internal fun String.isMapLiteral(): Boolean = startsWith(MAP_OPEN)

/** Decodes the pairs of a `{…}` map notation; values that start with `{` are kept as they are. */
internal fun parseMapLiteral(value: String): Map<String, String> {
    // Only one closing brace is removed, so a nested value's brace stays in place.
    val inner = value.removePrefix(MAP_OPEN).removeSuffix(MAP_CLOSE)
    return splitTopLevel(inner, ',')
        .mapNotNull { part ->
            val key = part.substringBefore(ARG_SEPARATOR, "").trim()
            val rawValue = part.substringAfter(ARG_SEPARATOR, "").trim()
            // A part without ':' has a blank key and is dropped; with duplicate keys the later
            // pair wins.
            if (key.isBlank() || rawValue.isBlank()) return@mapNotNull null
            // Raw nested values match joinPairs, which writes relation maps without escaping.
            key.decodeToken() to if (rawValue.startsWith("{")) rawValue else rawValue.decodeToken()
        }
        .toMap(LinkedHashMap<String, String>())
}

// Escapes reserved and whitespace characters as '%' followed by four hex digits.
private fun String.encodeToken(): String = buildString {
    this@encodeToken.forEach { ch ->
        if (ch in "%\"'\\,{}[]:\uE000" || ch.isWhitespace()) {
            // A Char is 16 bits, so four hex digits always fit: ',' becomes "%002c".
            append('%'); append(ch.code.toString(16).padStart(4, '0'))
        } else {
            append(ch)
        }
    }
}

private fun String.decodeToken(): String {
    val out = StringBuilder()
    var index = 0
    while (index < this.length) {
        // Needs four characters after '%'; otherwise, or if they are not hex, the '%' is copied
        // literally.
        val escapedCode = if (this[index] == '%' && index + 4 < this.length) {
            this.substring(index + 1, index + 5).toIntOrNull(16)
        } else { null }
        if (escapedCode != null) {
            out.append(escapedCode.toChar())
            index += 5
            continue
        }
        out.append(this[index])
        index++
    }
    return out.toString()
}

/** The helpers above as plain functions, for callers that write `StepArgs.x(…)`, Java included. */
object StepArgs {
    @JvmStatic fun stripQuotes(value: String): String = value.stripQuotes()
    @JvmStatic fun ifNotBlank(value: String): String? = value.ifNotBlank()
    @JvmStatic fun parseBoolean(value: String): Boolean? = value.parseBoolean()
    @JvmStatic fun parseMap(value: String): Map<String, String> = app.e2e.commands.parseMap(value)
    @JvmStatic fun joinPairs(pairs: Map<String, String>): String = app.e2e.commands.joinPairs(pairs)
    @JvmStatic fun splitTopLevel(value: String, delimiter: Char): List<String> = app.e2e.commands.splitTopLevel(value, delimiter)
}
