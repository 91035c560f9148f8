package app.e2e.commands

/**
 * Parses a `scroll` step. The direction comes from the `direction` param, falling back to the
 * step argument; `distance` is parsed as a number.
 */
fun parseScroll(step: E2eStep): E2eScrollCommand {
    val params = step.params
    // A present but blank direction param is still used, because only the argument goes through
    // ifNotBlank. A distance that is not a number becomes null rather than an error.
    return E2eScrollCommand(
        commandId = step.name,
        source = step.location,
        from = SelectorParser.fromSelector(params),
        direction = (params["direction"] ?: StepArgs.ifNotBlank(step.argument))?.let(SwipeDirection::parse),
        speed = params["speed"],
        distance = params["distance"]?.toDoubleOrNull(),
    )
}

/**
 * Parses a `swipe` step. The direction comes from the `direction` param, falling back to the
 * step argument; the duration is read from `duration`, else `durationMs`.
 */
fun parseSwipe(step: E2eStep): SwipeCommand {
    val params = step.params
    // A non-numeric duration gives null, so durationMs is then used.
    return SwipeCommand(
        commandId = step.name,
        source = step.location,
        direction = (params["direction"] ?: StepArgs.ifNotBlank(step.argument))?.let(SwipeDirection::parse),
        from = SelectorParser.fromSelector(params),
        durationMs = params["duration"]?.toLongOrNull()
            ?: params["durationMs"]?.toLongOrNull(),
    )
}

/**
 * Parses a `scroll-until` step. The target selector is built from the step argument and params;
 * the source selector ignores the target's id, testTag and index params. The direction
 * is taken only from the `direction` param.
 */
fun parseScrollUntilVisible(step: E2eStep): ScrollUntilVisibleCommand {
    val params = step.params
    // The step argument feeds the target selector, so unlike scroll and swipe it is never used as
    // a direction. Unparseable numbers become null.
    return ScrollUntilVisibleCommand(
        commandId = step.name,
        source = step.location,
        selector = SelectorParser.buildSelector(step.argument, params),
        from = SelectorParser.fromSelector(params, allowElement = false),
        direction = params["direction"]?.let(SwipeDirection::parse),
        maxScrolls = params["maxScrolls"]?.toIntOrNull(),
        timeoutMs = params["timeout"]?.toLongOrNull(),
        speed = params["speed"],
        durationMs = params["duration"]?.toLongOrNull()
            ?: params["durationMs"]?.toLongOrNull(),
    )
}
