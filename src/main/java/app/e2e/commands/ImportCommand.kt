/*
 * Serializable step naming a profile to import, tagged "import" for polymorphic decoding.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("import")
data class ImportCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val profile: String
) : E2eCommand() {
    /**
     * Equals the serial name, so both type markers agree.
     */
    override val commandType = "import"
}
