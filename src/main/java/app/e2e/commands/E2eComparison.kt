/*
 * Serializable comparison of two expressions, with the operator kept as a plain, unchecked string.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eComparison")
data class E2eComparison(
    val left: Expression,
    val op: String,
    val right: Expression
)
