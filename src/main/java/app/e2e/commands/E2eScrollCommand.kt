/*
 * Holds one scroll step of an end-to-end script as serializable data, where the start element,
 * direction, speed and distance are all optional and default to null.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "scroll" serial name identifies this subclass when commands are encoded or decoded
 * polymorphically.
 */
@Serializable
@SerialName("scroll")
data class E2eScrollCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val from: E2eElementSelector? = null,
    val direction: SwipeDirection? = null,
    val speed: String? = null,
    val distance: Double? = null,
) : E2eCommand() {
    override val commandType = "scroll"
}
