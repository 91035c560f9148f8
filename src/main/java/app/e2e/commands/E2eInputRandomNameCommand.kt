/*
 * Defines a serializable end-to-end test command with only a command id and a source location, and
 * no further parameters.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("inputRandomName")
data class E2eInputRandomNameCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
) : E2eCommand() {
    override val commandType: String = "inputRandomName"
}
