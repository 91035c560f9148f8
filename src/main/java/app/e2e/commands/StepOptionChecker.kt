/*
 * Rejects a step whose option keys are in neither its registered definition's keys nor the
 * reserved names. Unregistered actions and definitions with otherKeys set pass unchecked.
 */
package app.e2e.commands

/** Validates step options against the catalogue; throws on mismatch. */
fun checkOptions(step: E2eStep) {
    val def = StepRegistry.findStep(step.action) ?: return
    if (def.otherKeys != null) return
    val unknown = step.optionKeys.filter { it !in def.keys && it !in ReservedNames.names }
    if (unknown.isEmpty()) return
    val supported = def.params.map { it.name }
    val catalogue = if (supported.isEmpty()) "It takes no options"
    else "Its options: ${supported.joinToString()}"
    // A step with no known line shows "?" in the message.
    throw IllegalArgumentException(
        "Line ${step.location.line ?: "?"}: `${step.action}` has no option " +
            unknown.joinToString { "`$it`" } + ". $catalogue."
    )
}
