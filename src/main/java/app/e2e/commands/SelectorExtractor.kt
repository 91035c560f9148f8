package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * The selectors a command addresses, and the child blocks of control-flow commands.
 */
object SelectorExtractor {

    /** The child blocks of a control-flow command; an if yields its then and else blocks separately. */
    fun childBlocks(command: E2eCommand): List<List<E2eCommand>> = when (command) {
        is IfCommand -> listOf(command.commands, command.elseCommands)
        else -> listOfNotNull(childCommands(command))
    }

    /** The child commands of a control-flow command, in evaluation order; null for any other command. */
    fun childCommands(command: E2eCommand): List<E2eCommand>? = when (command) {
        is RetryCommand -> command.commands
        is RunIfCommand -> command.commands
        is ForEachCommand -> command.commands
        is IfCommand -> command.commands + command.elseCommands
        else -> null
    }

    /** The selectors this command itself addresses; child commands are not included. */
    fun selectorsOf(command: E2eCommand): List<E2eElementSelector> {
        // A tap, long press or double tap reports only its target selector. Any other target falls
        // through to nestedSelectors, which returns nothing for these commands.
        tapTargetSelector(command)?.let { return listOf(it) }
        // ForEachCommand contributes its own selector here. Its body is reached only through
        // childCommands.
        return when (command) {
            is InputTextCommand -> listOfNotNull(command.selector)
            is AssertVisibleCommand -> listOf(command.selector)
            is AssertNotVisibleCommand -> listOf(command.selector)
            is WaitUntilVisibleCommand -> listOf(command.selector)
            is E2eWaitUntilNotVisibleCommand -> listOf(command.selector)
            is ExtractTextCommand -> listOf(command.selector)
            is E2eClearTextFieldCommand -> listOf(command.selector)
            is ScrollUntilVisibleCommand -> listOfNotNull(command.selector, command.from)
            is ForEachCommand -> listOf(command.selector)
            else -> nestedSelectors(command)
        }
    }

    /**
     * An if yields only its condition's selectors. Its branches are walked separately through
     * childCommands.
     */
    private fun nestedSelectors(command: E2eCommand): List<E2eElementSelector> = when (command) {
        is RunIfCommand -> listOfNotNull(command.visible, command.notVisible)
        is SwipeCommand -> listOfNotNull(command.from)
        // The selectors used by the if's condition.
        is IfCommand -> ConditionSupport.toSelectors(command.parsedCondition)
        else -> emptyList()
    }

    /** The selectors of these commands and of all their child commands. */
    fun allSelectors(commands: List<E2eCommand>): List<E2eElementSelector> = buildList {
        // Recurses through every nesting level. A command's own selectors come before those of its
        // children, and both branches of an if are included.
        commands.forEach { command -> addAll(selectorsOf(command)); addAll(allSelectors(childCommands(command).orEmpty())) }
    }

    /** A one-line address from the selector fields, for diagnostics. */
    fun describe(selector: E2eElementSelector): String = (
        listOfNotNull(
            selector.id?.let { "id=$it" },
            selector.testTag?.let { "testTag=$it" },
            (selector.text ?: selector.raw)?.let { "text=$it" },
            selector.containsText?.let { "containsText=$it" },
            selector.textRegex?.let { "textRegex=$it" },
            selector.label?.let { "label=$it" },
            selector.className?.let { "className=$it" },
            selector.index?.let { "index=$it" },
            selector.childOf?.let { "childOf(${describe(it)})" },
        ) + selector.relationsOf().map { (p, t) -> "${p.relationName}(${describe(t)})" }
        ).joinToString(" ")

    /** The element selector of a tap-like command's target, if it is addressed by a selector. */
    private fun tapTargetSelector(command: E2eCommand): E2eElementSelector? = when (command) {
        is TapOnCommand -> targetSelector(command.target)
        is LongPressOnCommand -> targetSelector(command.target)
        is DoubleTapOnCommand -> targetSelector(command.target)
        else -> null
    }

    /**
     * Returns null for any target kind other than E2eSelectorTapTarget.
     */
    private fun targetSelector(target: Target): E2eElementSelector? =
        (target as? E2eSelectorTapTarget)?.selector
}
