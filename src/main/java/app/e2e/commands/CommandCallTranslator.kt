/*
 * Turns one parsed DSL call into an E2eCommand, or returns null when the call's name is not one it
 * knows. translate tries the names in a fixed order: toggle pairs from CommandRegistry first, then
 * type, then assertThat, then the six names that both buildOptions and actionNames cover. Each
 * branch checks the call's positional and named arguments and builds an ordered string map of
 * options. Any bad argument is reported through DsSelectorMapper.fail with the line number. Step
 * names come from the shared DsCommandBuffer, and commands are built through the injected
 * FlowCompiler.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Turns one command call into an [E2eCommand]; returns null for calls it does not handle.
 * Malformed calls fail with the command's line.
 */
internal class CommandCallTranslator(private val compiler: FlowCompiler) {

    fun translate(
        command: Statement.Command,
        call: Expr.CallExpr,
        buffer: DsCommandBuffer,
    ): E2eCommand? {
        val line = command.line
        val raw = command.raw

        // Toggle names are checked before every other branch, so a name listed in toggleCommands
        // is handled here even if a later branch also matches it; the pair is destructured into
        // its enabling and disabling action names.
        CommandRegistry.toggleCommands[call.name]?.let { (enabling, disabling) ->
            return translateBooleanCommand(call, buffer, line, raw, enabling, disabling)
        }

        if (call.name == "type") {
            return translateType(call, buffer, line, raw)
        }

        if (call.name == "assertThat") {
            return translateAssertThat(call, buffer, line, raw)
        }

        // buildOptions returns null for exactly the names that actionNames lacks, because both
        // cover the same six names, so getValue below does not throw once options is non-null.
        val options = buildOptions(call, line) ?: return null
        return compiler.makeCommand(
            buffer.nextStepName(), line, raw,
            actionNames.getValue(call.name),
            locator = "",
            params = options,
        )
    }

    private fun translateBooleanCommand(
        call: Expr.CallExpr,
        buffer: DsCommandBuffer,
        line: Int,
        raw: String,
        enabling: String,
        disabling: String,
    ): E2eCommand {
        // singleOrNull yields null when there are zero or several positionals; null then falls to
        // the else branch and fails. A parameter that does not resolve falls back to "true", so an
        // unresolved value picks the enabling action.
        val onOff = call.positional.singleOrNull()
            ?.let { compiler.paramFiller.resolveOr(DsSelectorMapper.valueText(it), "true") }
        // Only the exact strings "true" and "false" are accepted: setX(false) gives the disabling
        // action, while "yes" or "1" fails.
        val action = when (onOff) {
            "true" -> enabling
            "false" -> disabling
            else -> DsSelectorMapper.fail(line, "${call.name} takes true or false")
        }
        return compiler.makeCommand(
            buffer.nextStepName(), line, raw,
            action,
            "",
            checkedOptions(call, CommandRegistry.flagOptions),
        )
    }

    private fun translateAssertThat(
        call: Expr.CallExpr,
        buffer: DsCommandBuffer,
        line: Int,
        raw: String,
    ): E2eCommand {
        val condition = call.positional.singleOrNull()
            ?: DsSelectorMapper.fail(line, "assertThat takes a comparison, e.g. assertThat(total == 10)")
        // The comparison is built through a fresh step context on the same buffer and line, so it
        // is interpreted like the other steps of this command.
        val comparison = compiler.newStepContext(buffer, line, raw)
            .toComparison(condition)
        // tolerance is the only option allowed beyond the flags; the same map is also passed to
        // sourceLocation below.
        val options = checkedOptions(call, CommandRegistry.flagOptions + "tolerance")
        // With no tolerance option, parseTolerance receives null. An unresolved parameter falls
        // back to "0". Its IllegalArgumentException becomes a failure tagged with this line
        // instead of escaping untagged.
        val tolerance = try {
            ExpressionCommandRunner.parseTolerance(
                options["tolerance"]?.let { compiler.paramFiller.resolveOr(it, "0") }
            )
        } catch (e: IllegalArgumentException) {
            DsSelectorMapper.fail(line, e.message.orEmpty())
        }
        return AssertThatCommand(
            commandId = buffer.nextStepName(),
            source = compiler.sourceLocation(line, options),
            comparison = comparison,
            tolerance = tolerance,
        )
    }

    private fun translateType(
        call: Expr.CallExpr,
        buffer: DsCommandBuffer,
        line: Int,
        raw: String,
    ): E2eCommand {
        val text = call.positional.singleOrNull()
            ?: DsSelectorMapper.fail(line, "type takes the text to type, e.g. type(\"hello\", into = \"Email\")")
        // A receiver-less nested call whose name is a random-input alias, as in type(alias()),
        // becomes the alias's own action instead of inputText.
        val fieldCall = text as? Expr.CallExpr
        val randomInput = fieldCall?.takeIf { it.receiver == null && it.name in ArgumentAliases.randomInputAliases }
        if (randomInput != null) {
            // That form takes no target: every named option that is not a flag is gathered so that
            // all of them are listed in a single error.
            val stray = call.named.map { it.first }.filter { it !in CommandRegistry.flagOptions }
            if (stray.isNotEmpty()) {
                DsSelectorMapper.fail(
                    line,
                    "type(${randomInput.name}()) takes no ${stray.joinToString()}: tap the field first",
                )
            }
            return compiler.makeCommand(
                buffer.nextStepName(), line, raw,
                ArgumentAliases.randomInputAliases.getValue(randomInput.name),
                randomInput.positional.singleOrNull()?.let(DsSelectorMapper::valueText).orEmpty(),
                checkedOptions(call, CommandRegistry.flagOptions),
            )
        }

        // linkedMapOf keeps text first and the named options in written order; a repeated key
        // keeps its last value.
        val options = linkedMapOf("text" to DsSelectorMapper.valueText(text))
        for ((name, value) in call.named) {
            when (name) {
                "into" -> options.putAll(buildFieldTarget(value))
                "clearFirst" ->
                    options["clearFirst"] = DsSelectorMapper.valueText(value)
                "hideKeyboard" ->
                    options["hideKeyboardAfter"] = DsSelectorMapper.valueText(value)
                in CommandRegistry.flagOptions -> options[name] = DsSelectorMapper.valueText(value)
                else -> DsSelectorMapper.fail(
                    line,
                    "type has no option '$name'. Its options: into, clearFirst, " +
                        "hideKeyboard, optional, retryOnFail",
                )
            }
        }
        return compiler.makeCommand(
            buffer.nextStepName(), line, raw,
            "inputText",
            locator = "",
            options,
        )
    }

    private fun buildFieldTarget(value: Expr): Map<String, String> {
        val target = DsSelectorMapper.toSelectorMap(value).toMutableMap()
        // A text selector is renamed to label. For example, a selector map {text=Email} becomes
        // {label=Email}, which is then merged into inputText's options.
        target.remove("text")?.let { target["label"] = it }
        // A point selects a position rather than a field, so it cannot be a typing target.
        if ("point" in target) {
            DsSelectorMapper.fail(value.line, "type into = … takes a field, not a point")
        }
        return target
    }

    private fun screenshotOptions(call: Expr.CallExpr): Map<String, String> {
        val options = mutableMapOf<String, String>()
        // With two or more positionals, singleOrNull gives null and no name is set; the size check
        // below then fails.
        call.positional.singleOrNull()?.let { options["name"] = DsSelectorMapper.valueText(it) }
        if (call.positional.size > 1) {
            DsSelectorMapper.fail(call.line, "screenshot takes a name and crop = …")
        }
        for ((name, value) in call.named) {
            when (name) {
                "crop" -> for ((key, text) in DsSelectorMapper.toSelectorMap(value)) {
                    val canonical = ArgumentAliases.cropAliases[key]
                        ?: DsSelectorMapper.fail(
                            call.line,
                            "crop takes text, contains, regex, id, testTag, className and index",
                        )
                    options[canonical] = text
                }
                in CommandRegistry.flagOptions -> options[name] = DsSelectorMapper.valueText(value)
                else -> DsSelectorMapper.fail(
                    call.line,
                    "screenshot has no option '$name'. Its options: crop, optional, retryOnFail",
                )
            }
        }
        return options
    }

    /**
     * Builds `launchApp`'s options: an optional positional app id, everything else by name.
     */
    private fun launchAppOptions(call: Expr.CallExpr): Map<String, String> {
        val options = mutableMapOf<String, String>()
        call.positional.singleOrNull()?.let { options["appId"] = DsSelectorMapper.valueText(it) }
        if (call.positional.size > 1) {
            DsSelectorMapper.fail(call.line, "launchApp takes one app id; name the other options");
        }
        for ((name, value) in call.named) {
            // fail returns nothing usable, so each branch either yields the stored value or stops
            // the translation.
            options[name] = when (name) {
                // Each permission value is resolved with `allowed` as its default.
                "permissions" ->
                    compiler.renderArgs(value) { compiler.paramFiller.resolveOr(it, "allowed") }
                "arguments",
                "environment",
                -> resolveLaunchValue(name, value)
                "flags" -> encodeFlags(call, value)
                in ArgumentAliases.appKeys, in CommandRegistry.flagOptions ->
                    DsSelectorMapper.valueText(value)
                else -> DsSelectorMapper.fail(
                    call.line,
                    "launchApp has no option '$name'. Its options: " +
                        (ArgumentAliases.appKeys + "permissions" + "arguments" + "flags" + "environment")
                            .joinToString(),
                )
            }
        }
        return options
    }

    /**
     * Rejects blank values, the reserved U+E000 character and bare words in a nested
     * `name = value` call before rendering it.
     */
    private fun resolveLaunchValue(name: String, value: Expr): String {
        // A value that is not a call has no named pairs, so all three checks pass and the value
        // goes straight to renderArgs.
        val named = (value as? Expr.CallExpr)?.named.orEmpty()
        named.firstOrNull { DsSelectorMapper.valueText(it.second).isBlank() }?.let {
            DsSelectorMapper.fail(value.line, "launchApp $name: ${it.first} has no value")
        }
        named.firstOrNull { '\ue000' in DsSelectorMapper.valueText(it.second) }
            ?.let {
                DsSelectorMapper.fail(value.line, "launchApp $name: ${it.first} holds a reserved character (U+E000)")
            }
        // A bare word other than true or false would be sent as literal text, so it is rejected
        // with a hint to write it as a variable or as quoted text.
        named.firstOrNull { (_, nested) -> nested is Expr.NameRef && nested.name != "true" && nested.name != "false" }
            ?.let { (key, nested) ->
                val variable = (nested as Expr.NameRef).name
                DsSelectorMapper.fail(
                    value.line,
                    "launchApp $name: $key = $variable would send the word $variable; " +
                        "write \"\${$variable}\" for a variable, or quote the text",
                )
            }
        return compiler.renderArgs(value)
    }

    /**
     * Encodes the flag list as pairs keyed by each flag's position in the list.
     */
    private fun encodeFlags(call: Expr.CallExpr, value: Expr): String {
        // Only a list literal is accepted. Items must be string literals or parameter references,
        // and none may resolve to blank text.
        val items = (value as? Expr.ListLit)?.items
            ?: DsSelectorMapper.fail(call.line, "flags takes a list: flags = [\"word\", …]")
        if (items.any { it !is Expr.StringLit && it !is Expr.ParamRef }) {
            DsSelectorMapper.fail(call.line, "launchApp flags: each flag is a text, e.g. \"word\"")
        }
        if (items.any { DsSelectorMapper.valueText(it).isBlank() }) {
            DsSelectorMapper.fail(call.line, "launchApp flags: a flag is blank")
        }
        // Each flag is keyed by its index, so ["a", "b"] becomes {"0"="a", "1"="b"} before
        // joinPairs, which keeps the list order.
        return StepArgs.joinPairs(items.mapIndexed { index, item -> index.toString() to DsSelectorMapper.valueText(item) }.toMap())
    }

    private fun appActionOptions(call: Expr.CallExpr): Map<String, String> {
        val name = call.positional.singleOrNull()
            ?: DsSelectorMapper.fail(call.line, "appAction takes the action's name, e.g. appAction(\"seedUser\")")
        // The action name is stored first; args entries are merged into the same flat map
        // alongside timeout and the flags.
        val options = linkedMapOf("name" to DsSelectorMapper.valueText(name))
        for ((key, value) in call.named) {
            when (key) {
                "args" -> options.putAll(
                    argsOptions(call, value, ArgumentAliases.namedArgumentKeys),
                )
                "timeout", in CommandRegistry.flagOptions -> options[key] = DsSelectorMapper.valueText(value)
                else -> DsSelectorMapper.fail(
                    call.line,
                    "appAction has no option '$key'. Its options: timeout, args, optional, retryOnFail",
                )
            }
        }
        return options
    }

    private fun argsOptions(call: Expr.CallExpr, value: Expr, keys: Set<String>): Map<String, String> {
        val nested = value as? Expr.CallExpr
        // fail does not return here, so past this check nested is known to be a call named args.
        if (nested == null || nested.name != "args") {
            DsSelectorMapper.fail(call.line, "expected args(name = value, …)")
        }
        return buildMap {
            for ((key, nestedValue) in nested.named) {
                // Keys in the given set are rejected because, in the flat map, they would collide
                // with the command's own options.
                if (key in keys) {
                    DsSelectorMapper.fail(
                        call.line,
                        "args can't set '$key': it names one of ${call.name}'s own options",
                    )
                }
                put(key, DsSelectorMapper.valueText(nestedValue))
            }
        }
    }

    private fun buildOptions(
        call: Expr.CallExpr,
        line: Int,
    ): Map<String, String>? {
        when (call.name) {
            "setPermissions" -> {
                val options = linkedMapOf<String, String>()
                for ((name, value) in call.named) { options[name] = DsSelectorMapper.valueText(value) }
                // Named permissions are collected before positionals are checked; either way, any
                // positional argument fails the whole call.
                if (call.positional.isNotEmpty()) {
                    DsSelectorMapper.fail(line, "setPermissions takes names: setPermissions(camera = true)")
                }
                return options
            }

            "launchApp" -> return launchAppOptions(call)

            "screenshot" -> return screenshotOptions(call)

            "setLocation" -> {
                // Exactly two positionals are required, in the order latitude then longitude.
                val (lat, lon) = twoValues(call, "setLocation(41.7151, 44.8271)")
                // Map plus gives the right side priority, so a checked flag option with the same
                // key would replace the value before it.
                return mapOf(
                    "latitude" to DsSelectorMapper.valueText(lat),
                    "longitude" to DsSelectorMapper.valueText(lon),
                ) + checkedOptions(call, CommandRegistry.flagOptions)
            }

            "setSystemProperty" -> {
                val (name, value) = twoValues(call, "setSystemProperty(\"name\", \"value\")")
                // The first value becomes the property's key and the second its value; for example
                // setSystemProperty("a", "b") gives {a=b} plus any flag options.
                return mapOf(
                    DsSelectorMapper.valueText(name) to DsSelectorMapper.valueText(value),
                ) + checkedOptions(call, CommandRegistry.flagOptions)
            }

            "appAction" -> return appActionOptions(call)
        }
        return null
    }

    private fun twoValues(call: Expr.CallExpr, shape: String): Pair<Expr, Expr> {
        // Any count other than two fails before indexing, so the positional[1] access below cannot
        // go out of range.
        if (call.positional.size != 2) {
            DsSelectorMapper.fail(call.line, "${call.name} takes two values: $shape")
        }
        return call.positional[0] to call.positional[1]
    }

    private fun checkedOptions(
        call: Expr.CallExpr,
        allowed: Set<String>,
    ): Map<String, String> {
        // Insertion order follows the call; a repeated option keeps its last value, and the first
        // name outside allowed stops translation.
        val options = linkedMapOf<String, String>()
        for ((name, value) in call.named) {
            if (name !in allowed) {
                DsSelectorMapper.fail(
                    call.line,
                    "${call.name} has no option '$name'. Its options: ${allowed.joinToString()}",
                )
            }
            options[name] = DsSelectorMapper.valueText(value)
        }
        return options
    }

    private companion object {
        /**
         * Maps each DSL name to the engine's action name. Its keys must stay in step with the
         * names in buildOptions, because translate looks them up with getValue.
         */
        val actionNames = mapOf(
            "screenshot" to "takeScreenshot",
            "launchApp" to "launchApp",
            "setPermissions" to "setPermissions",
            "setSystemProperty" to "setSystemProperty",
            "setLocation" to "setLocation",
            "appAction" to "appAction",
        )
    }
}
