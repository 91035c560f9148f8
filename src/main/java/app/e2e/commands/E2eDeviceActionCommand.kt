/*
 * Serializable end-to-end command naming a device action with string parameters; params defaults
 * to an empty map and source to a default location.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("deviceAction")
data class DeviceActionCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val action: String,
    val params: Map<String, String> = emptyMap(),
) : E2eCommand() {
    override val commandType: String = "deviceAction"
}
