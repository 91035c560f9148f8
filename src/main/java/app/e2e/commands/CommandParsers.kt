package app.e2e.commands

/**
 * Parses the screenshot and text extraction steps into their commands.
 * It only checks the step's shape; capturing and reading happen only
 * when the step runs.
 */
object CommandParsers {

    /** Parses one takeScreenshot step, without capturing anything. */
    fun parseTakeScreenshot(step: E2eStep): TakeScreenshotCommand {
        // A name param wins. The argument becomes the name only when it doesn't parse as a
        // key-value map, so "crop: ..." is never taken as a name.
        val explicitName = step.params["name"]
            ?: step.argument
                .takeIf { StepArgs.parseMap(it).isEmpty() }
                ?.let(StepArgs::ifNotBlank)
                ?.let(StepArgs::stripQuotes)
        return TakeScreenshotCommand(
            commandId = step.name,
            source = step.location,
            name = explicitName,
            crop = SelectorParser.buildPrefixedSelector(step.params, prefix = "crop"),
        )
    }

    /** Parses one extractText step, without reading the screen. */
    fun parseExtractText(step: E2eStep): ExtractTextCommand {
        // into wins over var, and var wins over name.
        val into = step.params["into"] ?: step.params["var"] ?: step.params["name"]
        require(!into.isNullOrBlank()) { "extractText command requires an into variable name" }
        // Quotes are stripped and case is ignored, so "Number" counts as number. A missing `as`
        // means text.
        val asNumber = when (val asType = step.params["as"]?.let(StepArgs::stripQuotes)?.lowercase()) {
            null, "text" -> false
            "number" -> true
            else -> throw IllegalArgumentException("extractText `as` must be text or number, not '$asType'")
        }
        return ExtractTextCommand(
            commandId = step.name,
            source = step.location,
            selector = SelectorParser.buildSelector(step.argument, step.params),
            into = into,
            asNumber = asNumber,
        )
    }
}
