/*
 * Joins the platform, visible and notVisible fields of a runIf or skipIf with && in that order,
 * lowercasing the platform and giving each visibility clause the same timeout; an IfCommand's
 * parsed condition is handed to SelectorFormatter instead.
 */
package app.e2e.commands

/**
 * Renders the conditions of `runIf` and `skipIf` commands as `.flow` condition syntax,
 * e.g. `platform == ios && visible(…)`.
 * An [IfCommand]'s condition renders through [SelectorFormatter] instead.
 */
object ConditionFormatter {

    fun formatIfCondition(ifCommand: IfCommand): String = SelectorFormatter.formatCondition(ifCommand.parsedCondition)

    /**
     * Yields null when no field is set, whereas the skipIf form below yields an empty string.
     */
    fun formatCondition(runIf: RunIfCommand): String? =
        collectConditions(runIf.platform, runIf.visible, runIf.notVisible, runIf.timeoutMs).takeIf { it.isNotEmpty() }?.joinToString(" && ")

    fun formatSkipIfCondition(skipIf: SkipIfCommand): String =
        collectConditions(skipIf.platform, skipIf.visible, skipIf.notVisible, skipIf.timeoutMs).joinToString(" && ")

    private fun collectConditions(
        platform: String?,
        visible: E2eElementSelector?,
        notVisible: E2eElementSelector?,
        timeoutMs: Long?,
    ): List<String> = listOfNotNull(
        platform?.let { "platform == ${it.lowercase()}" },
        visible?.let { visibilityClause("visible", it, timeoutMs) },
        notVisible?.let { visibilityClause("notVisible", it, timeoutMs) },
    )

    private fun visibilityClause(name: String, selector: E2eElementSelector, timeoutMs: Long?): String {
        // A null timeoutMs adds nothing; otherwise ", timeout = " and SelectorFormatter's
        // rendering of the milliseconds follow the matcher.
        val timeout = timeoutMs?.let { ", timeout = ${SelectorFormatter.formatMillis(it)}" }.orEmpty()
        return "$name(${SelectorFormatter.formatMatcher(selector)}$timeout)"
    }
}
