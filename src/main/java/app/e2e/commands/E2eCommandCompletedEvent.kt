/*
 * Describes one completed command within a flow run as a serializable event, with timing,
 * artifacts, per-phase durations, counts, retries and wait misses.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic serialization tags this subtype command.completed, and any optional key missing from
 * the input decodes to its default.
 */
@Serializable
@SerialName("command.completed")
data class CommandCompletedEvent(
  override val runId: String,
  override val timestampEpochMs: Long? = null,
  val flowId: String,
  val commandId: String,
  val durationMs: Long? = null,
  val artifacts: List<String> = emptyList(),
  val phases: Map<String, Long> = emptyMap(),
  val counts: Map<String, Int> = emptyMap(),
  val retryReasons: List<String> = emptyList(),
  val attempt: Int = 1,
  val sourceText: String? = null,
  val endsLine: Boolean = true,
  val optionalFailure: Failure? = null,
  val waitMisses: List<String> = emptyList(),
) : E2eEvent()
