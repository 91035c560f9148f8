/*
 * Serializable end-to-end command asserting that the element found by selector is enabled; when no
 * source is given it is a new default E2eSourceLocation.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertEnabled")
data class AssertEnabledCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
) : E2eCommand() {
    /**
     * Fixed string, the same as the SerialName value above.
     */
    override val commandType: String = "assertEnabled"
}
