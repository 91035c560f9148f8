/*
 * Declares the serializable double-tap command, tagged doubleTapOn for kotlinx.serialization,
 * carrying its Target and a source defaulting to E2eSourceLocation().
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Double-tap the element matched by [target].
 */
@Serializable
@SerialName("doubleTapOn")
public data class DoubleTapOnCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val target: Target,
) : E2eCommand() {
    /**
     * Uses the same string as the SerialName tag.
     */
    override val commandType: String = "doubleTapOn"
}
