/*
 * Ends one flow run and reports its outcome through onEvent. timeout compares elapsed time with
 * the flow's limit. When the limit is exceeded, or the call is forced, it emits a FlowTimeout
 * command failure carrying the optional step report, calls onTimeout, and finishes as FAILED.
 * cancel finishes as CANCELLED. finish folds the collected events into a timing summary, emits a
 * flow-completed event, and returns the status with a copy of the events.
 */
package app.e2e.commands

class FlowRunner(
    private val runId: String,
    private val flow: E2eFlow,
    private val session: E2eRunSession,
    private val clock: () -> Long?,
    private val startedMs: Long?,
    private val baseTiming: E2eStepTiming,
    private val hookCommandIds: Set<String>,
    private val events: List<E2eEvent>,
    private val onEvent: (E2eEvent) -> Unit,
    private val onTimeout: () -> Unit,
) {
    /**
     * Returns null when the flow has no limit, or, when not forced, when the start time is unknown
     * or elapsed time is not over the limit. A null clock reading counts as 0. With a limit of
     * 5000 and a start of 1000, a clock of 6000 returns null and 6001 times out.
     */
    fun timeout(commandId: String, force: Boolean = false, report: FlowStepReport? = null): FlowExecutionResult? {
        val limit = flow.timeoutMs ?: return null
        if (!force) {
            val startedAt = startedMs ?: return null
            if ((clock() ?: 0L) - startedAt <= limit) return null
        }
        val timing = report?.timing ?: E2eStepTiming.EMPTY
        onEvent(
            E2eCommandFailedEvent(
                runId,
                clock(),
                flow.id,
                commandId,
                "FlowTimeout",
                "Flow timed out after ${limit}ms${report?.let { ": ${it.detail}" }.orEmpty()}",
                screenshotPath = report?.screenshotPath,
                hierarchyPath = report?.hierarchyPath,
                durationMs = report?.durationMs,
                phases = timing.phases,
                counts = timing.counts,
                retryReasons = timing.retryReasons,
                sourceText = report?.sourceText,
                waitMisses = timing.waitMisses,
            ),
        )
        // The failure event comes first, then onTimeout, then finish emits the completed event.
        onTimeout()
        return finish(E2eFlowStatus.FAILED)
    }

    fun finish(status: E2eFlowStatus): FlowExecutionResult {
        val now = clock()
        // Elapsed time is measured from startedMs, the same start value that timeout() compares
        // against.
        val elapsed = FlowReportBuilder.elapsedMillis(startedMs, now)
        val timing = MetricsAggregator.summarize(events, elapsed, baseTiming, hookCommandIds)
        onEvent(
            E2eFlowCompletedEvent(
                runId,
                now,
                flowId = flow.id,
                status = status,
                durationMs = elapsed,
                timing = timing,
                sessionId = session.sessionId,
                deviceSerial = session.device?.serial,
            ),
        )
        // toList returns a new list, so later additions to events do not change this result.
        return FlowExecutionResult(status, events.toList())
    }

    fun cancel(): FlowExecutionResult = finish(E2eFlowStatus.CANCELLED)
}
