/*
 * Names the platforms a test may target and parses text into them.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eTargetPlatform")
enum class TargetPlatform {
    ANDROID,
    IOS,
    ;

    companion object {
        /**
         * Ignores case and outer spaces, so " iOS " yields IOS; any other text yields null.
         */
        fun fromString(value: String): TargetPlatform? =
            when (value.trim().lowercase()) {
                "android" -> ANDROID
                "ios" -> IOS
                else -> null
            }
    }
}
