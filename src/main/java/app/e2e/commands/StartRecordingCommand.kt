/*
 * A serializable command that starts a recording. It carries a command id, a source location
 * defaulting to a no-argument E2eSourceLocation, and an optional recording name.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Starts a recording, optionally under the given name. */
@Serializable
@SerialName("startRecording")
public data class StartRecordingCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val name: String? = null,
) : E2eCommand() {
    override val commandType: String = "startRecording"
}
