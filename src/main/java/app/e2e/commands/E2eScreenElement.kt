/*
 * Serializable description of one on-screen element, as listed inside a screen capture.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only bounds is required; any field left out of the input decodes to its default: enabled true,
 * clickable and web false, tag and text null.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eScreenElement")
data class E2eScreenElement(
    val tag: String? = null,
    val text: String? = null,
    val bounds: List<Int>,
    val enabled: Boolean = true,
    val clickable: Boolean = false,
    val web: Boolean = false,
)
