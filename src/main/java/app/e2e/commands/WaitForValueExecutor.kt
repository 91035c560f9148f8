/*
 * Turns a parsed `waitForValue` step into an `E2eWaitForValueCommand` and then runs it as a
 * polling loop. Each pass checks for cancellation, reads the key through the session's result
 * reader, and reports one status event. It returns as soon as the value matches. Otherwise it
 * pauses until the next poll and fails once the earlier of the command timeout and the run
 * deadline has passed. Time is measured so that the paused time always counts, even if the session
 * clock does not move.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import kotlin.math.max
import kotlin.math.min

/**
 * Parses `waitForValue(...)` steps and runs the wait: re-read [ParamReader.read]
 * until the key's value satisfies the expectation, or give up when the
 * command's own timeout — capped by the run deadline — runs out.
 */
internal object WaitForValueExecutor {
    fun parseWaitForValue(step: E2eStep): E2eWaitForValueCommand {
        val params = step.params
        // The key comes from a named `key = "..."` or, failing that, from the
        // positional argument (`waitForValue(@orderStatus, ...)`).
        val key = (params["key"] ?: StepArgs.ifNotBlank(step.argument))
            ?.let(StepArgs::stripQuotes)?.trim()
            .orEmpty()
        require(key.isNotEmpty()) {
            "waitForValue needs a key, e.g. waitForValue(@orderStatus, equals = \"Packed\")"
        }
        val expectedValue = params["equals"]?.let(StepArgs::stripQuotes)
        val containsValue = params["contains"]?.let(StepArgs::stripQuotes)
        // A step that sets both `equals` and `contains` is rejected here, so the command never has
        // to pick between them.
        require(expectedValue == null || containsValue == null) {
            "waitForValue takes equals or contains, not both"
        }
        val timeoutMs = params["timeout"]?.let { parseMillis("timeout", it) }
        val intervalMs = params["interval"]?.let { parseMillis("interval", it) }
        return E2eWaitForValueCommand(
            commandId = step.name,
            source = step.location,
            key = key,
            equals = expectedValue,
            contains = containsValue,
            timeoutMs = timeoutMs ?: 60_000L,
            intervalMs = (intervalMs ?: 3_000L).coerceAtLeast(MIN_POLL_INTERVAL_MS)
        )
    }

    private fun parseMillis(name: String, value: String): Long {
        val parsed = value.toLongOrNull()
            ?: throw IllegalArgumentException("waitForValue $name must be a number of ms (got: '$value')")
        // Zero, negative and non-numeric values all end as `IllegalArgumentException`.
        require(parsed > 0) { "waitForValue $name must be positive (got: $parsed)" }
        return parsed
    }

    fun execute(command: E2eWaitForValueCommand, session: FlowSession): StepResult {
        // Without a result reader there is nothing to poll, so the step is reported as unsupported
        // rather than failed.
        val reader = session.resultReader ?: throw E2eUnsupportedCommandException(
            "waitForValue reads param Request keys, which this run has none of. " +
                "Define the key in Profiles › Params."
        )
        val clock = { currentTime(session) }
        val startedAt = clock()
        var pausedMs = 0L
        // Never earlier than the start plus the time already paused.
        val now = { max(clock(), startedAt + pausedMs) }
        val waitDeadline = startedAt + command.timeoutMs
        val runDeadline = session.deadline
        // The run deadline, when there is one, caps the command's own timeout.
        val deadline = runDeadline?.let { minOf(it, waitDeadline) }
            ?: waitDeadline
        val events = mutableListOf<E2eUserLogEvent>()
        val callback = session.onEvent

        while (true) {
            if (session.cancelCheck()) throw E2eFlowCancelledException()
            // Only `IllegalStateException` from the reader becomes an execution failure; any other
            // exception passes through unchanged.
            val read = try {
                reader.read(command.key)
            } catch (error: IllegalStateException) {
                throw E2eExecutionException(error.message ?: "waitForValue couldn't read the key")
            }
            val matched = command.matches(read.value)
            val event = newStatusEvent(
                command,
                session,
                "waitForValue ${formatValue(read.value)} (${read.description})" +
                    if (matched) "" else " · waiting until it ${command.describeExpectation()}"
            )
            // When a callback is set, events are delivered live and the returned result carries
            // none.
            if (callback != null) callback(event) else events.add(event)
            if (matched) return StepResult(events = events)

            val remainingMs = deadline - now()
            if (remainingMs <= 0) {
                // Distinguish "the run ran out of time" from "this wait gave up":
                // the first is a timeout, the second an execution failure.
                if (runDeadline != null && runDeadline < waitDeadline) {
                    // Only a run deadline strictly earlier than the wait deadline counts as a flow
                    // timeout; if the two are equal, the wait reports a failure.
                    throw E2eFlowTimeoutException("Flow timed out")
                }
                // The seconds shown use integer division, so a 1500 ms timeout reads as "1 s".
                throw E2eExecutionException(
                    "waitForValue: still ${formatValue(read.value)} after " +
                        "${command.timeoutMs / 1_000} s (${read.description}); expected it " +
                        "${command.describeExpectation()}."
                )
            }
            // The last pause is cut to the remaining time (1200 ms left with a 3000 ms interval
            // gives a 1200 ms pause), so the final read happens at the deadline.
            val pauseMs = min(command.intervalMs, remainingMs)
            pauseWithCancel(session, pauseMs)
            pausedMs += pauseMs
        }
    }

    /**
     * A missing value reads as "no value", and a present one is quoted, so an empty string shows
     * as "".
     */
    private fun formatValue(value: String?): String = value?.let { "\"$it\"" } ?: "no value"

    private fun newStatusEvent(
        command: E2eWaitForValueCommand,
        session: FlowSession,
        message: String
    ): E2eUserLogEvent = E2eUserLogEvent(
        runId = session.runId,
        timestampEpochMs = session.clock(),
        flowId = session.flow.id,
        commandId = command.commandId,
        message = message
    )

    /**
     * Uses system time when the session clock returns null.
     */
    private fun currentTime(session: FlowSession): Long = session.clock() ?: System.currentTimeMillis()

    private const val MIN_POLL_INTERVAL_MS: Long = 100L
}
