package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event recorded when a watcher is hit.
 */
@Serializable
@SerialName("watcher.hit")
data class WatcherHitEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val watcherId: String,
    val watcherName: String,
    val trigger: String,
    val seen: String? = null,
    val interruptedCommandId: String? = null,
    val interruptedSourceText: String? = null,
    val durationMs: Long? = null,
    val hit: Int,
    val maxRuns: Int,
    val capped: Boolean = false,
    val failure: Failure? = null,
) : E2eEvent()
