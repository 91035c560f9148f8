/*
 * Describes a serializable end-to-end test step that clears the text field found by a required
 * element selector.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clearTextField")
data class E2eClearTextFieldCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector
) : E2eCommand() {
    /**
     * Kept equal to the SerialName tag; a missing source falls back to a default location.
     */
    override val commandType: String = "clearTextField"
}
