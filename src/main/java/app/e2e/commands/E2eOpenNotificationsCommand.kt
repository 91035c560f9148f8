/*
 * Describes an end-to-end step that opens notifications, holding only its id and a source location
 * that defaults when omitted.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eSourceLocation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Command that opens the notifications.
 */
@Serializable
@SerialName("openNotifications")
data class OpenNotificationsCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
) : E2eCommand() {
    override val commandType: String = "openNotifications"
}
