/*
 * Declares the serializable command that asserts that the element matched by its selector is not
 * visible, registered under the serial name "assertNotVisible".
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertNotVisible")
data class AssertNotVisibleCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
) : E2eCommand() {
    override val commandType: String = "assertNotVisible"
}
