/*
 * A serializable drag from one target to another, tagged "dragAndDrop" when serialized; durationMs
 * and longPress are optional, defaulting to null and false.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dragAndDrop")
data class DragAndDropCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val from: Target,
    val to: Target,
    val durationMs: Long? = null,
    val longPress: Boolean = false,
) : E2eCommand() {
    override val commandType: String = "dragAndDrop"
}
