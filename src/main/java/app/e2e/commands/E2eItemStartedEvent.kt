package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The event recorded when an item starts.
 */
@Serializable
@SerialName("item.started")
data class E2eItemStartedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val itemId: String,
    val itemName: String,
    val attempt: Int,
    val maxAttempts: Int,
    val sessionId: String? = null,
    val deviceSerial: String? = null,
) : E2eEvent()
