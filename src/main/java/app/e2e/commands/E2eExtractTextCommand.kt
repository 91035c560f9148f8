/*
 * Declares a serializable command tagged "extractText" that holds an element selector, a target
 * name in into, and an asNumber flag that defaults to false.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if commandId, selector or into is missing; source and asNumber fall back to their
 * defaults.
 */
@Serializable
@SerialName("extractText")
data class ExtractTextCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val selector: E2eElementSelector,
    val into: String,
    val asNumber: Boolean = false,
) : E2eCommand() {
    // Serialized, but left out of equals, hashCode and toString.
    override val commandType: String = "extractText"
}
