/*
 * Declares the serializable "skipIf" step, whose conditions are an element selector expected
 * visible, one expected not visible, a platform name and a timeout in milliseconds; each defaults
 * to null, so input may omit it.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * E2E step whose skip condition is given by element visibility, platform and an optional timeout.
 */
@Serializable
@SerialName("skipIf")
data class SkipIfCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val visible: E2eElementSelector? = null,
    val notVisible: E2eElementSelector? = null,
    val platform: String? = null,
    val timeoutMs: Long? = null,
) : E2eCommand() {
    /**
     * Repeats the "skipIf" serial name; keep both strings identical.
     */
    override val commandType: String = "skipIf"
}
