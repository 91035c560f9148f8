/*
 * Declares the serializable command that switches interrupting-dialog dismissal;
 * kotlinx.serialization tags it dismissInterruptingDialogs, and source defaults to
 * E2eSourceLocation().
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Turns the automatic dismissal of interrupting dialogs on or off.
 */
@Serializable
@SerialName("dismissInterruptingDialogs")
public data class DismissInterruptingDialogsCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val enabled: Boolean,
) : E2eCommand() {
    /**
     * Uses the same string as the SerialName tag above.
     */
    override val commandType: String = "dismissInterruptingDialogs"
}
