/*
 * Serializable screenshot comparison command, tagged "compareScreenshot" among E2eCommand
 * subtypes; when omitted, threshold defaults to 0.01 and source to a default-constructed location.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("compareScreenshot")
public data class E2eCompareScreenshotCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val baseline: String,
    val threshold: Double = 0.01,
) : E2eCommand() {
    /**
     * Fixed to the same string as the serial name, whatever the constructor receives.
     */
    override val commandType: String = "compareScreenshot"
}
