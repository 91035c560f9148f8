package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aggregate timing for one flow. */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eFlowTiming")
data class E2eFlowTiming(
    val wallMs: Long? = null,
    val preFlowMs: Long = 0,
    val stepsMs: Long = 0,
    val hooksMs: Long = 0,
    val steps: Int = 0,
    val split: E2eTimeSplit = E2eTimeSplit(),
    val appLifecycleMs: Long = 0,
    val phases: Map<String, Long> = emptyMap(),
    val counts: Map<String, Int> = emptyMap(),
    val retries: Int = 0,
    val retryReasons: List<String> = emptyList(),
    val slowestSteps: List<E2eStepCost> = emptyList(),
)
