/*
 * Describes a serializable end-to-end command that uninstalls an app, serialized under the name
 * uninstallApp, with an optional appId that may be null.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("uninstallApp")
data class UninstallAppCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val appId: String? = null,
) : E2eCommand() {
    /**
     * Repeats the serial name as a plain string on the instance.
     */
    override val commandType: String = "uninstallApp"
}
