package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

fun create(step: E2eStep): E2eDateCommand {
    // With no format given, the result is a four-digit year, month and day.
    val format = step.params["format"] ?: "yyyy-MM-dd"
    // A pattern containing ${...} holds a runtime value, so only fully
    // literal formats are validated here; the rest is checked when formatting.
    if ("\${" !in format) DateFormatter.validate(format)
    // A missing target variable fails when the step is built, not when the flow runs.
    val into = step.params["into"]?.ifNotBlank()
        ?: throw IllegalArgumentException("date needs a variable to store its result in")
    return E2eDateCommand(step.name, step.location, format, into)
}

/**
 * Executes an [E2eDateCommand] and stores the result in [E2eDateCommand.into].
 *
 * Time zone: the device's reported UTC offset when available, else this
 * computer's default zone, noted in the log line.
 */
fun execute(command: E2eDateCommand, session: FlowSession): StepResult {
    val clock = session.context.deviceClock
    // Null when there is no device clock or its offset cannot be parsed; device time is used only
    // when both are present.
    val zone = clock?.let { parseOffset(it.utcOffset) }
    val now: ZonedDateTime = when {
        clock != null && zone != null ->
            Instant.ofEpochSecond(clock.epochSeconds).atZone(zone)
        else ->
            Instant.ofEpochMilli(session.clock() ?: System.currentTimeMillis()).atZone(ZoneId.systemDefault())
    }
    // No note when the device reports no clock at all.
    val zoneNote = if (clock != null && zone == null) {
        " (device offset '${clock.utcOffset}' unreadable, using this computer's time)"
    } else ""
    val value = try {
        DateFormatter.format(command.format, now)
    } catch (e: IllegalArgumentException) {
        // A runtime value in the format can still be invalid.
        throw E2eExecutionException(e.message.orEmpty())
    }
    // Overwrites any earlier value stored under the same name.
    session.variables[command.into] = value
    return StepResult(
        userLogEvents = listOf(
            E2eUserLogEvent(
                flowId = session.flowId, timestampEpochMs = session.clock(),
                deviceId = session.device.id, commandId = command.commandId,
                text = "date ${command.format} = $value$zoneNote",
            ),
        ),
    )
}

/**
 * ZoneOffset.of accepts forms such as "Z", "+05:30" or "-08"; anything else gives null.
 */
private fun parseOffset(s: String): ZoneId? = try {
    ZoneOffset.of(s.trim())
} catch (_: DateTimeException) {
    null
}
