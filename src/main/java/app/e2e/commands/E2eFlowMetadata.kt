/*
 * Holds serializable metadata for one end-to-end flow, with defaults so that absent fields decode
 * as null or empty, and resolves which app id applies to a target platform.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name, not the Kotlin class name, goes into serialized output, so renaming or
 * moving the class keeps existing data readable.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eFlowMetadata")
data class E2eFlowMetadata(
    val id: String,
    val name: String,
    val sourcePath: String? = null,
    private val appId: String? = null,
    private val androidAppId: String? = null,
    private val iosAppId: String? = null,
    val tags: List<String> = emptyList(),
    val externalKey: String? = null,
    private val owner: String? = null,
    private val severity: String? = null,
    private val requirement: String? = null,
    val targetPlatforms: List<TargetPlatform> = emptyList(),
    private val commandTypes: List<String> = emptyList(),
    val timeoutMs: Long? = null,
    val env: Map<String, String> = emptyMap(),
) {
    // Prefers the platform-specific id, then the shared one, then the other platform's.
    fun resolveAppId(platform: TargetPlatform): String? {
        // Because this when has no else branch, a new TargetPlatform value will not compile here
        // until it gets a branch.
        return when (platform) {
            // For example, androidAppId null, appId "a" and iosAppId "i" give "a", and all three
            // null give null.
            TargetPlatform.ANDROID -> androidAppId ?: appId ?: iosAppId
            TargetPlatform.IOS -> iosAppId ?: appId ?: androidAppId
        }
    }
}
