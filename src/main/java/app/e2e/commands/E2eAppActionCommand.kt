/*
 * Describes a serializable end-to-end command, tagged "appAction", that names an app action with
 * string arguments and a time limit.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("appAction")
data class AppActionCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val name: String,
    val args: Map<String, String> = emptyMap(),
    val timeoutMs: Long = 60_000L,
) : E2eCommand() {
    override val commandType = "appAction"
}
