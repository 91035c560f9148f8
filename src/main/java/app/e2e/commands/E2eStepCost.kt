package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Time spent on one step, with its most expensive phases.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eStepCost")
public data class E2eStepCost(
    val commandId: String,
    val sourceText: String? = null,
    val durationMs: Long,
    val topPhases: Map<String, Long> = emptyMap(),
)
