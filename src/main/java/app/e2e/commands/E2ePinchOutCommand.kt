/*
 * Declares the serializable E2E command tagged "pinchOut", carrying a command id and a source
 * location that defaults to E2eSourceLocation().
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pinchOut")
data class PinchOutCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
) : E2eCommand() {
    override val commandType: String = "pinchOut"
}
