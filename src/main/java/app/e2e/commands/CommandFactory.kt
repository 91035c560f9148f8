/*
 * Turns parsed script steps into command objects. Each parse function reads the step's params map
 * and argument, builds its target through SelectorParser, and copies the step's name and location
 * into the command as id and source. Unreadable numbers fall back to defaults instead of failing,
 * while setSystemProperty rejects a step with nothing to set.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Flags that can ride along on any step; setSystemProperty leaves them out of the properties it
 * applies.
 */
private val optionalKeys = setOf("optional", "retryOnFail")

/**
 * If any of these keys is present, inputText builds a selector; otherwise its selector stays null.
 */
private val selectorKeys = listOf(
    "id", "testTag", "className", "containsText", "textRegex",
    "label", "placeholder", "hint", "index", "nth"
)

fun parseTapOn(step: E2eStep): E2eCommand {
    val params = step.params
    val target = SelectorParser.buildTarget(step.argument, params)
    // "count" wins over "repeat". Text that isn't an integer gives 1, and 0 or negatives are
    // raised to 1, so "repeat: -2" taps once.
    val count = (params["count"] ?: params["repeat"])
        ?.toIntOrNull()
        ?.coerceAtLeast(1)
        ?: 1
    return TapOnCommand(
        commandId = step.name,
        source = step.location,
        target = target,
        timeoutMs = params["timeout"]?.toLongOrNull(),
        offset = SelectorParser.offsetFromMap(params),
        count = count,
        quick = params["quick"]?.equals("true", ignoreCase = true) == true
    )
}

fun parseInputText(step: E2eStep): InputTextCommand {
    val params = step.params
    // With no text param, a bare argument such as "hello" becomes hello, but an argument that
    // parses as key/value pairs gives empty text.
    val text = params["text"] ?: run {
        StepArgs.stripQuotes(
            if (StepArgs.parseMap(step.argument).isEmpty()) {
                step.argument
            } else {
                ""
            }
        )
    }
    val selector = if (selectorKeys.any { params.containsKey(it) }) {
        SelectorParser.buildSelector("", params, false).let {
            if (it.index != null && it.id == null && it.testTag == null &&
                it.containsText == null && it.textRegex == null &&
                it.className == null && it.label == null
            ) {
                // An index with no other selector picks among EditText fields.
                it.copy(className = "EditText")
            } else {
                it
            }
        }
    } else {
        null
    }
    return InputTextCommand(
        commandId = step.name,
        source = step.location,
        text = text,
        clearFirst = params["clearFirst"]?.let(StepArgs::parseBoolean) == true,
        hideKeyboardAfter = params["hideKeyboardAfter"]?.let(StepArgs::parseBoolean) == true,
        selector = selector
    )
}

fun parseSetSystemProperty(step: E2eStep): E2eSetSystemPropertyCommand {
    // linkedMapOf keeps the properties in the order the script gave them.
    val properties = linkedMapOf<String, String>()
    step.params.forEach { (key, value) ->
        if (key !in optionalKeys && key.isNotBlank()) properties[key] = StepArgs.stripQuotes(value)
    }
    // Throws IllegalArgumentException when only optional or blank keys were given.
    require(properties.isNotEmpty()) { "setSystemProperty command requires at least one key/value pair" }
    return E2eSetSystemPropertyCommand(
        commandId = step.name,
        source = step.location,
        properties = properties
    )
}
