package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A tap at a specific screen point.
 */
@Serializable
@SerialName("point")
data class PointTapTarget(val x: String, val y: String) : Target()
