/*
 * Describes a serializable file-change command: a target file, the kind of change and optional
 * text, plus the command id and a source location that defaults when omitted.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Applies [change] to the app file named by [target]; [text] is the optional content used by the
 * change.
 */
@Serializable
@SerialName("changeFile")
data class E2eChangeFileCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val target: E2eAppFileTarget,
    val change: FileChange,
    val text: String? = null,
) : E2eCommand() {
    override val commandType: String = "changeFile"
}
