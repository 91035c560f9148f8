/*
 * Serializable end-to-end command data carrying one latitude and longitude pair.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only source has a default, so serialized input must supply commandId, latitude and longitude.
 */
@Serializable
@SerialName(value = "setLocation")
data class SetLocationCommand(override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val latitude: Double,
    val longitude: Double) : E2eCommand() {
    override val commandType: String = "setLocation"
}
