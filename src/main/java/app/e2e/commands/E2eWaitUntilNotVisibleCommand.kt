/*
 * Declares a serializable command, tagged "waitUntilNotVisible", that targets one element selector
 * and carries an id, a source location and an optional millisecond timeout.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("waitUntilNotVisible")
data class E2eWaitUntilNotVisibleCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "waitUntilNotVisible"
}
