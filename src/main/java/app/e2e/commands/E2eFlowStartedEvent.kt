/*
 * Serializable E2eEvent subtype, tagged "flow.started", carrying the run id and flow; timestamp,
 * session and device default to null.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("flow.started")
data class E2eFlowStartedEvent(
  override val runId: String,
  override val timestampEpochMs: Long? = null,
  val flow: E2eFlow,
  val sessionId: String? = null,
  val deviceSerial: String? = null,
) : E2eEvent()
