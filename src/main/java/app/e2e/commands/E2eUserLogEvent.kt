/*
 * Serializable event carrying a log message for one command of a flow within a run, tagged
 * "user.log".
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * timestampEpochMs defaults to null, so input that omits it still decodes.
 */
@Serializable
@SerialName("user.log")
data class E2eUserLogEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val message: String,
) : E2eEvent()
