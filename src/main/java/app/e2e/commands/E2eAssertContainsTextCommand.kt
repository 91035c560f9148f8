/*
 * Data for an end-to-end test step that carries the text for a contains-text assertion.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertContainsText")
data class AssertContainsTextCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val text: String,
) : E2eCommand() {
    /**
     * Matches the SerialName string, which identifies this subclass in polymorphic serialization.
     */
    override val commandType: String = "assertContainsText"
}
