/*
 * Collects lint warnings for an end-to-end test flow by walking the command tree depth-first. For
 * each command it adds its own slow-pattern warnings (long conditional timeouts, fixed sleeps,
 * retry blocks used as polling loops) plus FlowLinter's per-command results, then recurses into
 * the child blocks that SelectorExtractor returns. After each list, nested blocks included, it
 * adds warnings for runs of optional waits, FlowLinter's whole-list results and
 * CredentialLiteralLinter's results. All passes append to one shared mutable list, which is sorted
 * by line only once at the end.
 */
package ge.devtool.app.e2e.engine

import app.e2e.commands.AssertNotVisibleCommand
import app.e2e.commands.AssertVisibleCommand
import app.e2e.commands.CredentialLiteralLinter
import app.e2e.commands.E2eElementSelector
import app.e2e.commands.E2eWaitUntilIdleCommand
import app.e2e.commands.E2eWaitUntilNotVisibleCommand
import app.e2e.commands.FlowLinter
import app.e2e.commands.RetryCommand
import app.e2e.commands.RunIfCommand
import app.e2e.commands.SelectorExtractor
import app.e2e.commands.SkipIfCommand
import app.e2e.commands.SlowSummarizer
import app.e2e.commands.WaitForAnimationToEndCommand
import app.e2e.commands.WaitForCommand
import app.e2e.commands.WaitForTextCommand
import app.e2e.commands.WaitUntilVisibleCommand
import app.e2e.commands.CommandSupport.describeCommand
import app.e2e.commands.CommandSupport.describeSelector
import kotlin.reflect.KClass

object FlowLint {

    fun lint(
        commands: List<E2eCommand>,
        translations: Map<String, List<String>> = emptyMap(),
    ): List<FlowLintWarning> {
        val warnings = mutableListOf<FlowLintWarning>()
        collectWarnings(commands, translations, warnings)
        // The sort is stable, so warnings on the same line keep their collection order, and
        // warnings with a null line go last.
        return warnings.sortedWith(compareBy { it.line ?: Int.MAX_VALUE })
    }

    private fun collectWarnings(
        commands: List<E2eCommand>,
        translations: Map<String, List<String>>,
        warnings: MutableList<FlowLintWarning>,
    ) {
        for (command in commands) {
            warningFor(command)?.let(warnings::add)
            warnings.addAll(FlowLinter.lint(command, translations))
            for (group in SelectorExtractor.childBlocks(command)) {
                collectWarnings(group, translations, warnings)
            }
        }
        // These list-level passes run once per block at every depth, so a run of optional waits
        // never spans a block boundary.
        collectOptionalWaits(commands, warnings)
        warnings.addAll(FlowLinter.lintFlow(commands))
        warnings.addAll(CredentialLiteralLinter.lint(commands))
    }

    /**
     * Only a WaitForCommand without an until value counts as a fixed sleep; one with until set
     * produces no warning here.
     */
    private fun warningFor(command: E2eCommand): FlowLintWarning? = when (command) {
        is RunIfCommand -> longConditionWarning(
            label = "if (visible(…))",
            source = command.source,
            costMs = command.timeoutMs,
            selector = command.visible ?: command.notVisible,
        )
        is SkipIfCommand -> longConditionWarning(
            label = "skipIf",
            source = command.source,
            costMs = command.timeoutMs,
            selector = command.visible ?: command.notVisible,
        )
        is WaitForCommand -> if (command.until != null) null else sleepWarning(command.source, command.durationMs)
        is RetryCommand -> if (hasUnwaitedCondition(command.commands)) {
            FlowLintWarning(
                line = command.source.line,
                message = "retry used as a polling loop (${command.times} attempts of checks and waits). Write the steps plainly (tap waits for its element). If it always appears, make it a plain step; if only sometimes, make the app state predictable (clean state, test data, profiles). Only for UI the test can't control: if (visible(…)) with no timeout, after the old screen is gone and the app is idle.",
                code = "retry-polling",
            )
        } else {
            null
        }
        else -> null
    }

    private fun longConditionWarning(
        label: String,
        source: E2eSourceLocation,
        costMs: Long?,
        selector: E2eElementSelector?,
    ): FlowLintWarning? {
        // Warns only at 2000 ms or more: a timeout of 1500 gives null, while 3000 gives a warning
        // citing 3000 ms. A missing selector or timeout also gives null.
        if (selector == null || costMs == null || costMs < 2000L) return null
        return FlowLintWarning(
            line = source.line,
            message = "$label costs up to ${SlowSummarizer.formatDuration(costMs)} when ${describeSelector(selector)} is absent. If it always appears, make it a plain step; if only sometimes, make the app state predictable (clean state, test data, profiles). Only for UI the test can't control: if (visible(…)) with no timeout, after the old screen is gone and the app is idle.",
            costMs = costMs,
            code = "long-condition",
        )
    }

    private fun sleepWarning(source: E2eSourceLocation, durationMs: Long): FlowLintWarning = FlowLintWarning(
        line = source.line,
        message = "Fixed sleep of ${SlowSummarizer.formatDuration(durationMs)}, paid on every run. Wait for what comes next instead (waitFor, waitUntilGone or waitForIdle).",
        costMs = durationMs,
        code = "fixed-sleep",
    )

    // True when the block holds a condition and otherwise only waits or checks.
    private fun hasUnwaitedCondition(commands: List<E2eCommand>): Boolean {
        // For example, a block of RunIf plus WaitFor gives true, a block that also holds any other
        // command gives false, and a block with no RunIf gives false.
        val hasCondition = commands.any { it is RunIfCommand }
        if (!hasCondition) return false
        return commands.all { it is RunIfCommand || isPollingCommand(it) }
    }

    // Commands that only wait for or check the screen.
    private val pollingCommandTypes = setOf<KClass<out E2eCommand>>(
        WaitForCommand::class,
        WaitUntilVisibleCommand::class,
        E2eWaitUntilNotVisibleCommand::class,
        WaitForAnimationToEndCommand::class,
        E2eWaitUntilIdleCommand::class,
        WaitForTextCommand::class,
        AssertVisibleCommand::class,
        AssertNotVisibleCommand::class,
    )

    /**
     * This is an exact class match, so subclasses of the listed types are not counted as polling.
     */
    private fun isPollingCommand(command: E2eCommand): Boolean = command::class in pollingCommandTypes

    private fun collectOptionalWaits(commands: List<E2eCommand>, warnings: MutableList<FlowLintWarning>) {
        val run = mutableListOf<E2eCommand>()
        for (command in commands) {
            // A command extends the run only if it is marked optional and is one of the three wait
            // kinds. Any other command flushes the run.
            if (command.source.optional && isOptionalWait(command)) {
                run.add(command)
            } else {
                flushWaitRun(run, warnings)
            }
        }
        // This flushes a run that reaches the end of the list.
        flushWaitRun(run, warnings)
    }

    private fun isOptionalWait(command: E2eCommand): Boolean = when (command) {
        is WaitUntilVisibleCommand, is AssertVisibleCommand, is WaitForTextCommand -> true
        else -> false
    }

    private fun flushWaitRun(run: MutableList<E2eCommand>, warnings: MutableList<FlowLintWarning>) {
        // A single optional wait is not reported. For example, two optional waits followed by a
        // tap give one warning on the first wait's line.
        if (run.size >= 2) {
            val described = run.joinToString { describeCommand(it) }
            warnings.add(
                FlowLintWarning(
                    line = run.first().source.line,
                    message = "${run.size} optional waits in a row ($described); each waits out its timeout when absent. If it always appears, make it a plain step; if only sometimes, make the app state predictable (clean state, test data, profiles). Only for UI the test can't control: if (visible(…)) with no timeout, after the old screen is gone and the app is idle.",
                    code = "optional-waits",
                )
            )
        }
        // The same list is reused across flushes, so it must be emptied even when no warning was
        // added.
        run.clear()
    }

}
