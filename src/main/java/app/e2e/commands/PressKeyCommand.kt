/*
 * Serializable end-to-end command that presses the key named by the free-text `key` value.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pressKey")
data class PressKeyCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val key: String,
) : E2eCommand() {
    override val commandType: String = "pressKey"

    override fun toString(): String = "E2ePressKeyCommand(commandId=$commandId, source=$source, key=$key)"
}
