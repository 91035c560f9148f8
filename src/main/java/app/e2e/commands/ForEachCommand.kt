package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `forEach` command: an element [selector] and the [commands] nested under it.
 */
@SerialName("forEach")
@Serializable
data class ForEachCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
    val commands: List<E2eCommand> = emptyList(),
) : E2eCommand() {
    override val commandType: String = "forEach"
}
