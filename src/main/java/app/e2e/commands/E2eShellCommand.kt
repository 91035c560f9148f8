/*
 * Declares a serializable E2E step holding one shell command string, registered under the "shell"
 * tag so polymorphic decoding of E2eCommand picks this subclass.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * E2E step that runs a shell command.
 */
@Serializable
@SerialName("shell")
data class ShellCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val command: String,
) : E2eCommand() {
    /**
     * Mirrors the "shell" serial name, so both literals must change together.
     */
    override val commandType: String = "shell"
}
