/*
 * Holds an install step as a serializable command with only the path to install, tagged
 * "installApp" for polymorphic E2eCommand decoding.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [E2eCommand] subtype for installing an app onto the device.
 *
 * @property path Path of the app to install.
 */
@Serializable
@SerialName("installApp")
data class InstallAppCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val path: String,
) : E2eCommand() {
    override val commandType: String = "installApp"
}
