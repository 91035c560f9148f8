/*
 * Serializable record of one captured screen and its elements.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * screenshotPath is nullable, so a capture can list elements without an image.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eScreenCapture")
data class E2eScreenCapture(
    val screenshotPath: String?,
    val width: Int,
    val height: Int,
    val elements: List<E2eScreenElement>,
)
