/*
 * Turns a parsed step into a DismissInterruptingDialogsCommand, accepting only true or false for
 * the flag.
 */
package app.e2e.commands

/** `dismissInterruptingDialogs: true` (or `enabled: false`). */
public fun parseDismissInterruptingDialogs(step: E2eStep): DismissInterruptingDialogsCommand {
    // The named enabled parameter wins over the positional argument, and the value is trimmed
    // after StepArgs.stripQuotes.
    val raw = (step.params["enabled"] ?: step.argument).let(StepArgs::stripQuotes).trim()
    // Matching ignores case, so TRUE works; empty or other text throws, quoting the raw value.
    val enabled = when (raw.lowercase()) {
        "true" -> true
        "false" -> false
        else -> throw IllegalArgumentException(
            "dismissInterruptingDialogs takes true or false (got: '$raw')",
        )
    }
    return DismissInterruptingDialogsCommand(
        commandId = step.name,
        source = step.location,
        enabled = enabled,
    )
}
