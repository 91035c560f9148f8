/*
 * Serializable event reporting how one item ended within a run: its status, attempts used against
 * the maximum, and optionally the session and device involved.
 */
package app.e2e.commands

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * The serial name "item.outcome" identifies this subtype when E2eEvent values are serialized
 * polymorphically.
 */
@Serializable
@SerialName("item.outcome")
data class E2eItemOutcomeEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val itemId: String,
    val itemName: String,
    val status: E2eFlowStatus,
    val attempts: Int,
    val maxAttempts: Int,
    val sessionId: String? = null,
    val deviceSerial: String? = null
) : E2eEvent()
