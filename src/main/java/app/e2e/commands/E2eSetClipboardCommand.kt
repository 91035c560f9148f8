/*
 * Serializable command that sets the clipboard to the given text, tagged "setClipboard".
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("setClipboard")
data class E2eSetClipboardCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val text: String,
) : E2eCommand() {
    override val commandType: String = "setClipboard"
}
