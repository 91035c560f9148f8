/*
 * Describes a serializable end-to-end step that asserts comparison; tolerance and source have
 * defaults, so input may omit them.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertThat")
data class AssertThatCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val comparison: E2eComparison,
    val tolerance: String? = null
): E2eCommand() {
    /**
     * Kept equal to the SerialName above.
     */
    override val commandType: String = "assertThat"
}
