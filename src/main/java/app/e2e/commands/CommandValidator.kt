/*
 * Checks a list of parsed E2E commands before they run and throws IllegalArgumentException for the
 * first command that has an element selector naming nothing to match. For each command it gathers
 * selectors from SelectorExtractor, plus those held by assertion, copy and drag commands. It
 * checks each selector, then every selector reached through its relations, then recurses into any
 * child commands. Error messages cite the command's source line, or "?" when it has none.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

object CommandValidator {
fun validateCommands(commands: List<E2eCommand>) {
    commands.forEach { command ->
        val missingSelector = collectSelectors(command).any { !hasSelectorValue(it) }
        require(!missingSelector) {
            "Line ${command.source.line ?: "?"}: `${command.commandType}` has no element to look for. Give one of: text, id, testTag, label, containsText, textRegex, className."
        }
        // Selectors reached through relations must name an element as well.
        val missingRelatedSelector = collectSelectors(command).any { selector ->
            selector.flattenSelectors().any { !hasSelectorValue(it) }
        }
        require(!missingRelatedSelector) {
            "Line ${command.source.line ?: "?"}: `${command.commandType}` has a nested selector (childOf, below, above, leftOf, rightOf, containsChild, siblingOf) with no element to look for. Give it one of: text, id, testTag, label, containsText, textRegex, className."
        }
        // The recursion applies both checks at every nesting depth of child commands.
        SelectorExtractor.childCommands(command)?.let { validateCommands(it) }
    }
}

/**
 * A selector names an element if any of text, textRegex or raw is non-null (even empty), or any
 * locator field is non-blank, or a state flag is set, or it has a parent or relation. For example,
 * text = "" passes, but id = "" alone fails.
 */
fun hasSelectorValue(selector: E2eElementSelector): Boolean {
    val hasTextValue = listOf(selector.text, selector.textRegex, selector.raw).any { it != null }
    val hasLocatorValue = listOf(
        selector.containsText,
        selector.id,
        selector.testTag,
        selector.className,
        selector.label,
    ).any { !it.isNullOrBlank() }
    return hasTextValue || hasLocatorValue || selector.enabled != null || selector.clickable != null || selector.visible != null || selector.hasParentOrRelation()
}

private fun collectSelectors(command: E2eCommand): List<E2eElementSelector> {
    val own = SelectorExtractor.selectorsOf(command)
    // For drag and drop, only an end that is an E2eSelectorTapTarget adds a selector; other target
    // kinds add nothing.
    val extra = when (command) {
        is AssertEnabledCommand -> listOf(command.selector)
        is AssertDisabledCommand -> listOf(command.selector)
        is AssertCheckedCommand -> listOf(command.selector)
        is AssertNotCheckedCommand -> listOf(command.selector)
        is AssertFocusedCommand -> listOf(command.selector)
        is AssertTextEqualsCommand -> listOf(command.selector)
        is AssertCountCommand -> listOf(command.selector)
        is CopyTextFromCommand -> listOf(command.selector)
        is DragAndDropCommand -> listOf(command.from, command.to).mapNotNull { (it as? E2eSelectorTapTarget)?.selector }
        else -> emptyList()
    }
    return own + extra
}
}
