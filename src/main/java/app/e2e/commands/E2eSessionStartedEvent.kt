/*
 * Serializable event that carries a run's session details, tagged "session.started" for
 * polymorphic decoding.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("session.started")
data class E2eSessionStartedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val session: E2eRunSession,
) : E2eEvent()
