/*
 * Defines the command that an E2E script decodes under the "pushFile" type name through
 * kotlinx.serialization. Only commandId and name are required, and content, path and appId may be
 * left out because each defaults to null.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable `pushFile` command of an E2E script: the file [name], given
 * either as inline [content] or by [path], optionally for [appId].
 */
@Serializable
@SerialName("pushFile")
data class PushFileCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val name: String,
    val content: String? = null,
    val path: String? = null,
    val appId: String? = null,
) : E2eCommand() {
    override val commandType: String = "pushFile"
}
