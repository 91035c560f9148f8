/*
 * Declares the serializable copyTextFrom step: its id, source location and the selector of the
 * element whose text is copied.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `- copyTextFrom:` — copies the text of the element matched by [selector].
 */
@Serializable
@SerialName("copyTextFrom")
public data class CopyTextFromCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    public val selector: E2eElementSelector,
) : E2eCommand() {
    /**
     * Same string as the SerialName tag above.
     */
    override val commandType: String = "copyTextFrom"
}
