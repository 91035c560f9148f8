/*
 * Records a finished flow's run, id and final status, with optional duration, timing, session and
 * device details.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The name flow.completed tags this subtype when it is serialized as an E2eEvent.
 */
@Serializable
@SerialName("flow.completed")
data class E2eFlowCompletedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val status: E2eFlowStatus,
    val durationMs: Long? = null,
    val timing: E2eFlowTiming? = null,
    val sessionId: String? = null,
    val deviceSerial: String? = null,
) : E2eEvent()
