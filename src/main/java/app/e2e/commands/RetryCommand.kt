/*
 * Serializable retry command, tagged "retry", that holds a repeat count and a nested list of
 * commands.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized input may omit source, times (defaults to 3) and commands (defaults to empty).
 */
@Serializable
@SerialName("retry")
data class RetryCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val times: Int = 3,
    val commands: List<E2eCommand> = emptyList(),
) : E2eCommand() {
    override val commandType: String = "retry"
}
