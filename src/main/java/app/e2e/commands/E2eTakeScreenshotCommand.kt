/*
 * Serializable command, registered under the "takeScreenshot" tag, asking for a screenshot with an
 * optional name and an optional crop to a selected element.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("takeScreenshot")
data class TakeScreenshotCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val name: String? = null,
    val crop: E2eElementSelector? = null,
) : E2eCommand() {
    override val commandType: String = "takeScreenshot"
}
