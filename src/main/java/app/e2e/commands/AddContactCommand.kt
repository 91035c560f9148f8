/*
 * Serializable command carrying one E2eContact plus its id and source location, serialized under
 * the "addContact" discriminator.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Command that adds [contact] to the address book.
 */
@Serializable
@SerialName("addContact")
data class AddContactCommand(
  override val commandId: String,
  override val source: E2eSourceLocation = E2eSourceLocation(),
  val contact: E2eContact,
) : E2eCommand() {
  override val commandType: String = "addContact"

  override fun toString(): String =
    "E2eAddContactCommand(commandId=$commandId, source=$source, contact=$contact)"
}
