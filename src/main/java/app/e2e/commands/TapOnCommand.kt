/*
 * Describes a tap step as a serializable test command; only commandId and target are required, and
 * the rest default to a single normal tap.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tapOn")
data class TapOnCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val target: Target,
    val timeoutMs: Long? = null,
    val offset: TapOffset? = null,
    val count: Int = 1,
    val quick: Boolean = false,
) : E2eCommand() {
    override val commandType: String = "tapOn"
}
