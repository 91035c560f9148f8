/*
 * Serializable end-to-end command tagged pinchIn that holds only its id and source location, with
 * no other parameters.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pinchIn")
data class E2ePinchInCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
) : E2eCommand() {
    override val commandType: String = "pinchIn"
}
