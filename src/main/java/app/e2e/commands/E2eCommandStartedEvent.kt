/*
 * Serializable event marking that a command in a run's flow started; timestamp and source line
 * default to null when absent.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("command.started")
public data class E2eCommandStartedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val commandType: String,
    val sourceLine: Int? = null,
) : E2eEvent()
