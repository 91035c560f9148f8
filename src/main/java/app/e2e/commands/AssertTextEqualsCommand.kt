/*
 * Describes a serializable end-to-end step that checks the text of the element found by selector
 * against expected.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertTextEquals")
data class AssertTextEqualsCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
    val expected: String
) : E2eCommand() {
    /**
     * Repeats the SerialName value so the runtime type and the serialized name agree.
     */
    override val commandType: String = "assertTextEquals"
}
