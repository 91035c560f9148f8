package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `- date: {format: ..., into: NAME}` — formats the
 * current time with [format] and stores it in the flow variable [into].
 */
@Serializable
@SerialName("dateValue")
public data class DateCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    public val format: String,
    public val into: String,
) : E2eCommand() {
    /**
     * Both the tag and commandType are "dateValue", while the flow step is written as `date`.
     */
    override val commandType: String = "dateValue"
}
