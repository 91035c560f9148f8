package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowLintWarning

/**
 * Style warnings for flow commands:
 * - a locator that is nothing but a `className`: the element is identified by layout position,
 *   so any layout change picks another element;
 * - a shell `input …` call, which bypasses the driver (`type`/`tap`/`pressKey` wait for the element);
 * - a text the command addresses its element by that is a known translation value;
 * - a wait directly before a tap/type on the same element ([lintFlow]).
 */
object FlowLinter {

    /** Shell `input` subcommand → the driver command to use instead. */
    private val shellReplacements = mapOf(
        "text" to "type",
        "tap" to "tap",
        "keyevent" to "pressKey",
        "keycombination" to "pressKey",
        "swipe" to "swipe",
    )

    /**
     * Concatenates three independent checks, so warnings come in that order: fragile selector,
     * shell input, then translation. A check that does not apply adds nothing.
     */
    fun lint(command: E2eCommand, translationValues: Map<String, List<String>>): List<FlowLintWarning> =
        lintFragile(command) + lintShellInput(command) + lintTranslations(command, translationValues)

    /**
     * Whole-flow semantics: a wait immediately followed by a driver step on the SAME element
     * ([lintRedundantWait]). Per-command [lint] cannot see across step boundaries.
     */
    fun lintFlow(commands: List<E2eCommand>): List<FlowLintWarning> =
        commands.zipWithNext().mapNotNull { (previous, next) -> lintRedundantWait(previous, next) }

    /**
     * Produces at most one warning per selector the command itself addresses. Selectors in child
     * blocks are not visited.
     */
    private fun lintFragile(command: E2eCommand): List<FlowLintWarning> =
        SelectorExtractor.selectorsOf(command).mapNotNull { selector ->
            val className = selector.className ?: return@mapNotNull null
            // Another locator alongside it narrows the element down; only a BARE className is fragile.
            val alsoLocates = listOf(
                selector.id, selector.testTag, selector.text, selector.raw,
                selector.containsText, selector.textRegex, selector.label,
            ).any { !it.isNullOrBlank() }
            // Only a non-blank other locator counts. A blank id or text does not rescue a bare
            // className.
            if (alsoLocates) return@mapNotNull null
            // An indexed EditText is accepted as the target of a text input.
            if (command is InputTextCommand && className == "EditText" && selector.index != null) {
                // The exemption needs all three: a text-input command, exactly "EditText" and an
                // index. An EditText without an index is still reported.
                return@mapNotNull null
            }
            FlowLintWarning(
                line = command.source.line,
                message = "${CommandRegistry.canonicalName(command.commandType)} selects by " +
                        "className(${SelectorFormatter.quote(className)})" +
                        (selector.index?.let { " with index $it" }.orEmpty()) +
                        ", which is fragile: any layout change picks another element. " +
                        "Prefer id or testTag; text when the element has neither.",
                code = "fragile-selector",
            )
        }

    /**
     * Reports each `input` subcommand the shell string contains, one warning per distinct
     * subcommand.
     */
    private fun lintShellInput(command: E2eCommand): List<FlowLintWarning> {
        if (command !is ShellCommand) return emptyList()
        // Subcommands without an entry in shellReplacements are ignored, so getValue below cannot
        // fail.
        return InputDeviceParser.inputSubcommands(command.command)
            .filter { it in shellReplacements }
            .distinct()
            .map { subcommand ->
                FlowLintWarning(
                    line = command.source.line,
                    message = "shell \"input $subcommand\" bypasses the driver: use ${shellReplacements.getValue(subcommand)} " +
                            "(type/tap/pressKey wait for the element and work on iOS too; the in-app SDK also " +
                            "types into dialog and bottom-sheet fields).",
                    code = "shell-input",
                )
            }
    }

    /**
     * Every text the command uses to address the element — selector text/raw/containsText/label and
     * the text of a text wait. A text that is a key of [translationValues] is reported together
     * with the values it maps to.
     */
    private fun lintTranslations(
        command: E2eCommand,
        translationValues: Map<String, List<String>>,
    ): List<FlowLintWarning> {
        // An empty table means no text can match, so selectors are not even extracted.
        if (translationValues.isEmpty()) return emptyList()
        val candidates = buildList {
            SelectorExtractor.selectorsOf(command).forEach { selector ->
                selector.text?.let(::add)
                selector.raw?.let(::add)
                selector.containsText?.let(::add)
                selector.label?.let(::add)
            }
            (command as? WaitForTextCommand)?.text?.let(::add)
        }
        // Texts are unescaped and trimmed before lookup, so " OK " and "OK" give one warning.
        // Texts that are empty after trimming or start with "@" are skipped.
        return candidates
            .map { VariableSubstitutor.unescapeDollars(it).trim() }
            .distinct()
            .mapNotNull { literal ->
                if (literal.isEmpty() || literal.startsWith("@")) return@mapNotNull null
                // A key that maps to an empty list is treated like a missing key.
                val translationKeys = translationValues[literal]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // ["greeting"] yields "greeting"; ["a", "b"] yields "one of a, b".
                val preferred = translationKeys.singleOrNull() ?: ("one of " + translationKeys.joinToString(", "))
                FlowLintWarning(
                    line = command.source.line,
                    message = "\"$literal\" is a translation value: use $preferred, so the step follows the app's " +
                            "language and the translation table.",
                    code = "literal-translation",
                    subject = literal,
                )
            }
    }

    /**
     * `waitUntilVisible`/`waitUntilVisibleText` directly before `tap`/`type` on the SAME element is
     * redundant: tap/type already wait for their element. Only the automatic path counts — see
     * [findWaitTarget].
     */
    private fun lintRedundantWait(command: E2eCommand, next: E2eCommand): FlowLintWarning? {
        // Only these two waits qualify. A text wait becomes a text selector so it compares
        // directly with the next step's selector.
        val (selector, timeoutMs) = when (command) {
            is WaitUntilVisibleCommand -> command.selector to command.timeoutMs
            is WaitForTextCommand -> E2eElementSelector(text = command.text) to command.timeoutMs
            else -> return null
        }
        // A null target means the next step is not a plain target-driven tap or type, so nothing
        // is reported.
        val target = findWaitTarget(next, timeoutMs) ?: return null
        // Both sides are normalized, so a raw "OK" matches a text "OK". Every other field,
        // including index and className, must be equal.
        if (normalizeSelector(selector) != normalizeSelector(target)) return null
        return FlowLintWarning(
            line = command.source.line,
            message = "${CommandRegistry.canonicalName(command.commandType)} right before " +
                "${CommandRegistry.canonicalName(next.commandType)} on the same element is redundant: " +
                "tap/type already waits for its element. Remove the wait" +
                (timeoutMs?.let { " (give the tap timeout = ${SelectorFormatter.formatMillis(it)} instead)" } ?: "") +
                ".",
            code = "redundant-wait",
        )
    }

    /**
     * The element the next target-driven step works on, or null: a quick tap, a repeated tap
     * (`count` other than 1), a tap with an offset, or a type after a wait with a timeout are
     * not flagged.
     */
    private fun findWaitTarget(command: E2eCommand, timeoutMs: Long?): E2eElementSelector? = when (command) {
        is TapOnCommand -> {
            // Targets not addressed by a selector yield null and are never flagged.
            val selector = (command.target as? E2eSelectorTapTarget)?.selector
            if (selector == null || command.quick || command.count != 1 || command.offset != null) {
                null
            } else {
                selector
            }
        }
        is InputTextCommand -> if (timeoutMs == null) command.selector else null
        else -> null
    }

    /** Value-based comparison: a `raw` selector counts as its `text`. */
    private fun normalizeSelector(selector: E2eElementSelector): E2eElementSelector =
        selector.copy(text = selector.text ?: selector.raw, raw = null)
}
