/*
 * Declares a serializable command record holding an id, a source location and a length, where
 * omitted source and length fall back to defaults, so a bare id decodes.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName supplies the type tag that selects this class when an E2eCommand is encoded or
 * decoded polymorphically.
 */
@Serializable
@SerialName("inputRandomNumber")
data class InputRandomNumberCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val length: Int = 6
) : E2eCommand() {
    // Serialized, but not part of equals/hashCode/toString
    override val commandType: String = "inputRandomNumber"
}
