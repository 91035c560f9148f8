/*
 * Describes a serializable end-to-end test step that writes a message to the log.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Logs a message during test execution.
 */
@Serializable
@SerialName("log")
data class LogCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    /** The message to log */
    val message: String,
) : E2eCommand() {
    override val commandType: String = "log"
}
