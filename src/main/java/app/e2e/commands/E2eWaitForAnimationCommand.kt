/*
 * Describes a serializable end-to-end step that waits for animations to finish, with an optional
 * timeoutMs that defaults to null.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("waitForAnimationToEnd")
data class WaitForAnimationToEndCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "waitForAnimationToEnd"
}
