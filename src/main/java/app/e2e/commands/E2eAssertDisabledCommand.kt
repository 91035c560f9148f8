/*
 * Declares a serializable end-to-end command, tagged assertDisabled, holding only a selector
 * besides its id and a source location that defaults when omitted.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertDisabled")
data class AssertDisabledCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector
) : E2eCommand() {
    override val commandType: String = "assertDisabled"
}
