/*
 * Serializable end-to-end command data that sets a language, optionally for the app named in app.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because source and app have defaults, serialized input may leave them out.
 */
@Serializable
@SerialName(value = "setLanguage")
data class SetLanguageCommand(override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val language: String,
    val app: String? = null) : E2eCommand() {
    override val commandType: String = "setLanguage"
}
