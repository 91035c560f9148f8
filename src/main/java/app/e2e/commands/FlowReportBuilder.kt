package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

object FlowReportBuilder {

/**
 * Builds the failure report for a step that timed out with a reason, reading the step's diagnostics from the
 * session context. Returns null when the timeout carries no reason.
 */
fun buildFlowReport(
    session: FlowSession,
    timeout: E2eFlowTimeoutException,
    flowId: String,
    command: E2eCommand,
    startedAtMillis: Long?,
): FlowStepReport? {
    // Without a reason no report is built, though the session state is still read first.
    val reason = timeout.reason ?: run {
        session.stepTiming()
        return null
    }
    val key = composeKey(flowId, command.commandId)
    // A failing read leaves a path null instead of aborting the report.
    val screenshotPath = runCatching { session.driver.logOutput(key) }.getOrNull()
    val hierarchyPath = runCatching { session.driver.readLog(key) }.getOrNull()
    val state = session.stepTiming()
    // Duration is end minus start, e.g. start 1000 and clock 1500 give 500; null if either is
    // missing.
    return FlowStepReport(
        detail = reason,
        screenshotPath = screenshotPath,
        hierarchyPath = hierarchyPath,
        durationMs = elapsedMillis(startedAtMillis, session.clock()),
        timing = state,
        sourceText = command.mapCommandText(session.valueResolver),
    )
}

/**
 * Calculates report duration from nullable start/end timestamps; null when either is missing.
 */
fun elapsedMillis(startedAtMillis: Long?, finishedAtMillis: Long?): Long? =
    if (startedAtMillis != null && finishedAtMillis != null) finishedAtMillis - startedAtMillis else null

/**
 * Joins flowId and commandId into the key used for screenshot/hierarchy reads.
 */
fun composeKey(flowId: String, commandId: String): String =
    "${flowId}__$commandId"
}
