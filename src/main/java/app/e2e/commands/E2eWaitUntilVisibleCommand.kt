package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Command that waits until the element matching [selector] is visible,
 * optionally bounded by [timeoutMs].
 */
@Serializable
@SerialName("waitUntilVisible")
data class WaitUntilVisibleCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "waitUntilVisible"
}
