package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

/**
 * Builds the failure report for a step that timed out with a reason, reading the step's output and error from the
 * session context. Returns null when the timeout carries no reason.
 */
fun buildFlowReport(
    session: FlowSession,
    timeout: E2eFlowTimeoutException,
    stepName: String,
    command: E2eCommand,
    startedAtMillis: Long?,
): FlowStepReport? {
    // Without a reason no report is built, though the session state is still read first.
    val reason = timeout.reason ?: run {
        session.currentState()
        return null
    }
    val key = composeKey(stepName, command.id)
    // A failing read leaves output or error null instead of aborting the report.
    val output = runCatching { session.context.readOutput(key) }.getOrNull()
    val error = runCatching { session.context.readError(key) }.getOrNull()
    val state = session.currentState()
    // Duration is end minus start, e.g. start 1000 and clock 1500 give 500; null if either is
    // missing.
    return FlowStepReport(
        status = reason,
        output = output,
        error = error,
        durationMillis = elapsedMillis(startedAtMillis, session.clock()),
        state = state,
        step = mapCommandText(command, transform = session.transform),
    )
}

/**
 * Calculates report duration from nullable start/end timestamps; null when either is missing.
 */
fun elapsedMillis(startedAtMillis: Long?, finishedAtMillis: Long?): Long? =
    if (startedAtMillis != null && finishedAtMillis != null) finishedAtMillis - startedAtMillis else null

/**
 * Joins stepName and commandId into the key used for output/error reads.
 */
fun composeKey(stepName: String, commandId: String): String =
    "${stepName}__$commandId"
