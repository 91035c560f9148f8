/*
 * Builds contact commands from e2e steps and fills variable placeholders into contact fields. Both
 * parsers take the name from the `name` param or else from the step argument, strip quotes and
 * trim, and reject a missing or empty result. `resolveContact` then passes the name and any
 * non-null phone or e-mail through `VariableSubstitutor`.
 */
package app.e2e.commands

/** Resolves [contact]'s name, phone, and e-mail against [variables]. */
internal fun resolveContact(contact: E2eContact, variables: Map<String, String>): E2eContact = contact.copy(
    name = contact.name.substituteString(variables),
    phone = contact.phone?.substituteString(variables),
    email = contact.email?.substituteString(variables),
)

private fun String.substituteString(map: Map<String, String>): String = VariableSubstitutor.substituteString(this, map)

/** Parses an `addContact` step into an [AddContactCommand]. */
internal fun parseAddContact(step: E2eStep): AddContactCommand {
    // A `name` param wins over the argument. A value that is only whitespace trims to "" and fails
    // the `require`, so it never reaches the command.
    val name = (step.params["name"] ?: step.argument?.ifNotBlank())?.stripQuotes()?.trim()
    require(!name.isNullOrEmpty()) {
        "addContact needs a name, e.g. addContact(\"Test Contact\", phone = \"555555555\")"
    }
    return AddContactCommand(
        commandId = step.name,
        source = step.location,
        contact = E2eContact(
            name = name,
            phone = step.params["phone"]?.stripQuotes()?.trim()?.takeIf { it.isNotEmpty() },
            email = step.params["email"]?.stripQuotes()?.trim()?.takeIf { it.isNotEmpty() },
        ),
    )
}

/** Parses a `deleteContacts` step into a [DeleteContactsCommand]. */
internal fun parseDeleteContacts(step: E2eStep): DeleteContactsCommand {
    val name = (step.params["name"] ?: step.argument?.ifNotBlank())?.stripQuotes()?.trim()
    require(!name.isNullOrEmpty()) {
        "deleteContacts needs the contacts' name, e.g. deleteContacts(\"Test Contact\")"
    }
    return DeleteContactsCommand(
        commandId = step.name,
        source = step.location,
        name = name,
    )
}
