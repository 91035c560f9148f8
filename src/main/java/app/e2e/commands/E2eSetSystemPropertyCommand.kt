/*
 * Defines a serializable command that carries system property names and values; its TYPE constant
 * is both the class's serial name and its commandType.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Command that carries system properties to set, keyed by property name.
 */
@Serializable
@SerialName(E2eSetSystemPropertyCommand.TYPE)
data class E2eSetSystemPropertyCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val properties: Map<String, String>
) : E2eCommand() {

    companion object {
        /**
         * Editing this value changes the serial name and commandType together, keeping them equal.
         */
        const val TYPE = "setSystemProperty"
    }

    override val commandType: String = TYPE
}
