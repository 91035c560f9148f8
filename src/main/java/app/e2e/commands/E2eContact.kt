/*
 * Serializable contact with a required name; phone and e-mail stay null unless given.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eContact")
data class E2eContact(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
)
