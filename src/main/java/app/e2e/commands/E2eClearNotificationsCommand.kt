/*
 * Describes a serializable command with only an id and a defaulted source location, marking that
 * posted notifications be cleared.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Clears the posted notifications.
 */
@Serializable
@SerialName("clearNotifications")
data class E2eClearNotificationsCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
) : E2eCommand() {
    override val commandType: String = "clearNotifications"
}
