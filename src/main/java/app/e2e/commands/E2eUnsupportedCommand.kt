/*
 * Serializable command that keeps the name and raw text of a command the parser could not map to a
 * known type.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eSourceLocation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("unsupported")
data class E2eUnsupportedCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val name: String,
    val raw: String,
) : E2eCommand() {
    /**
     * The reported type is the command's own name, not the serialized "unsupported" tag.
     */
    override val commandType: String = name
}
