/*
 * Turns one engine command object into lines of script text, and returns null when no renderer
 * here recognises the command. toScript tries the multi-line property renderer first, then a chain
 * of single-line renderers joined by elvis operators, so the first one that returns a non-null
 * string wins. The chain runs gestures, text input (which falls back to random input), assertions,
 * waits, app lifecycle, device (which falls back to screen commands) and miscellaneous. If every
 * renderer returns null, listOfNotNull yields an empty list and takeIf turns it into null. The
 * object keeps no state, so calls need no particular order.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Renders common E2E commands directly as script lines.
 *
 * Value-level formatting comes from [SelectorFormatter], [ConditionFormatter] and [DateFunction].
 */
object CommandScriptWriter {

    /**
     * Returns the script lines for [command], or null when the command is not handled here.
     */
    fun toScript(command: E2eCommand): List<String>? =
        propertyCommands(command)
            ?: listOfNotNull(
                gestureCommand(command)
                    ?: inputCommand(command)
                    ?: assertionCommand(command)
                    ?: waitCommand(command)
                    ?: appLifecycleCommand(command)
                    ?: deviceCommand(command)
                    ?: miscCommand(command),
            ).takeIf { it.isNotEmpty() }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Renders `method(selector, key = value, ...)` for an element selector. */
    private fun buildSelectorCall(
        method: String,
        selector: E2eElementSelector,
        vararg options: Pair<String?, String?>,
    ): String {
        // matcherParts splits the selector into a matcher string and a list of modifiers. The
        // matcher becomes the first positional argument, and the modifiers go through the tail
        // parameter, after the named options.
        val (matcher, modifiers) = SelectorFormatter.matcherParts(selector)
        // The options are spread unchanged. Callers pass null as an option's value when it is at
        // its default, for example count 1 or quick false.
        return renderPairCall(method, positionalArg(matcher), *options, tail = modifiers)
    }

    /**
     * Same shape as buildSelectorCall, but for a Target rather than an E2eElementSelector. The
     * split comes from formatSelector instead of matcherParts.
     */
    private fun buildTargetCall(
        method: String,
        target: Target,
        vararg options: Pair<String?, String?>,
    ): String {
        // formatSelector returns the reference as the first element and the modifiers as the
        // second. DragAndDropCommand reads this same pair positionally.
        val (ref, modifiers) = SelectorFormatter.formatSelector(target)
        // The modifiers stay separate in the tail here. Drag instead glues them onto the
        // reference, because it has two targets.
        return renderPairCall(method, positionalArg(ref), *options, tail = modifiers)
    }

    /**
     * A null timeout stays null, so callers can pass it straight in as an option value. A non-null
     * value is rendered by formatMillis.
     */
    private fun formatTimeout(timeoutMs: Long?): String? = timeoutMs?.let { SelectorFormatter.formatMillis(it) }

    // ── property commands ────────────────────────────────────────────────────

    /** Expands multi-entry property commands to multiple lines. */
    private fun propertyCommands(command: E2eCommand): List<String>? = when (command) {
        is E2eSetVariableCommand -> command.values.map { (k, v) ->
            "val $k = ${SelectorFormatter.formatExpr(v)}"
        }
        is E2eSetSystemPropertyCommand -> command.properties.map { (k, v) ->
            renderPairCall(
                "setSystemProperty",
                positionalArg(SelectorFormatter.quote(k)),
                positionalArg(SelectorFormatter.quote(v)),
            )
        }
        else -> null
    }

    // ── gestures ──────────────────────────────────────────────────────────────

    private fun gestureCommand(command: E2eCommand): String? = when (command) {
        is TapOnCommand -> buildTargetCall(
            "tap",
            command.target,
            "count" to command.count.takeIf { it != 1 }?.toString(),
            "timeout" to formatTimeout(command.timeoutMs),
            "quick" to command.quick.takeIf { it }?.toString(),
            "offsetX" to command.offset?.x?.toString(),
            "offsetY" to command.offset?.y?.toString(),
        )

        is DoubleTapOnCommand -> buildTargetCall("doubleTap", command.target)

        is LongPressOnCommand -> buildTargetCall(
            "longPress",
            command.target,
            "duration" to formatTimeout(command.durationMs),
        )

        is SwipeCommand -> renderPairCall(
            "swipe",
            positionalArg(command.direction?.name?.lowercase()),
            "from" to command.from?.let { SelectorFormatter.formatMatcher(it) },
            "duration" to formatTimeout(command.durationMs),
        )

        is E2eScrollCommand -> renderPairCall(
            "scroll",
            positionalArg(command.direction?.name?.lowercase()),
            "from" to command.from?.let { SelectorFormatter.formatMatcher(it) },
            "speed" to command.speed?.let { quoteName(it) },
            "distance" to command.distance?.let(SelectorFormatter::formatDouble),
        )

        is ScrollUntilVisibleCommand -> buildSelectorCall(
            "scrollTo",
            command.selector,
            "direction" to command.direction?.name?.lowercase(),
            "maxScrolls" to command.maxScrolls?.toString(),
            "timeout" to formatTimeout(command.timeoutMs),
            "speed" to command.speed?.let { quoteName(it) },
            "duration" to formatTimeout(command.durationMs),
            "from" to command.from?.let { SelectorFormatter.formatMatcher(it) },
        )

        is DragAndDropCommand -> {
            // Unlike buildTargetCall, drag has two targets, so each one's modifiers are joined
            // directly onto its own reference with no separator.
            val from = SelectorFormatter.formatSelector(command.from)
            // Each pair's first element is the reference and its second is the modifier list.
            // Joining with an empty separator turns a reference r and modifiers [a, b] into rab.
            val to = SelectorFormatter.formatSelector(command.to)
            // The longPress option is non-null only when longPress is true. A false value gives
            // null, as every boolean flag in this file does.
            renderPairCall(
                "drag",
                positionalArg("${from.first}${from.second.joinToString("")}"),
                "to" to "${to.first}${to.second.joinToString("")}",
                "duration" to formatTimeout(command.durationMs),
                "longPress" to command.longPress.takeIf { it }?.toString(),
            )
        }

        is E2ePinchInCommand -> "pinchIn"
        is PinchOutCommand -> "pinchOut"
        else -> null
    }

    // ── text input ────────────────────────────────────────────────────────────

    private fun inputCommand(command: E2eCommand): String? = when (command) {
        is InputTextCommand -> renderPairCall(
            "type",
            positionalArg(SelectorFormatter.quote(command.text)),
            "into" to command.selector?.let { selectorSource(it) },
            "clearFirst" to command.clearFirst.takeIf { it }?.toString(),
            "hideKeyboard" to command.hideKeyboardAfter.takeIf { it }?.toString(),
        )

        is EraseTextCommand -> renderPairCall("erase", positionalArg("${command.characters}"))

        is E2eClearTextFieldCommand -> buildSelectorCall("clearText", command.selector)

        is CopyTextFromCommand -> buildSelectorCall("copyText", command.selector)

        is PasteTextCommand -> "paste"

        is E2eSetClipboardCommand -> renderPairCall(
            "setClipboard",
            positionalArg(SelectorFormatter.quote(command.text)),
        )

        is ExtractTextCommand -> {
            // asNumber picks which reader function the script calls. For example, into "total"
            // with asNumber true renders val total = numberOf(matcher), and with asNumber false it
            // renders textOf in its place.
            val func = if (command.asNumber) "numberOf" else "textOf"
            "val ${command.into} = $func(${SelectorFormatter.formatMatcher(command.selector)})"
        }

        else -> randomInputCommand(command)
    }

    /**
     * Reached only from inputCommand's else branch. It also handles the key, keyboard and back
     * commands, so any new input type must not be matched in both functions.
     */
    private fun randomInputCommand(command: E2eCommand): String? = when (command) {
        is InputRandomTextCommand -> "type(randomText(${command.length}))"
        is InputRandomNumberCommand -> "type(randomNumber(${command.length}))"
        is E2eInputRandomEmailCommand -> "type(randomEmail(${SelectorFormatter.quote(command.domain)}))"
        is E2eInputRandomNameCommand -> "type(randomName())"
        is PressKeyCommand -> command.key.takeIf { identifierPattern().matches(it) }?.let {
            // Keys that fail identifierPattern() give null, and because no later group handles
            // PressKeyCommand, toScript returns null for them.
            renderPairCall("pressKey", positionalArg(it))
        }
        is HideKeyboardCommand -> "hideKeyboard"
        is BackCommand -> "back"
        else -> null
    }

    /**
     * Returns the quoted label when the selector sets nothing but a label;
     * otherwise the full matcher.
     */
    private fun selectorSource(selector: E2eElementSelector): String {
        // Read once into a local so that the null check and the constructor call use the same
        // value.
        val label = selector.label
        // The short form is used only when the == check against a selector built from the label
        // alone holds. A selector with any further setting gets the full matcher from the last
        // line.
        if (label != null && selector == E2eElementSelector(label = label)) {
            // If quote returns null for the label, this branch does not return, and control falls
            // through to formatMatcher.
            SelectorFormatter.quote(label)?.let { return it }
        }
        // Used for every selector that is not label-only. InputTextCommand passes it as the into
        // option, and the option is left null when the command has no selector.
        return SelectorFormatter.formatMatcher(selector)
    }

    // ── assertions ───────────────────────────────────────────────────────────

    private fun assertionCommand(command: E2eCommand): String? = when (command) {
        is AssertVisibleCommand -> buildSelectorCall("assertVisible", command.selector)
        is AssertNotVisibleCommand -> buildSelectorCall("assertNotVisible", command.selector)
        is AssertEnabledCommand -> buildSelectorCall("assertEnabled", command.selector)
        is AssertDisabledCommand -> buildSelectorCall("assertDisabled", command.selector)
        is AssertCheckedCommand -> buildSelectorCall("assertChecked", command.selector)
        is AssertNotCheckedCommand -> buildSelectorCall("assertNotChecked", command.selector)
        is AssertFocusedCommand -> buildSelectorCall("assertFocused", command.selector)

        is AssertTextEqualsCommand -> {
            // The expected text is quoted and passed as the named option equals after the
            // selector's matcher.
            buildSelectorCall("assertText", command.selector, "equals" to SelectorFormatter.quote(command.expected))
        }

        is AssertCountCommand -> {
            // The count goes into the options vararg as a positional argument rather than a named
            // key. Its integer value is put into the string with no formatting.
            buildSelectorCall("assertCount", command.selector, positionalArg("${command.count}"))
        }

        is AssertContainsTextCommand -> "assertVisible(contains(${SelectorFormatter.quote(command.text)}))"

        is AssertThatCommand -> {
            // The comparison is formatted by formatAssertion. The tolerance is passed through
            // exactly as stored on the command, without the quoting or formatting other options
            // get.
            renderPairCall(
                "assertThat",
                positionalArg(SelectorFormatter.formatAssertion(command.comparison)),
                "tolerance" to command.tolerance,
            )
        }

        else -> null
    }

    // ── waits ─────────────────────────────────────────────────────────────────

    private fun waitCommand(command: E2eCommand): String? = when (command) {
        is WaitUntilVisibleCommand -> buildSelectorCall(
            "waitFor",
            command.selector,
            "timeout" to formatTimeout(command.timeoutMs),
        )

        is E2eWaitUntilNotVisibleCommand -> buildSelectorCall(
            "waitUntilGone",
            command.selector,
            "timeout" to formatTimeout(command.timeoutMs),
        )

        is WaitForTextCommand -> renderPairCall(
            "waitFor",
            positionalArg("contains(${SelectorFormatter.quote(command.text)})"),
            "timeout" to formatTimeout(command.timeoutMs),
        )

        is WaitForCommand -> {
            // visible is checked before notVisible, so a command that sets both renders only a
            // waitFor call. In this command, durationMs acts as the timeout.
            if (command.until?.visible != null) {
                // Smart casting lets command.until.visible be passed as non-null, because the
                // condition above has just checked it.
                buildSelectorCall(
                    "waitFor",
                    command.until.visible,
                    "timeout" to formatTimeout(command.durationMs),
                )
            } else if (command.until?.notVisible != null) {
                // Reached only when visible is null and notVisible is set. It renders the same
                // waitUntilGone call as E2eWaitUntilNotVisibleCommand.
                buildSelectorCall(
                    "waitUntilGone",
                    command.until.notVisible,
                    "timeout" to formatTimeout(command.durationMs),
                )
            } else {
                // With no condition set, the command is a fixed pause. durationMs goes straight to
                // formatMillis, not through formatTimeout, so this branch gets a formatted string
                // rather than a nullable one.
                renderPairCall("wait", positionalArg(SelectorFormatter.formatMillis(command.durationMs)))
            }
        }

        is WaitForAnimationToEndCommand -> {
            // Passes a null timeout when timeoutMs is null, so the call carries only the timeout
            // option or nothing at all.
            renderPairCall("waitForAnimations", "timeout" to formatTimeout(command.timeoutMs))
        }

        is E2eWaitUntilIdleCommand -> {
            // Same rule as waitForAnimations: the only argument is the optional timeout.
            renderPairCall("waitForIdle", "timeout" to formatTimeout(command.timeoutMs))
        }

        is E2eWaitForValueCommand -> renderPairCall(
            "waitForValue",
            positionalArg(
                text = if (command.key.startsWith("@")) command.key else SelectorFormatter.quote(command.key),
            ),
            "equals" to command.equals?.let { SelectorFormatter.quote(it) },
            "contains" to command.contains?.let { SelectorFormatter.quote(it) },
            "timeout" to command.timeoutMs.takeIf { it != 60_000L }?.let { formatTimeout(it) },
            "interval" to command.intervalMs.takeIf { it != 3_000L }?.let { formatTimeout(it) },
        )

        else -> null
    }

    // ── app lifecycle ─────────────────────────────────────────────────────────

    private fun appLifecycleCommand(command: E2eCommand): String? = when (command) {
        is LaunchAppCommand -> renderPairCall(
            "launchApp",
            positionalArg(command.appId?.let { SelectorFormatter.quote(it) }),
            "androidAppId" to command.androidAppId?.let { SelectorFormatter.quote(it) },
            "iosAppId" to command.iosAppId?.let { SelectorFormatter.quote(it) },
            "clearState" to command.clearState.takeIf { it }?.toString(),
            "keepFiles" to
                command.keepFiles.takeIf { it.isNotEmpty() }
                    ?.joinToString(", ", prefix = "[", postfix = "]") { SelectorFormatter.quote(it) },
            "stopApp" to command.stopApp.takeIf { !it }?.toString(),
            "permissions" to
                command.permissions
                    .takeIf { it.isNotEmpty() }
                    ?.mapValues { permissionValue(it.value) }
                    ?.let { formatArgs(it) },
            "arguments" to
                command.arguments
                    .takeIf { it.isNotEmpty() }
                    ?.let { formatArgs(it) },
            "flags" to
                command.flags
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString(", ", prefix = "[", postfix = "]") { SelectorFormatter.quote(it) },
            "environment" to
                command.environment
                    .takeIf { it.isNotEmpty() }
                    ?.let { formatArgs(it) },
        )

        is E2eStopAppCommand -> {
            // appId is optional. When it is null, the positional argument is built from null.
            renderPairCall(
                "stopApp",
                positionalArg(command.appId?.let { SelectorFormatter.quote(it) }),
            )
        }

        is E2eClearStateCommand -> {
            // Mirrors stopApp, with the same optional quoted appId.
            renderPairCall(
                "clearState",
                positionalArg(command.appId?.let { SelectorFormatter.quote(it) }),
            )
        }

        is E2eOpenLinkCommand -> {
            // The URL is quoted as given, and no other option is rendered.
            renderPairCall("openLink", positionalArg(SelectorFormatter.quote(command.url)))
        }

        is InstallAppCommand -> {
            // The install path is quoted as its only argument.
            renderPairCall("installApp", positionalArg(SelectorFormatter.quote(command.path)))
        }

        is UninstallAppCommand -> {
            // Same optional appId handling as stopApp and clearState.
            renderPairCall(
                "uninstallApp",
                positionalArg(command.appId?.let { SelectorFormatter.quote(it) }),
            )
        }

        is AppActionCommand -> {
            // The timeout is passed as null when it equals 60_000L, so 60000 gives null while 5000
            // is formatted. args is formatted by formatArgs only when it is non-empty.
            renderPairCall(
                "appAction",
                positionalArg(SelectorFormatter.quote(command.name)),
                "timeout" to formatTimeout(command.timeoutMs.takeIf { it != 60_000L }),
                "args" to command.args.takeIf { it.isNotEmpty() }?.let(::formatArgs),
            )
        }

        is E2ePermissionsCommand -> renderCall(
            "setPermissions",
            command.permissions
                .map { (name, action) -> quoteName(name) to permissionValue(action) }
                .plus("appId" to command.appId?.let { SelectorFormatter.quote(it) }),
        )

        else -> null
    }

    /**
     * Only GRANT maps to "true", and every other action maps to "false". LaunchAppCommand and
     * E2ePermissionsCommand both use this mapping.
     */
    private fun permissionValue(action: E2ePermissionAction): String =
        if (action == E2ePermissionAction.GRANT) "true" else "false"

    // ── device ────────────────────────────────────────────────────────────────

    private fun deviceCommand(command: E2eCommand): String? = when (command) {
        // Device actions via CommandTranslator
        is DeviceActionCommand -> CommandTranslator.translate(command)
        is SetLocationCommand -> {
            "setLocation(${SelectorFormatter.formatDouble(command.latitude)}, " +
                    "${SelectorFormatter.formatDouble(command.longitude)})"
        }
        is SetDeviceOrientationCommand -> {
            // The orientation goes through quoteName, not SelectorFormatter.quote, the same helper
            // used for the scroll speed and permission names.
            renderPairCall(
                "setOrientation",
                positionalArg(quoteName(command.orientation)),
            )
        }
        is SetFontScaleCommand -> renderPairCall("setFontScale", positionalArg(SelectorFormatter.formatDouble(command.scale)))
        is AddContactCommand -> renderPairCall(
            "addContact",
            positionalArg(SelectorFormatter.quote(command.contact.name)),
            "phone" to command.contact.phone?.let { SelectorFormatter.quote(it) },
            "email" to command.contact.email?.let { SelectorFormatter.quote(it) },
        )
        is DeleteContactsCommand -> {
            // The contact name is quoted and is the only argument.
            renderPairCall("deleteContacts", positionalArg(SelectorFormatter.quote(command.name)))
        }
        is AddMediaCommand -> renderPairCall("addMedia", positionalArg(SelectorFormatter.quote(command.path)))
        is DateCommand -> {
            "val ${command.into} = ${DateFunction.toDateCall(command.format, SelectorFormatter::quote)}"
        }
        is ReadFileCommand -> "val ${command.into} = ${fileSelectorCall("read", command.target)}"
        is FileExistsCommand -> "val ${command.into} = ${fileSelectorCall("file", command.target)}.exists()"

        is E2eChangeFileCommand -> {
            // Builds the file locator call through fileSelectorCall with method "file", the same
            // form FileExistsCommand uses before its .exists() suffix.
            val file = fileSelectorCall("file", command.target)
            // The method appended after the dot is the change's wireName, taken as is.
            val method = command.change.wireName
            // With no text, arg becomes empty and the line ends in an empty call such as
            // file(...).method(). Otherwise the quoted text sits inside the parentheses.
            val arg = command.text?.let { SelectorFormatter.quote(it) }.orEmpty()
            "$file.$method($arg)"
        }

        is PushFileCommand -> {
            // Only the file name is required. content, path and appId each pass null when they are
            // absent on the command.
            renderPairCall(
                "pushFile",
                positionalArg(SelectorFormatter.quote(command.name)),
                "content" to command.content?.let { SelectorFormatter.quote(it) },
                "path" to command.path?.let { SelectorFormatter.quote(it) },
                "appId" to command.appId?.let { SelectorFormatter.quote(it) },
            )
        }

        else -> screenCommand(command)
    }

    /**
     * Shared by ReadFileCommand, FileExistsCommand and E2eChangeFileCommand, so all three render
     * the file locator, folder and appId the same way.
     */
    private fun fileSelectorCall(
        method: String,
        target: E2eAppFileTarget,
    ): String {
        // A path wins over a regex when both are set. Because the elvis operator applies to the
        // whole let chain, a path for which quote returns null also falls back to the regex form.
        val locator = target.path?.let(SelectorFormatter::quote) ?: "regex(${SelectorFormatter.quote(target.regex.orEmpty())})"
        // The folder option is null when the folder is E2eAppFolder.FILES. Any other folder is
        // rendered by folderName().
        return renderPairCall(
            method,
            positionalArg(locator),
            "folder" to target.folder.takeIf { it != E2eAppFolder.FILES }?.folderName(),
            "appId" to target.appId?.let(SelectorFormatter::quote),
        )
    }

    // ── screen / interrupts ───────────────────────────────────────────────────

    private fun screenCommand(command: E2eCommand): String? = when (command) {
        is E2eClearNotificationsCommand -> "clearNotifications"
        is OpenNotificationsCommand -> "openNotifications"

        is TakeScreenshotCommand -> {
            // Both the name and the crop are optional. The crop selector is rendered as a full
            // matcher, not the label short form.
            renderPairCall(
                "screenshot",
                positionalArg(command.name?.let { SelectorFormatter.quote(it) }),
                "crop" to command.crop?.let { SelectorFormatter.formatMatcher(it) },
            )
        }

        is StartRecordingCommand -> {
            // The recording name is optional and is quoted when present.
            renderPairCall("startRecording", positionalArg(command.name?.let { SelectorFormatter.quote(it) }))
        }

        is StopRecordingCommand -> "stopRecording"

        is ShellCommand -> {
            // The whole shell command string is quoted as a single argument, with no splitting.
            renderPairCall("shell", positionalArg(SelectorFormatter.quote(command.command)))
        }

        else -> null
    }

    // ── misc ──────────────────────────────────────────────────────────────────

    private fun miscCommand(command: E2eCommand): String? = when (command) {
        is LogCommand -> renderPairCall("log", positionalArg(SelectorFormatter.quote(command.message)))

        is ImportCommand -> "use(@profile.${command.profile})"

        is SetLanguageCommand -> renderPairCall(
            "setLanguage",
            positionalArg(SelectorFormatter.quote(command.language)),
            "app" to command.app?.let { SelectorFormatter.quote(it) },
        )

        is DismissInterruptingDialogsCommand -> renderPairCall(
            "dismissInterruptingDialogs",
            positionalArg("${command.enabled}"),
        )

        is SkipIfCommand -> renderPairCall(
            "skipIf",
            positionalArg(ConditionFormatter.formatSkipIfCondition(command)),
        )

        else -> null
    }
}
