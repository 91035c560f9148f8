package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Command that sets variables; each entry maps a variable name to its value expression.
 */
@Serializable
@SerialName(E2eSetVariableCommand.TYPE)
data class E2eSetVariableCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val values: Map<String, Expression>
) : E2eCommand() {

    companion object {
        const val TYPE = "setVariable"
    }

    /**
     * Reports the same constant as the serial tag.
     */
    override val commandType: String = TYPE
}
