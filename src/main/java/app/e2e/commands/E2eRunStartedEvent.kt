/*
 * Event with the serial name run.started, reporting the schedule mode and the flow and session
 * counts.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("run.started")
data class E2eRunStartedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val scheduleMode: E2eScheduleMode,
    val flowCount: Int,
    val sessionCount: Int,
) : E2eEvent()
