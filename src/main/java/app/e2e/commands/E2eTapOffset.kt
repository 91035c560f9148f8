/*
 * Serializable tap offset whose x and y default to zero when omitted.
 */
package app.e2e.commands

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eTapOffset")
data class TapOffset(
    val x: Int = 0,
    val y: Int = 0,
)
