package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

internal object DateCommandExecutor {

fun parseDateValue(step: E2eStep): DateCommand {
    // With no format given, the result is a four-digit year, month and day.
    val format = step.params["format"] ?: "yyyy-MM-dd"
    // A pattern containing ${...} holds a runtime value, so only fully
    // literal formats are validated here; the rest is checked when formatting.
    if ("\${" !in format) DateFormatter.validate(format)
    // A missing target variable fails when the step is built, not when the flow runs.
    val into = step.params["into"]?.ifNotBlank()
        ?: throw IllegalArgumentException("date needs a variable to store its result in")
    return DateCommand(step.name, step.location, format, into)
}

/**
 * Executes a [DateCommand] and stores the result in [DateCommand.into].
 *
 * Time zone: the device's reported UTC offset when available, else this
 * computer's default zone, noted in the log line.
 */
fun execute(command: DateCommand, session: FlowSession): StepResult {
    val clock = session.driver.getStorage()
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
        events = listOf(
            E2eUserLogEvent(
                runId = session.runId, timestampEpochMs = session.clock(),
                flowId = session.flow.id, commandId = command.commandId,
                message = "date ${command.format} = $value$zoneNote",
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
}
