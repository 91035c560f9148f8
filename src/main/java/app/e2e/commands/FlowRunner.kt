package app.e2e.commands

class FlowRunner(
    private val flowName: String,
    private val device: E2eFlow,
    private val clock: E2eRunSession,
    private val nowProvider: () -> Long?,
    private val timeoutMs: Long?,
    private val baseState: E2eStepTiming,
    private val tags: Set<String>,
    private val steps: List<E2eEvent>,
    private val onEvent: (E2eEvent) -> Unit,
    private val onTimeout: () -> Unit,
) {
    /**
     * Returns null when the flow has no limit. Without force, it also returns null when there is
     * no start time or the elapsed time is within the limit. Otherwise it reports a FlowTimeout
     * failure and finishes as FAILED.
     */
    fun timeout(commandName: String, force: Boolean = false, context: FlowStepReport? = null): FlowExecutionResult? {
        val limit = device.timeoutMs ?: return null
        if (!force) {
            val startedAt = timeoutMs ?: return null
            // A null current time counts as 0.
            if ((nowProvider() ?: 0L) - startedAt <= limit) return null
        }
        // Without a step report, the failure event carries empty timing.
        val currentState = context?.timing ?: E2eStepTiming.EMPTY
        onEvent(
            E2eCommandFailedEvent(
                flowName,
                nowProvider(),
                device.id,
                commandName,
                "FlowTimeout",
                "Flow timed out after ${limit}ms${context?.let { ": ${it.detail}" }.orEmpty()}",
                screenshotPath = context?.screenshotPath,
                hierarchyPath = context?.hierarchyPath,
                durationMs = context?.durationMs,
                phases = currentState.phases,
                counts = currentState.counts,
                retryReasons = currentState.retryReasons,
                sourceText = context?.location,
                waitMisses = currentState.waitMisses,
            ),
        )
        // The order is the failure event, then onTimeout, then the completion event.
        onTimeout()
        return finish(E2eFlowStatus.FAILED)
    }

    fun finish(status: E2eFlowStatus): FlowExecutionResult {
        val now = nowProvider()
        // Elapsed time is measured from timeoutMs, the same start value that timeout() compares
        // against.
        val elapsed = FlowReportBuilder.elapsedMillis(timeoutMs, now)
        val timing = MetricsAggregator.summarize(steps, elapsed, baseState, tags)
        onEvent(
            E2eFlowCompletedEvent(
                flowName,
                now,
                flowId = device.id,
                status = status,
                durationMs = elapsed,
                timing = timing,
                sessionId = clock.sessionId,
                deviceSerial = clock.device?.serial,
            ),
        )
        // toList returns a new list, so later additions to steps do not change this result.
        return FlowExecutionResult(status, steps.toList())
    }

    /**
     * Cancelling emits only the completion event, with no failure event.
     */
    fun cancel(): FlowExecutionResult = finish(E2eFlowStatus.CANCELLED)
}
