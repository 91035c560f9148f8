/*
 * Declares a serializable command tagged "eraseText" that carries an id, a source location and a
 * character count, which defaults to 1.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("eraseText")
data class EraseTextCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val characters: Int = 1,
) : E2eCommand() {
    // Serialized, but left out of equals, hashCode and toString.
    override val commandType: String = "eraseText"
}
