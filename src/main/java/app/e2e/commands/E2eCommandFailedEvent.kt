/*
 * Records a failed end-to-end command as a serializable event, carrying run, flow and command
 * identifiers, the error, optional artifact paths and timing, and retry and wait details.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the name command.failed. A field with a default may be missing from the input,
 * and it then takes that default: attempt becomes 1, and the maps and lists become empty.
 */
@Serializable
@SerialName("command.failed")
data class E2eCommandFailedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val errorType: String,
    val message: String,
    val screenshotPath: String? = null,
    private val hierarchyPath: String? = null,
    val durationMs: Long? = null,
    val phases: Map<String, Long> = emptyMap(),
    val counts: Map<String, Int> = emptyMap(),
    val retryReasons: List<String> = emptyList(),
    private val attempt: Int = 1,
    val sourceText: String? = null,
    val waitMisses: List<String> = emptyList(),
) : E2eEvent()
