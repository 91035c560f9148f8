/*
 * Data for an end-to-end test step asserting that the element found by selector is checked.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertChecked")
data class AssertCheckedCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
) : E2eCommand() {
    /**
     * Keep this equal to the SerialName string above when renaming the command.
     */
    override val commandType: String = "assertChecked"
}
