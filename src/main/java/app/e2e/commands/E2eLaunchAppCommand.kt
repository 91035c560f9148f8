/*
 * Models a serializable launchApp step of an end-to-end test, holding app ids and launch options
 * such as state clearing, permissions, arguments, flags and environment, plus a helper that picks
 * the app id for a target platform.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("launchApp")
data class LaunchAppCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val appId: String? = null,
    val androidAppId: String? = null,
    val iosAppId: String? = null,
    val clearState: Boolean = false,
    val keepFiles: List<String> = emptyList(),
    val permissions: Map<String, E2ePermissionAction> = emptyMap(),
    val arguments: Map<String, String> = emptyMap(),
    val stopApp: Boolean = true,
    val flags: List<String> = emptyList(),
    val environment: Map<String, String> = emptyMap()
) : E2eCommand() {
    override val commandType = "launchApp"

    fun getAppIdForPlatform(platform: TargetPlatform): String? =
        when (platform) {
            // Falls back from the platform's own id to appId, then to the other platform's id, so
            // with only iosAppId set Android gets that id; the result is null only when all three
            // are null.
            TargetPlatform.ANDROID -> androidAppId ?: appId ?: iosAppId
            // Mirrors the Android order.
            TargetPlatform.IOS -> iosAppId ?: appId ?: androidAppId
        }
}
