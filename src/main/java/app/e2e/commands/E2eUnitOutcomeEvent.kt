/*
 * Serializable event carrying one flow's outcome: status, attempts against the maximum, an
 * optional reason, and optional session and device identifiers.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "unit.outcome" serial name replaces the class name as this subtype's identifier in
 * polymorphic serialization, so renaming the class keeps encoded events compatible.
 */
@Serializable
@SerialName("unit.outcome")
  data class E2eUnitOutcomeEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val flowName: String,
    val scenarioName: String? = null,
    val status: E2eFlowStatus,
    val attempts: Int,
    val maxAttempts: Int,
    val reason: String? = null,
    val continued: Boolean = false,
    val sessionId: String? = null,
    val deviceSerial: String? = null,
  ) : E2eEvent()
