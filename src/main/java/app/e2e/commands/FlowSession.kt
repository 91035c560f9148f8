package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

class FlowSession(
    val device: E2eFlow,
    val context: E2eDriver,
    val flowId: String,
    val variables: MutableMap<String, String>,
    val clock: () -> Long?,
    val commandMapper: (E2eCommand) -> StepResult,
    val logger: TargetPlatform,
    val readyCheck: () -> Boolean,
    val options: ResultReader?,
    val onMessages: (Collection<String>) -> Unit,
    val transform: (String) -> String,
    val reporter: FilePathResolver,
) {
    val stateTracker: TimingStats = TimingStats()
    var callback: ((E2eEvent) -> Unit)? = null
    var lastResult: CommandListener? = null
    var deadline: Long? = null
    var paused: Boolean = false
    var pendingSelector: CommandWatcher? = null

    /**
     * Clears the driver's tracker, when it has one, along with this session's own tracker.
     */
    fun reset() {
        context.timings?.reset()
        stateTracker.reset()
    }

    /**
     * Both trackers are snapshotted and cleared. Each call therefore returns only the timing since
     * the previous call or reset. Without a driver tracker, the base timing is EMPTY.
     */
    fun currentState(): E2eStepTiming {
        val base = context.timings?.snapshotAndReset() ?: E2eStepTiming.EMPTY
        return base.merge(stateTracker.snapshotAndReset())
    }
}
