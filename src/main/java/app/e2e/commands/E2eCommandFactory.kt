/*
 * Builds wait and assert commands from parsed steps, reading the step argument and its named
 * params. Each parser picks between inline and named values in a fixed order and fills in
 * defaults.
 */
package app.e2e.commands

object E2eCommandFactory {
    fun parseWaitFor(step: E2eStep): WaitForCommand {
        val params = step.params
        val inline = step.argument.ifNotBlank()?.stripQuotes()
        val inlineDuration = inline?.toLongOrNull()
        // An inline argument becomes a visibility condition only when it is not a number,
        // `parseMap` finds no entries in it, and every param key is reserved. For example,
        // argument `"Login"` with no params gives visible text `Login` with a 10000 ms duration.
        val standaloneInline =
            inline
                ?.takeIf {
                    inlineDuration == null && parseMap(it).isEmpty() && params.keys.all { key -> key in ReservedNames.names }
                }
        val condition =
            when {
                // `untilVisible` and `untilNotVisible` are taken as plain text. `visible` and
                // `notVisible` go through `SelectorParser`. The checks run in that order, so the
                // first key present wins.
                params["untilVisible"] != null -> {
                    E2eWaitCondition(
                        visible =
                            E2eElementSelector(
                                text = params["untilVisible"],
                            ),
                    )
                }
                params["untilNotVisible"] != null -> {
                    E2eWaitCondition(
                        notVisible =
                            E2eElementSelector(
                                text = params["untilNotVisible"],
                            ),
                    )
                }
                params["visible"] != null -> {
                    E2eWaitCondition(visible = SelectorParser.parseSelectorOrText(params["visible"]!!))
                }
                params["notVisible"] != null -> {
                    E2eWaitCondition(notVisible = SelectorParser.parseSelectorOrText(params["notVisible"]!!))
                }
                standaloneInline != null -> {
                    E2eWaitCondition(visible = E2eElementSelector(text = standaloneInline))
                }
                else -> null
            }
        // A numeric inline argument wins, then `duration`, then `timeout`. For example, argument
        // `500` gives a 500 ms wait with no condition; with nothing set the wait is 1000 ms.
        val duration =
            inlineDuration
                ?: params["duration"]?.toLongOrNull()
                ?: params["timeout"]?.toLongOrNull()
                ?: if (standaloneInline != null) 10_000L else 1_000L
        return WaitForCommand(step.name, step.location, duration, condition)
    }

    fun parseWaitForText(step: E2eStep): WaitForTextCommand {
        val params = step.params
        // The `text` param wins. The argument is used only when `parseMap` finds no entries;
        // otherwise the text is an empty string.
        val text =
            params["text"] ?: run {
                val arg = step.argument
                val candidate = if (parseMap(arg).isNotEmpty()) null else arg
                (candidate ?: "").stripQuotes()
            }
        return WaitForTextCommand(step.name, step.location, text, params["timeout"]?.toLongOrNull())
    }

    fun parseAssertCount(step: E2eStep): AssertCountCommand {
        val params = step.params
        // A missing or non-integer `count` throws `IllegalArgumentException`.
        val count = params["count"]?.toIntOrNull()
            ?: throw IllegalArgumentException("assertCount command requires count")
        return AssertCountCommand(
            step.name,
            step.location,
            SelectorParser.buildSelector(step.argument, params),
            count,
        )
    }
}
