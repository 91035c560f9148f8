/*
 * Declares the sealed base of all engine commands, each carrying an id, its source location and a
 * command-type name.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.Serializable

/** Base of every engine command; its subclasses are told apart in JSON by their `@SerialName`. */
@Serializable
sealed class E2eCommand {
    abstract val commandId: String
    abstract val source: E2eSourceLocation
    abstract val commandType: String
}
