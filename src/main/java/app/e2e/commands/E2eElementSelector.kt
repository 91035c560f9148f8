/*
 * Holds serializable criteria for selecting a UI element, each field nullable and null by default,
 * so an empty instance sets no criterion; several fields nest further selectors, letting criteria
 * refer to parent, child, sibling or nearby elements recursively.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eElementSelector")
data class E2eElementSelector(
    val text: String? = null,
    val containsText: String? = null,
    val textRegex: String? = null,

    val id: String? = null,
    val testTag: String? = null,
    val className: String? = null,
    val enabled: Boolean? = null,
    val clickable: Boolean? = null,
    val childOf: E2eElementSelector? = null,
    val visible: Boolean? = null,
    val raw: String? = null,
    val index: Int? = null,
    val label: String? = null,
    val excludeSubtreesUnder: List<String>? = null,

    val below: E2eElementSelector? = null,
    val above: E2eElementSelector? = null,
    val leftOf: E2eElementSelector? = null,
    val rightOf: E2eElementSelector? = null,
    val containsChild: E2eElementSelector? = null,
    val siblingOf: E2eElementSelector? = null,
)
