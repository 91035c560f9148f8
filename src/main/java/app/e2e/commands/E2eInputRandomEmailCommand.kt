/*
 * Defines a serializable end-to-end test command that carries a command id, an optional source
 * location and an email domain.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("inputRandomEmail")
data class E2eInputRandomEmailCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val domain: String = "test.example.com",
) : E2eCommand() {
    override val commandType: String = "inputRandomEmail"
}
