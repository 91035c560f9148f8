/*
 * Declares a serializable command, tagged "waitUntilIdle" for polymorphic decoding, with an id, a
 * default-constructed source location and an optional timeout in milliseconds.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("waitUntilIdle")
data class E2eWaitUntilIdleCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "waitUntilIdle"
}
