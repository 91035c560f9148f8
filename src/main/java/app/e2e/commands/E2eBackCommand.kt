/*
 * Describes a serializable back-press step that carries only its id and its source location.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Presses the platform back button. */
@Serializable
@SerialName("back")
data class BackCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
) : E2eCommand() {
    /**
     * Fixed for every instance; it repeats the "back" SerialName tag.
     */
    override val commandType: String = "back"
}
