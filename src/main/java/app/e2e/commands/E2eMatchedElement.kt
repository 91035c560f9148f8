/*
 * Holds one element matched by a selector: index is required, and every other field is optional.
 */
package app.e2e.commands

data class E2eMatchedElement(
    val index: Int,
    val text: String? = null,
    val id: String? = null,
    val testTag: String? = null,
    val className: String? = null,
    val bounds: List<Int>? = null,
    val tapTarget: Boolean = false,
)
