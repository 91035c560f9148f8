/*
 * Serializable end-to-end command holding a name, with the source location taking a default value
 * when absent.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("deleteContacts")
data class DeleteContactsCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val name: String,
) : E2eCommand() {
    override val commandType: String = "deleteContacts"
}
