/*
 * Turns an appAction step into an AppActionCommand, then runs it and folds its results into the
 * flow. Parsing takes the action name from the `name` param or the step's argument, accepts an
 * optional positive timeout in milliseconds, and passes every other non-blank param through as a
 * quote-stripped argument. Execution calls the session driver, forwards the meaningful returned
 * values to the event sink, and merges every returned value into the session variables. It returns
 * log events, adding a warning when an existing variable was overwritten.
 */
package app.e2e.commands

// Validation and post-execution data ingestion for appAction.

private val reservedKeys = setOf("name", "timeout", "optional", "retryOnFail")

fun parseAppAction(step: E2eStep): AppActionCommand {
    // The action name falls back to the step's argument.
    val rawName = step.params["name"] ?: step.argument
    val name = StepArgs.stripQuotes(rawName)

    // A blank name is rejected before the timeout or arguments are looked at.
    require(name.isNotBlank()) { "appAction command requires an action name" }

    val rawTimeout = step.params["timeout"]?.let { StepArgs.stripQuotes(it) }
    // For example, "5000" becomes 5000, "5s" throws as not a number, and "0" fails the positivity
    // check.
    val timeoutMs = rawTimeout?.let { value ->
        val parsed = value.toLongOrNull()
            ?: throw IllegalArgumentException("appAction timeout must be a number of ms (got: '$value')")
        require(parsed > 0) { "appAction timeout must be positive (got: $parsed)" }
        parsed
    }

    // Reserved keys are controls for the command, not inputs to the action, so e.g. `retryOnFail`
    // never reaches the driver.
    val args = step.params
        .filter { it.key !in reservedKeys && it.key.isNotBlank() }
        .mapValues { StepArgs.stripQuotes(it.value) }

    return AppActionCommand(
        commandId = step.name,
        source = step.location,
        name = name,
        args = args,
        timeoutMs = timeoutMs ?: 60_000
    )
}

fun executeAppAction(cmd: AppActionCommand, session: FlowSession): StepResult {
    val results = session.driver.runAppAction(
        name = cmd.name,
        arguments = cmd.args,
        timeoutMillis = cmd.timeoutMs
    )

    // No returned map = absence of response = nothing to merge.
    if (results.isEmpty()) return DefaultResult.defaults

    // Only meaningful values are forwarded, and eventSink isn't called when none remain.
    results.values.filter { ValueRules.isMeaningful(it) }
        .takeIf { it.isNotEmpty() }
        ?.let { session.eventSink(it) }

    // This must run before putAll: afterwards every returned key would already be present and
    // would look replaced.
    val replaced = results.keys.filter { it in session.variables }
    // All returned values are stored, including those left out of the eventSink call above.
    session.variables.putAll(results)

    val logs = mutableListOf<E2eUserLogEvent>(
        newLogEntry(cmd, session, "appAction ${cmd.name} set ${results.keys.joinToString()}")
    )
    // The warning is a second log event, so the first event always lists every key that was set.
    if (replaced.isNotEmpty()) {
        logs += newLogEntry(
            cmd, session,
            "Warning: appAction ${cmd.name} replaced the value of ${replaced.joinToString()}"
        )
    }
    return StepResult(events = logs)
}

private fun newLogEntry(cmd: AppActionCommand, session: FlowSession, message: String) =
    E2eUserLogEvent(
        runId = session.runId,
        timestampEpochMs = session.clock(),
        flowId = session.flow.id,
        commandId = cmd.commandId,
        message = message
    )
