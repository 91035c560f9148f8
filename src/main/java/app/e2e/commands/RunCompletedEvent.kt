/*
 * Serializable end-of-run event, tagged "run.completed", carrying passed, failed and skipped
 * counts plus an exit code.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input may omit timestampEpochMs, which then decodes as null.
 */
@Serializable
@SerialName("run.completed")
data class RunCompletedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val passed: Int,
    val failed: Int,
    val skipped: Int,
    val exitCode: Int,
) : E2eEvent()
