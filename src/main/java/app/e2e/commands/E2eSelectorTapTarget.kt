/*
 * Serializable tap target that finds its element by selector, tagged "selector".
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("selector")
data class E2eSelectorTapTarget(
    val selector: E2eElementSelector,
) : Target()
