/*
 * Holds the settings for one scroll-until-visible step as a serializable command, tagged
 * "scrollUntilVisible" when serialized. Every option other than the target selector defaults to
 * null when the input omits it.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Scrolls until [selector] is visible.
 *
 * [from], [direction], [maxScrolls], [timeoutMs], [speed] and [durationMs] are optional.
 */
@Serializable
@SerialName("scrollUntilVisible")
data class ScrollUntilVisibleCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
    val from: E2eElementSelector? = null,
    val direction: SwipeDirection? = null,
    val maxScrolls: Int? = null,
    val timeoutMs: Long? = null,
    val speed: String? = null,
    val durationMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "scrollUntilVisible"
}
