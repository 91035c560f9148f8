package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Maps every user-provided string embedded in an [E2eCommand] (locator fields, target
 * selectors, text-entry text) through [f] and returns the first line of the mapped command's
 * script form from [CommandScriptWriter].
 *
 * Commands that are not mappable, or whose script form is missing or empty, fall back to
 * [CommandRegistry.canonicalName] for the command type.
 */
internal fun E2eCommand.mapCommandText(f: (String) -> String = ::passThroughText): String {
    val mapped = mapCommand(this, f) ?: return CommandRegistry.canonicalName(commandType)
    // Only the first script line is kept; a null or empty list falls back as well.
    return CommandScriptWriter.toScript(mapped)?.firstOrNull()
        ?: CommandRegistry.canonicalName(commandType)
}

/**
 * Maps the string fields of a selector through [f] and renders the mapped result via
 * [SelectorFormatter.formatMatcher]. When the mapped selector has no matchers but carries a
 * [raw] span, the raw span is rendered as its text.
 */
internal fun E2eElementSelector.mapLocatorText(
    f: (String) -> String = ::passThroughValue,
): String {
    val mapped = mapLocator(this, f)
    return SelectorFormatter.formatMatcher(
        if (mapped.isEmptyLocator() && mapped.raw != null) mapped.copy(text = mapped.raw)
        else mapped,
    )
}

/**
 * Only matcher fields count here. raw and relations such as childOf are ignored, so a selector
 * with only those still counts as empty. className is checked even though it is never mapped.
 */
private fun E2eElementSelector.isEmptyLocator(): Boolean =
    text == null && containsText == null && textRegex == null &&
        id == null && testTag == null && label == null && className == null

/**
 * Truncation runs after f, so the 40-char limit applies to the mapped text. A 45-char result
 * becomes 37 chars plus the ellipsis, 38 in all. Unlisted types return null, which makes the
 * caller fall back to the canonical name.
 */
private fun mapCommand(command: E2eCommand, f: (String) -> String): E2eCommand? = when (command) {
    is TapOnCommand -> command.copy(target = mapTarget(command.target, f))
    is LongPressOnCommand -> command.copy(target = mapTarget(command.target, f))
    is DoubleTapOnCommand -> command.copy(target = mapTarget(command.target, f))
    is InputTextCommand -> command.copy(
        text = truncateText(f(command.text)),
        selector = command.selector?.let { mapLocator(it, f) },
    )
    is WaitForTextCommand -> command.copy(text = truncateText(f(command.text)))
    // Launch settings are cleared rather than mapped.
    is LaunchAppCommand -> command.copy(
        permissions = emptyMap(),
        arguments = emptyMap(),
        environment = emptyMap(),
    )
    is AssertVisibleCommand -> command.copy(selector = mapLocator(command.selector, f))
    is AssertNotVisibleCommand -> command.copy(selector = mapLocator(command.selector, f))
    is WaitUntilVisibleCommand -> command.copy(selector = mapLocator(command.selector, f))
    is E2eWaitUntilNotVisibleCommand -> command.copy(selector = mapLocator(command.selector, f))
    else -> null
}

/** Text longer than 40 chars is cut to 37 chars plus an ellipsis. */
private fun truncateText(text: String): String =
    if (text.length <= 40) text
    else text.substring(0, 37) + "\u2026"

/**
 * Point targets carry no strings, so they pass through unchanged.
 */
private fun mapTarget(target: Target, f: (String) -> String): Target = when (target) {
    is E2eSelectorTapTarget -> E2eSelectorTapTarget(mapLocator(target.selector, f))
    is PointTapTarget -> target
}

/**
 * className is the one string field left out of f and kept as is. Relation selectors are mapped
 * recursively, so f reaches every level of nesting.
 */
private fun mapLocator(locator: E2eElementSelector, f: (String) -> String): E2eElementSelector =
    locator.copy(
        text = locator.text?.let(f),
        containsText = locator.containsText?.let(f),
        textRegex = locator.textRegex?.let(f),
        id = locator.id?.let(f),
        testTag = locator.testTag?.let(f),
        label = locator.label?.let(f),
        raw = locator.raw?.let(f),
        childOf = locator.childOf?.let { mapLocator(it, f) },
        below = locator.below?.let { mapLocator(it, f) },
        above = locator.above?.let { mapLocator(it, f) },
        leftOf = locator.leftOf?.let { mapLocator(it, f) },
        rightOf = locator.rightOf?.let { mapLocator(it, f) },
        containsChild = locator.containsChild?.let { mapLocator(it, f) },
        siblingOf = locator.siblingOf?.let { mapLocator(it, f) },
    )

private fun passThroughText(text: String): String = text

private fun passThroughValue(value: String): String = value
