package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the name "setFontScale". Input may omit source and get a default one. Scale is
 * not range-checked here.
 */
@Serializable
@SerialName("setFontScale")
public data class SetFontScaleCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    public val scale: Double,
) : E2eCommand() {
    // Kept out of the constructor so it is left out of equals, hashCode and toString, but still serialized.
    override val commandType: String = "setFontScale"
}
