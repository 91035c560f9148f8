/*
 * Declares a serializable end-to-end command holding a file target and an into name, tagged
 * fileExists in polymorphic serialization.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("fileExists")
data class FileExistsCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val target: E2eAppFileTarget,
    val into: String
) : E2eCommand() {
    /**
     * Matches the SerialName value, so the command type string equals the serialized class name.
     */
    override val commandType: String = "fileExists"

    override fun toString(): String =
        "E2eFileExistsCommand(commandId=$commandId, source=$source, target=$target, into=$into)"
}
