package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fully realized run plan.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eRunPlan")
data class E2eRunPlan(
    val runId: String,
    val scheduleMode: E2eScheduleMode,
    val artifactRoot: String? = null,
    val globalEnv: Map<String, String> = emptyMap(),
    val flows: List<E2eFlow>,
    val sessions: List<E2eRunSession> = emptyList(),
)
