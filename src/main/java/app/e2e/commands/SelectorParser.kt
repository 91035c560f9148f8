/*
 * Converts key/value maps and raw strings into E2eElementSelector and Target objects.
 * buildSelector is the common builder, and relational keys such as below or siblingOf recurse
 * through parseSelector. childOfSelector, fromSelector and buildPrefixedSelector each read their
 * own family of keys and return null when none of them is set. buildTarget prefers a coordinate
 * pair over a selector.
 */
package app.e2e.commands

object SelectorParser {
fun buildSelector(
    rawPart: String,
    map: Map<String, String>,
    allowElement: Boolean = true
): E2eElementSelector {
    // rawPart supplies both the text fallback and raw, but only when allowElement is true.
    val plainText = if (allowElement) {
        rawPart.ifNotBlank()?.stripQuotes()
    } else {
        null
    }

    // Earlier keys win: text over element over rawPart, index over nth, and label over placeholder
    // over hint. A non-numeric index falls through to nth. enabled and clickable accept only an
    // exact true or false. An excludeSubtreesUnder value of a, ,b becomes [a, b].
    return E2eElementSelector(
        text = if (allowElement) map["text"] ?: map["element"] ?: plainText else null,
        containsText = map["containsText"],
        textRegex = map["textRegex"],
        id = map["id"],
        testTag = map["testTag"],
        className = map["className"],
        enabled = map["enabled"]?.toBooleanStrictOrNull(),
        clickable = map["clickable"]?.toBooleanStrictOrNull(),
        childOf = childOfSelector(map),
        visible = map["visible"]?.let(String::parseBoolean),
        raw = plainText,
        index = map["index"]?.toIntOrNull() ?: map["nth"]?.toIntOrNull(),
        label = map["label"] ?: map["placeholder"] ?: map["hint"],
        excludeSubtreesUnder = map["excludeSubtreesUnder"]
            ?.takeIf { it.isNotBlank() }
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() },
        below = parseSelector(map["below"]),
        above = parseSelector(map["above"]),
        leftOf = parseSelector(map["leftOf"]),
        rightOf = parseSelector(map["rightOf"]),
        containsChild = parseSelector(map["containsChild"]),
        siblingOf = parseSelector(map["siblingOf"])
    )
}

fun parseSelector(raw: String?): E2eElementSelector? {
    // If parseMap finds entries, they build the selector with no raw text; otherwise the whole
    // unquoted string becomes text.
    val part = raw?.trim()?.ifNotBlank() ?: return null
    val map = parseMap(part)
    return if (map.isNotEmpty()) buildSelector("", map) else E2eElementSelector(text = part.stripQuotes())
}

fun parseSelectorOrText(raw: String?): E2eElementSelector? {
    val part = raw?.trim()?.ifNotBlank() ?: return null
    // Unlike parseSelector, this chooses by isMapLiteral rather than by whether parseMap returned
    // entries.
    return if (part.isMapLiteral()) buildSelector("", parseMap(part)) else E2eElementSelector(text = part.stripQuotes())
}

fun buildTarget(rawPart: String, map: Map<String, String>): Target {
    // A bare rawPart such as 100, 200 becomes PointTapTarget("100", "200"). A point that does not
    // split into exactly two parts falls back to a selector target.
    val point = map["point"] ?: rawPart.takeIf { it.trim().stripQuotes().matches(PAIR_PATTERN) }
    if (!point.isNullOrBlank()) {
        val pair = point.stripQuotes().split(",").map { it.trim() }
        if (pair.size == 2) return PointTapTarget(pair[0], pair[1])
    }
    return E2eSelectorTapTarget(buildSelector(rawPart, map))
}

fun parseTarget(rawPart: String): Target {
    return if (rawPart.trim().isMapLiteral()) buildTarget("", parseMap(rawPart)) else buildTarget(rawPart, emptyMap())
}

fun childOfSelector(map: Map<String, String>): E2eElementSelector? {
    val childOfRaw = map["childOf"] ?: map["ancestor"]
    // A childOf or ancestor value that parses into entries is read as a full selector; otherwise
    // the raw value serves only as a text fallback.
    if (childOfRaw != null && parseMap(childOfRaw).isNotEmpty()) {
        return parseSelector(childOfRaw)
    }
    val selector = E2eElementSelector(
        text = map["childOfText"] ?: map["ancestorText"] ?: childOfRaw?.stripQuotes(),
        id = map["childOfId"] ?: map["ancestorId"],
        testTag = map["childOfTestTag"] ?: map["ancestorTestTag"],
        className = map["childOfClassName"] ?: map["ancestorClassName"]
    )
    return selector.takeIf {
        listOf(it.text, it.id, it.testTag, it.className).any { v -> v != null }
    }
}

fun fromSelector(map: Map<String, String>, allowElement: Boolean = true): E2eElementSelector? {
    val fromRaw = map["from"]?.takeIf { it.isNotBlank() }
    if (fromRaw != null && fromRaw.trim().isMapLiteral()) {
        return parseSelector(fromRaw)
    }
    // Unprefixed id and testTag count only when allowElement is set and from is absent, and
    // testTag also needs id to be absent. So {from: Save, id: x} gives text Save and no id.
    val id = map["fromId"] ?: map["id"].takeIf { allowElement }?.takeIf { fromRaw == null }
    val testTag = map["fromTestTag"] ?: map["testTag"].takeIf { allowElement }
        ?.takeIf { fromRaw == null && id == null }
    val text = map["fromText"] ?: fromRaw
    val textRegex = map["fromTextRegex"]
    val index = map["fromIndex"]?.toIntOrNull()
        ?: map["index"].takeIf { allowElement }?.toIntOrNull()
        ?: map["nth"].takeIf { allowElement }?.toIntOrNull()
    // An index alone does not make a selector.
    if (text == null && textRegex == null && id == null && testTag == null) return null
    return E2eElementSelector(
        text = text,
        textRegex = textRegex,
        id = id,
        testTag = testTag,
        raw = fromRaw,
        index = index
    )
}

fun buildPrefixedSelector(map: Map<String, String>, prefix: String): E2eElementSelector? {
    val selector = E2eElementSelector(
        text = map["${prefix}Text"],
        containsText = map["${prefix}ContainsText"],
        textRegex = map["${prefix}TextRegex"],
        id = map["${prefix}Id"],
        testTag = map["${prefix}TestTag"],
        className = map["${prefix}ClassName"],
        index = map["${prefix}Index"]?.toIntOrNull()
    )
    // With prefix target, keys such as targetText and targetId are read; an index by itself gives
    // null.
    return selector.takeIf {
        listOf(
            it.text, it.containsText, it.textRegex, it.id, it.testTag, it.className
        ).any { v -> v != null }
    }
}

fun offsetFromMap(map: Map<String, String>): TapOffset? {
    val x = map["offsetX"]?.toIntOrNull() ?: map["xOffset"]?.toIntOrNull()
    val y = map["offsetY"]?.toIntOrNull() ?: map["yOffset"]?.toIntOrNull()
    // offsetX beats xOffset, and a missing axis becomes 0, so {offsetY: 5} gives TapOffset(0, 5).
    return if (x == null && y == null) null else TapOffset(x ?: 0, y ?: 0)
}

/**
 * Empty entries stay as null to keep their positions, so a,,b gives [a, null, b].
 */
@JvmStatic
fun splitCommaList(raw: String): List<String?> =
    raw.stripQuotes().split(",").map { value ->
        value.trim().takeIf { it.isNotEmpty() }
    }
}
