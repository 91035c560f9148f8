/*
 * Holds a step that types text, with optional clearing, keyboard dismissal and a target selector.
 * kotlinx.serialization tags it "inputText" so that polymorphic E2eCommand decoding can select
 * this class.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [E2eCommand] subtype for typing text.
 *
 * @property text           The string to type.
 * @property clearFirst     When `true`, the field is cleared before typing.
 * @property hideKeyboardAfter When `true`, the software keyboard is dismissed after input.
 * @property selector       Optional target locator.
 */
@Serializable
@SerialName("inputText")
data class InputTextCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val text: String,
    val clearFirst: Boolean = false,
    val hideKeyboardAfter: Boolean = false,
    val selector: E2eElementSelector? = null,
) : E2eCommand() {
    override val commandType: String = "inputText"
}
