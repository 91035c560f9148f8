/*
 * Runs a flow's watchers: small command lists that fire when a watched element shows up while
 * another command is waiting. The constructor drops watchers for another platform, and
 * `setCommand` must be called before `matches` can return true, since it sets the current command
 * and rebuilds `ready`. `modifiers` hands out the ready triggers. When a trigger is seen,
 * `matches` checks the run cap in `watcherState.tracker`, then runs the watcher's commands under
 * the `running` guard. It records `watcherMs` timing and a hit count, and emits a
 * `WatcherHitEvent` through `session.onEvent`.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowSkippedException

/**
 * Watcher state tied to one flow execution.
 */
class CommandWatcher(private val watcherState: WatcherState, private val session: FlowSession) : ModifierSet {

    /**
     * Watchers for another platform are dropped. The index is kept so matches can reach back into
     * watcherState.items.
     */
    private val triggers =
        watcherState.items.mapIndexedNotNull { index, watcher ->
            if (watcher.platform != null && watcher.platform != session.platform) return@mapIndexedNotNull null
            // Each entry pairs the trigger with its description key. `update` compares that key
            // against `excludedByCommand`.
            WatchTrigger(index, VariableSubstitutor.substituteLocator(watcher.trigger, emptyMap())) to
                SelectorExtractor.describe(watcher.trigger)
        }

    private var currentCommand: E2eCommand? = null
    private var excludedByCommand: Set<String> = emptySet()
    private var ready: List<WatchTrigger> = emptyList()
    private var running = false

    /**
     * Prepares trigger matching for the next command.
     */
    fun setCommand(command: E2eCommand) {
        currentCommand = command
        // These are descriptions of the command's own selectors. A watcher whose trigger describes
        // the same element as the command is not offered while that command runs.
        excludedByCommand = SelectorExtractor.allSelectors(listOf(command))
            .mapTo(HashSet()) { SelectorExtractor.describe(it) }
        update()
    }

    /**
     * Clears watcher loop state and command-specific exclusions.
     */
    fun reset() {
        currentCommand = null
        excludedByCommand = emptySet()
        ready = emptyList()
    }

    /**
     * No triggers are offered while a watcher is running, so watcher commands cannot set off
     * nested watchers.
     */
    override fun modifiers(): List<WatchTrigger> = if (running) emptyList() else ready

    override fun matches(trigger: WatchTrigger, seenText: String): Boolean {
        val command = currentCommand ?: return false
        if (running) return false

        val watcher = watcherState.items.getOrNull(trigger.watcherIndex) ?: return false
        val counter = watcherState.tracker
        val runs = counter.count(watcher.id)

        // At the cap the watcher is not run. A capped event goes out only when `counter.add`
        // returns true, and `update` then drops the watchers the tracker contains from `ready`.
        if (watcher.reachesLimit(runs)) {
            if (counter.add(watcher.id)) {
                notifyListener(buildHitEvent(watcher, command, seenText, counter.count(watcher.id), null, skipped = true))
            }
            update()
            return false
        }

        // `running` is cleared and `watcherMs` recorded in `finally`, so matching resumes even if
        // `runWatcher` throws. `CommandSupport` subtracts this `watcherMs` time from wasted-wait
        // figures.
        val start = session.timings.mark()
        running = true
        val failure =
            try {
                runWatcher(watcher)
            } finally {
                running = false
                session.timings.recordElapsed("watcherMs", start)
            }

        session.timings.addCount("watcherHits")
        notifyListener(
            buildHitEvent(
                watcher = watcher,
                command = command,
                seenText = seenText,
                count = counter.increment(watcher.id),
                failure = failure,
                durationMs = start.elapsedNanos() / 1_000_000L,
            ),
        )
        // The result is true even when the watcher failed; the failure travels only in the event.
        return true
    }

    private fun runWatcher(watcher: Watcher): Failure? {
        // Variables are restored afterwards, so a watcher cannot change the flow's state.
        val saved = session.variables.toMap()
        return try {
            // A skipped-flow exception counts as a clean finish. Other errors go to
            // `rethrowIfCancelled` first, and only then are turned into a `Failure`.
            watcher.commands.forEach { consumeResult(session, runCommand(it, session)) }
            null
        } catch (e: E2eFlowSkippedException) {
            null
        } catch (e: Throwable) {
            rethrowIfCancelled(e)
            e.errorInfoOf()
        } finally {
            // `clear` plus `putAll` also removes variables the watcher added, not just the ones it
            // changed.
            session.variables.clear()
            session.variables.putAll(saved)
        }
    }

    private fun update() {
        // With no current command, `ready` keeps its value; `reset` is what empties it.
        if (currentCommand == null) return
        ready =
            triggers
                .filter { (trigger, key) ->
                    key !in excludedByCommand && watcherState.tracker.contains(watcherState.items[trigger.watcherIndex].id).not()
                }.map { it.first }
    }

    private fun buildHitEvent(
        watcher: Watcher,
        command: E2eCommand,
        seenText: String,
        count: Int,
        failure: Failure?,
        durationMs: Long? = null,
        skipped: Boolean = false,
    ): WatcherHitEvent =
        WatcherHitEvent(
            runId = session.runId,
            timestampEpochMs = session.clock(),
            flowId = session.flow.id,
            watcherId = watcher.id,
            watcherName = watcher.name,
            trigger = watcher.trigger.mapLocatorText(),
            seen = seenText,
            interruptedCommandId = command.commandId,
            interruptedSourceText = command.mapCommandText(session.valueResolver),
            durationMs = durationMs,
            hit = count,
            maxRuns = watcher.maxRuns,
            capped = skipped,
            failure = failure,
        )

    private fun notifyListener(record: E2eEvent) {
        session.onEvent?.invoke(record)
    }
}
