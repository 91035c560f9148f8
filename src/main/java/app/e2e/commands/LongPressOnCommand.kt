/*
 * Describes a serializable test step that long-presses a target element, with an optional duration
 * in milliseconds.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Long-presses on an element.
 */
@Serializable
@SerialName("longPressOn")
data class LongPressOnCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    /** Target element */
    val target: Target,
    /** Long press duration in milliseconds */
    val durationMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "longPressOn"
}
