/*
 * Runs assertThat and setVariable commands against a flow session. assertThat evaluates a
 * comparison over the session variables with an optional decimal tolerance and throws
 * E2eExecutionException when it fails. setVariable evaluates each value in turn and writes its
 * display text into the session variables. Both return a StepResult holding one user-log event,
 * stamped with the session's run id, clock and flow id.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eExecutionException

// Leaf handlers for assertThat and setVariable commands.

object ExpressionCommandRunner {
/**
 * Parsed once, as the lower bound for tolerances; the !! relies on the text 0 always parsing.
 */
private val zero = FixedDecimal.parse("0")!!

/**
 * Normalises the optional assertThat tolerance to a canonical decimal
 * string, or null when absent. Rejects negative or non-numeric values.
 */
fun parseTolerance(raw: String?): String? {
    // A missing tolerance returns null and never throws.
    raw ?: return null
    // Quotes are stripped before parsing; if stripping yields null, no tolerance applies.
    val trimmed = StepArgs.stripQuotes(raw)?.trim() ?: return null
    // For example, text 0.5 parses and comes back as 0.5, while -1 or abc throws
    // IllegalArgumentException.
    val value = FixedDecimal.parse(trimmed)
    // Zero is accepted; only unparseable text or values below zero are rejected.
    if (value == null || value < zero) {
        throw IllegalArgumentException(
            "assertThat tolerance must be a number of 0 or more, not '$trimmed'"
        )
    }
    // Returned in plain form, which runAssertThat parses back into a FixedDecimal.
    return value.toPlainString()
}

/**
 * Nothing is written to the session variables here; the result is either a thrown failure or a
 * single log event.
 */
fun runAssertThat(command: AssertThatCommand, session: FlowSession): StepResult {
    // A tolerance that fails to parse becomes null, so the comparison runs without one.
    val tolerance = command.tolerance
        ?.let { FixedDecimal.parse(it) }
    val outcome = ExpressionEvaluator.evaluateCondition(
        cond = command.comparison,
        variables = session.variables,
        epsilon = tolerance,
    )
    // Appended to both the failure message and the success log.
    val toleranceNote = command.tolerance?.let { ", tolerance $it" }.orEmpty()
    // A failed assertion throws instead of returning, so the caller gets no StepResult and no log
    // event for it.
    if (!outcome.holds) {
        throw E2eExecutionException(
            "assertThat failed: ${ExpressionRules.describeCondition(command.comparison)} " +
                "was ${outcome.shown}$toleranceNote" +
                (outcome.detail?.let { "; $it" }.orEmpty())
        )
    }
    return StepResult(
        events = listOf(
            newLogEvent(
                session,
                command,
                "assertThat ${ExpressionRules.describeCondition(command.comparison)}: " +
                    "${outcome.shown}$toleranceNote"
            )
        )
    )
}

/**
 * Each entry becomes text such as a = 1, and the log joins them, such as setVariable a = 1, b = 2.
 */
fun runSetVariable(command: E2eSetVariableCommand, session: FlowSession): StepResult {
    val written = command.values.map { (name, value) ->
        val resolved = ExpressionEvaluator.evaluate(value, session.variables).displayText()
        // Written before the next entry is evaluated, so later values can refer to names set
        // earlier in the same command.
        session.variables[name] = resolved
        "$name = $resolved"
    }
    return StepResult(
        events = listOf(
            newLogEvent(session, command, "setVariable ${written.joinToString(", ")}")
        )
    )
}

/**
 * The session clock may give null, which timestampEpochMs accepts.
 */
private fun newLogEvent(
    session: FlowSession,
    command: E2eCommand,
    message: String,
) = E2eUserLogEvent(
    runId = session.runId,
    timestampEpochMs = session.clock(),
    flowId = session.flow.id,
    commandId = command.commandId,
    message = message,
)
}
