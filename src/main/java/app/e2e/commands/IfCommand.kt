/*
 * Holds a conditional step as serializable data: the raw and parsed condition plus one nested
 * command list per branch.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the "if" tag; an absent branch decodes as an empty list.
 */
@Serializable
@SerialName("if")
data class IfCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val condition: String,
    val parsedCondition: Condition,
    val commands: List<E2eCommand> = emptyList(),
    val elseCommands: List<E2eCommand> = emptyList()
) : E2eCommand() {
    override val commandType = "if"
}
