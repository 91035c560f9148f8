/*
 * Defines the command that an E2E script decodes under the "readFile" type name. Both target and
 * into must be present, while source falls back to a default E2eSourceLocation.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable `readFile` command of an E2E script: reads [target] into the
 * variable named by [into].
 */
@Serializable
@SerialName("readFile")
data class ReadFileCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val target: E2eAppFileTarget,
    val into: String,
) : E2eCommand() {
    override val commandType: String = "readFile"
}
