/*
 * Carries one end-to-end run request as a serializable value; only runId and flows are required,
 * and every other field takes its default when missing from decoded input.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eFlowInput
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name, not the Kotlin class or package, identifies this type in polymorphic
 * encoding.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2ePlanRequest")
data class PlanRequest(
    val runId: String,
    val flows: List<E2eFlowInput>,
    val scheduleMode: E2eScheduleMode = E2eScheduleMode.SINGLE,
    val targetPlatforms: List<TargetPlatform> = listOf(TargetPlatform.ANDROID),
    val requestedDevices: List<E2eDeviceMetadata> = emptyList(),
    val artifactRoot: String? = null,
    val globalEnv: Map<String, String> = emptyMap(),
    val serverUrl: String = "http://localhost:27080",
    val filterTag: String? = null,
    val defaultAppId: String? = null
)
