/*
 * Declares a serializable end-to-end command, tagged assertCount, that carries an element selector
 * and an integer count alongside its id and source location.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("assertCount")
data class AssertCountCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
    val count: Int
) : E2eCommand() {
    override val commandType: String = "assertCount"
}
