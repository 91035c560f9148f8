/*
 * Holds the state shared by the commands of one flow run: the driver, variables, clock, and the
 * dispatch and resolver callbacks. It also holds mutable hooks (event callback, listener,
 * deadline, recording flag, watcher) that are set after construction. stepTiming merges the
 * driver's timing snapshot, or EMPTY when the driver has none, with the session's own, resetting
 * both.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

class FlowSession(
    val flow: E2eFlow,
    val driver: E2eDriver,
    val runId: String,
    val variables: MutableMap<String, String>,
    val clock: () -> Long?,
    val dispatch: (E2eCommand) -> StepResult,
    val platform: TargetPlatform,
    val cancelCheck: () -> Boolean,
    val resultReader: ResultReader?,
    val eventSink: (Collection<String>) -> Unit,
    val valueResolver: (String) -> String,
    val fileResolver: FilePathResolver,
) {
    val timings: TimingStats = TimingStats()
    var onEvent: ((E2eEvent) -> Unit)? = null
    var listener: CommandListener? = null
    var deadline: Long? = null
    var recording: Boolean = false
    var watcher: CommandWatcher? = null

    fun reset() {
        driver.timings?.reset()
        timings.reset()
    }

    fun stepTiming(): E2eStepTiming {
        val base = driver.timings?.snapshotAndReset() ?: E2eStepTiming.EMPTY
        return base.merge(timings.snapshotAndReset())
    }
}
