/*
 * Serializable end-to-end command that maps each permission name to a grant or revoke action, with
 * an optional appId that defaults to null.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("permissions")
data class E2ePermissionsCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val appId: String? = null,
    val permissions: Map<String, E2ePermissionAction>,
) : E2eCommand() {
    /**
     * Matches the serial name given above.
     */
    override val commandType: String = "permissions"
}
