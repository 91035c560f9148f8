/*
 * Defines a serializable test command holding optional visibility selectors, a platform, a timeout
 * and nested commands; every field except commandId has a default.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("runIf")
data class RunIfCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val visible: E2eElementSelector? = null,
    val notVisible: E2eElementSelector? = null,
    val commands: List<E2eCommand> = emptyList(),
    val platform: String? = null,
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "runIf"
}
