package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser

/**
 * The outcome of inspecting one flow to decide whether it can become a [Watcher].
 * The flow's first command must be
 *
 *     - runIf:
 *         visible: <text>
 *         platform: android    # optional
 *         commands: [ ...steps ]
 *
 * with no `notVisible`, or the equivalent top-level `if`. Anything else is reported
 * as [Ineligible] with a plain-English reason.
 */
sealed interface Eligibility {

    /**
     * A flow that passed every check; ids and names are carried through unchanged from the input.
     */
    data class Eligible(
        val id: String,
        val name: String,
        /** The watcher's trigger matcher — the `visible:` text as a selector. */
        val trigger: E2eElementSelector,
        /** The steps run when the trigger appears. */
        val commands: List<E2eCommand>,
        val platform: TargetPlatform?,
        /** Number of top-level commands after the first one. */
        val ignoredCommands: Int,
    ) : Eligibility {

        /** Builds the watcher for this flow. */
        fun toWatcher(): Watcher = Watcher(id, name, trigger, commands, platform)

        /** Describes the triggering element, e.g. `id "some_button"`. */
        fun describeTrigger(): String = describeSelector(VariableSubstitutor.substituteLocator(trigger, emptyMap()))
    }

    /**
     * [reason] is a plain-English fragment, such as "its if has an else", that reads after the
     * flow's name.
     */
    data class Ineligible(val id: String, val name: String, val reason: String) : Eligibility

    companion object {

        /** A short human label for the element a flow watches — first specific field present. */
        fun describeSelector(selector: E2eElementSelector): String = listOfNotNull(
            selector.id?.let { "id \"$it\"" },
            selector.testTag?.let { "testTag \"$it\"" },
            selector.text?.let { "text \"$it\"" },
            selector.containsText?.let { "contains \"$it\"" },
            selector.textRegex?.let { "regex \"$it\"" },
            selector.label?.let { "label \"$it\"" },
            selector.raw?.let { "\"$it\"" },
        ).firstOrNull() ?: "element"

        /**
         * Parses [source] into commands and classifies it. A parse failure is reported
         * as [Ineligible] — "doesn't parse" — rather than thrown.
         */
        fun parseFlow(
            id: String,
            name: String,
            source: String,
            variables: Map<String, String> = emptyMap(),
            strict: Boolean = false,
        ): Eligibility {
            // Only IllegalArgumentException and IllegalStateException become Ineligible; any other
            // exception from the parser still propagates.
            val commands = try {
                FlowCommandParser(variables, strict)
                    .parse(E2eFlowInput(id, name, source))
            } catch (e: IllegalArgumentException) {
                return Ineligible(id, name, "doesn't parse: ${e.message}")
            } catch (e: IllegalStateException) {
                return Ineligible(id, name, "doesn't parse: ${e.message}")
            }
            return fromCommands(id, name, commands)
        }

        /** Classifies a flow already parsed into [commands]. */
        fun fromCommands(id: String, name: String, commands: List<E2eCommand>): Eligibility {
            // An empty flow yields null here, fails both type checks and is reported as not
            // starting with a visible check.
            val first = commands.firstOrNull()
            // A top-level `if` is treated as the equivalent runIf.
            if (first is IfCommand) return fromIfBlock(id, name, first, remainingCommands = commands.size - 1)
            val runIf = first as? RunIfCommand
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            val trigger = runIf.visible
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            // A runIf that also has notVisible is rejected even when visible is set.
            if (runIf.notVisible != null) {
                return Ineligible(id, name, "its runIf also has notVisible")
            }
            if (runIf.commands.isEmpty()) {
                return Ineligible(id, name, "its runIf has no commands")
            }
            // The return inside let exits fromCommands, so an unknown platform string rejects the
            // whole flow.
            val platform = runIf.platform?.let {
                TargetPlatform.fromString(it)
                    ?: return Ineligible(id, name, "unknown platform '$it'")
            }
            return Eligible(
                id = id,
                name = name,
                trigger = trigger,
                commands = runIf.commands,
                platform = platform,
                ignoredCommands = commands.size - 1,
            )
        }

        /**
         * A top-level `if` qualifies only when its condition is a single `visible`
         * check, optionally AND-ed with one `platform` check, and it has no `else`.
         */
        private fun fromIfBlock(
            id: String,
            name: String,
            ifCommand: IfCommand,
            remainingCommands: Int,
        ): Eligibility {
            // Null when any part of the condition is not a plain equality, such as an OR, so the
            // flow is rejected.
            val conditions = flattenConditions(ifCommand.parsedCondition)
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            // singleOrNull also rejects two visible checks, not only zero.
            val visible = conditions.filter { it.key == "visible" }.singleOrNull()
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            val visibleText = visible.value
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            val extra = conditions.filter { it.key == "platform" }

            // Only visible and platform keys may appear. For example, visible AND platform AND
            // platform gives 3 conditions with 2 extras and is rejected. Any other key makes the
            // size exceed 1 + extras.
            if (conditions.size != 1 + extra.size || extra.size > 1) {
                return Ineligible(id, name, "doesn't start with if (visible(…))")
            }
            if (ifCommand.elseCommands.isNotEmpty()) {
                return Ineligible(id, name, "its if has an else")
            }
            if (ifCommand.commands.isEmpty()) {
                return Ineligible(id, name, "its if has no steps")
            }

            return Eligible(
                id = id,
                name = name,
                trigger = E2eElementSelector(text = visibleText),
                commands = ifCommand.commands,
                platform = extra.singleOrNull()?.let {
                    TargetPlatform.fromString(it.value)
                        ?: return Ineligible(id, name, "unknown platform '${it.value}'")
                },
                ignoredCommands = remainingCommands,
            )
        }

        /** The flat list of AND-ed conditions, or null if any leaf isn't a plain equality. */
        private fun flattenConditions(condition: Condition): List<Condition.EqualsCondition>? {
            return when (condition) {
                is Condition.EqualsCondition -> listOf(condition)
                is Condition.AndCondition ->
                    (flattenConditions(condition.left) ?: return null) +
                        (flattenConditions(condition.right) ?: return null)
                else -> null
            }
        }
    }
}
