/*
 * Holds one step's duration split into setup, device, gate-wait, wait and leftover milliseconds,
 * each defaulting to zero.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eTimeSplit")
data class E2eTimeSplit(
    val setupMs: Long = 0L,
    val deviceMs: Long = 0L,
    val gateWaitMs: Long = 0L,
    val waitMs: Long = 0L,
    val otherMs: Long = 0L,
)
