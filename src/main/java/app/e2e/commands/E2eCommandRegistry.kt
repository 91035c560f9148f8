/*
 * Turns each parsed test step into an engine command by looking up a parser under the step's
 * action name. parse tries the registered map first, then the simple-command fallback. Only when
 * both miss does it return an unsupported command that keeps the step's raw text. Registered
 * parsers come from this object and from the imported helper objects, and all share the same
 * E2eStep-to-E2eCommand shape. Many local parsers follow one pattern: take a named param or the
 * positional argument, strip quotes, and use a fixed default when a number fails to parse. The two
 * sources are not always tried in the same order.
 */
package app.e2e.commands

import app.e2e.commands.CommandParsers.parseExtractText
import app.e2e.commands.CommandParsers.parseTakeScreenshot
import app.e2e.commands.DateCommandExecutor.parseDateValue
import app.e2e.commands.E2eCommandFactory.parseAssertCount
import app.e2e.commands.E2eCommandFactory.parseWaitFor
import app.e2e.commands.E2eCommandFactory.parseWaitForText
import app.e2e.commands.LaunchAppParser.parseLaunchApp
import app.e2e.commands.LaunchAppParser.parsePermissions
import app.e2e.commands.LocationArgs.latitudeRange
import app.e2e.commands.LocationArgs.longitudeRange
import app.e2e.commands.LocationArgs.parseCoordinate
import app.e2e.commands.LocationArgs.parseTimeout
import app.e2e.commands.SelectorParser.buildSelector
import app.e2e.commands.SelectorParser.buildTarget
import app.e2e.commands.SelectorParser.parseSelectorOrText
import app.e2e.commands.SelectorParser.parseTarget
import app.e2e.commands.SimpleCommands.simpleCommandNames
import app.e2e.commands.StepArgs.ifNotBlank as nullIfBlank
import app.e2e.commands.StepArgs.stripQuotes
import app.e2e.commands.WaitForValueExecutor.parseWaitForValue
import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Maps command names to their parsers.
 *
 * Names without a registered parser fall back to the generic device action parser when they are
 * known simple commands; anything else becomes an [E2eUnsupportedCommand]. Step options are
 * checked before a resolved parser runs.
 */
internal object E2eCommandRegistry {
    /**
     * Built once when the object is first used. registerWithAlias registers one parser under two names, so
     * each alias parses exactly like its partner.
     */
    private val commandParsers = buildMap<String, CommandParser> {
        // The launchApp and permissions parsers are imported from LaunchAppParser rather than
        // defined below, so their argument rules live there.
        register("launchApp", CommandParser(::parseLaunchApp))
        // stopApp and killApp both reach parseStopApp, where the package argument is optional.
        registerWithAlias("stopApp", "killApp", CommandParser(::parseStopApp))
        register("clearState", CommandParser(::parseClearState))
        register("installApp", CommandParser(::parseInstallApp))
        register("uninstallApp", CommandParser(::parseUninstallApp))
        registerWithAlias("permissions", "setPermissions", CommandParser(::parsePermissions))
        register("tapOn", CommandParser(::parseTapOn))
        register("longPressOn", CommandParser(::parseLongPress))
        register("doubleTapOn", CommandParser(::parseDoubleTap))
        register("inputText", CommandParser(::parseInputText))
        register("eraseText", CommandParser(::parseEraseText))
        register("pressKey", CommandParser(::parsePressKey))
        register("back", CommandParser(::parseBack))
        register("hideKeyboard", CommandParser(::parseHideKeyboard))
        register("pasteText", CommandParser(::parsePasteText))
        register("setClipboard", CommandParser(::parseSetClipboard))
        register("setSystemProperty", CommandParser(::parseSetSystemProperty))
        register("appAction", CommandParser(::parseAppAction))
        register("dragAndDrop", CommandParser(::parseDragAndDrop))
        register("pinchIn", CommandParser(::parsePinchIn))
        register("pinchOut", CommandParser(::parsePinchOut))
        register("inputRandomText", CommandParser(::parseInputRandomText))
        register("inputRandomNumber", CommandParser(::parseInputRandomNumber))
        register("inputRandomEmail", CommandParser(::parseInputRandomEmail))
        register("inputRandomName", CommandParser(::parseInputRandomName))
        register("assertVisible", CommandParser(::parseAssertVisible))
        register("assertNotVisible", CommandParser(::parseAssertNotVisible))
        register("assertContainsText", CommandParser(::parseAssertContainsText))
        // assertCount, waitFor and waitForText use parsers imported from E2eCommandFactory; they
        // sit among the local assert and wait parsers only for grouping.
        register("assertCount", CommandParser(::parseAssertCount))
        register("assertEnabled", CommandParser(::parseAssertEnabled))
        register("assertDisabled", CommandParser(::parseAssertDisabled))
        register("assertChecked", CommandParser(::parseAssertChecked))
        register("assertNotChecked", CommandParser(::parseAssertNotChecked))
        register("assertTextEquals", CommandParser(::parseAssertTextEquals))
        register("assertFocused", CommandParser(::parseAssertFocused))
        register("waitUntilVisible", CommandParser(::parseWaitUntilVisible))
        register("waitUntilNotVisible", CommandParser(::parseWaitUntilNotVisible))
        register("waitForText", CommandParser(::parseWaitForText))
        register("waitForAnimationToEnd", CommandParser(::parseWaitForAnimationToEnd))
        register("waitFor", CommandParser(::parseWaitFor))
        register("waitUntilIdle", CommandParser(::parseWaitUntilIdle))
        // waitForValue's parser comes from WaitForValueExecutor, and dateValue's parser further
        // down comes from DateCommandExecutor.
        register("waitForValue", CommandParser(::parseWaitForValue))
        register("scroll", CommandParser(::parseScroll))
        register("swipe", CommandParser(::parseSwipe))
        register("scrollUntilVisible", CommandParser(::parseScrollUntilVisible))
        // takeScreenshot and extractText are parsed by functions imported from CommandParsers.
        register("takeScreenshot", CommandParser(::parseTakeScreenshot))
        register("compareScreenshot", CommandParser(::parseCompareScreenshot))
        register("startRecording", CommandParser(::parseStartRecording))
        register("stopRecording", CommandParser(::parseStopRecording))
        register("extractText", CommandParser(::parseExtractText))
        register("copyTextFrom", CommandParser(::parseCopyTextFrom))
        register("clearTextField", CommandParser(::parseClearTextField))
        register("setLocation", CommandParser(::parseSetLocation))
        register("setDeviceOrientation", CommandParser(::parseSetDeviceOrientation))
        register("setFontScale", CommandParser(::parseSetFontScale))
        register("setDarkMode", CommandParser(::parseSetDarkMode))
        register("setLightMode", CommandParser(::parseSetLightMode))
        register("clearNotifications", CommandParser(::parseClearNotifications))
        register("openNotifications", CommandParser(::parseOpenNotifications))
        register("shell", CommandParser(::parseShell))
        register("openLink", CommandParser(::parseOpenLink))
        register("addContact", CommandParser(::parseAddContact))
        register("deleteContacts", CommandParser(::parseDeleteContacts))
        register("addMedia", CommandParser(::parseAddMedia))
        register("pushFile", CommandParser(::parsePushFile))
        register("readFile", CommandParser(::parseReadFile))
        register("fileExists", CommandParser(::parseFileExists))
        register("dateValue", CommandParser(::parseDateValue))
        register("changeFile", CommandParser(::parseChangeFile))
        register("setLanguage", CommandParser(::parseSetLanguage))
        register("dismissInterruptingDialogs", CommandParser(::parseDismissInterruptingDialogs))
        // The flow-control and utility steps (import, log, retry, forEach, skipIf, runIf) are
        // registered in the same map as device commands, so parse treats them exactly the same
        // way.
        register("import", CommandParser(::parseImport))
        register("log", CommandParser(::parseLog))
        register("retry", CommandParser(::parseRetry))
        register("forEach", CommandParser(::parseForEach))
        register("skipIf", CommandParser(::parseSkipIf))
        register("runIf", CommandParser(::parseRunIf))
    }

    /**
     * Returns a command for every step and never returns null: a known parser's result, the
     * generic device action, or an unsupported-command placeholder.
     */
    fun parse(call: E2eStep): E2eCommand {
        // A map entry wins over the simple-command fallback, so a name found in both uses its
        // registered parser. For example, action "foo" in neither gives E2eUnsupportedCommand(name
        // = "foo") and skips checkOptions.
        val parser = commandParsers[call.action]
            ?: if (call.action in simpleCommandNames) CommandParser(::parseDeviceAction) else null
            ?: return E2eUnsupportedCommand(
                commandId = call.name,
                source = call.location,
                name = call.action,
                raw = call.raw
            )

        // Runs only after a parser is resolved, so unsupported steps never reach option checking.
        // Running it before parser.parse means the options are examined before any command object
        // is built.
        checkOptions(call)
        return parser.parse(call)
    }

    /**
     * Passes this map to LocationArgs.addParser, which does the actual insertion under the given
     * name.
     */
    private fun MutableMap<String, CommandParser>.register(name: String, parser: CommandParser) = LocationArgs.addParser(this, name, parser)

    /**
     * Passes this map to LocationArgs.addParserAliases, which stores one parser under both names.
     */
    private fun MutableMap<String, CommandParser>.registerWithAlias(name: String, alias: String, parser: CommandParser) = LocationArgs.addParserAliases(this, name, alias, parser)

    /**
     * When nullIfBlank yields null for the argument, the command gets a null package; otherwise it
     * gets the argument with its quotes stripped.
     */
    private fun parseStopApp(call: E2eStep): E2eCommand = E2eStopAppCommand(
        call.name, call.location,
        nullIfBlank(call.argument)?.let(::stripQuotes)
    )

    private fun parseClearState(call: E2eStep): E2eCommand = E2eClearStateCommand(
        call.name, call.location,
        nullIfBlank(call.argument)?.let(::stripQuotes)
    )

    /**
     * A "path" param takes priority over the positional argument, and the chosen value is
     * quote-stripped either way.
     */
    private fun parseInstallApp(call: E2eStep): E2eCommand {
        val path = call.params["path"] ?: call.argument
        return InstallAppCommand(call.name, call.location, stripQuotes(path))
    }

    private fun parseUninstallApp(call: E2eStep): E2eCommand = UninstallAppCommand(
        call.name, call.location,
        nullIfBlank(call.argument)?.let(::stripQuotes)
    )

    /**
     * Duration must parse as a Long. A value such as "1s" becomes null rather than an error.
     */
    private fun parseLongPress(call: E2eStep): E2eCommand {
        val target = buildTarget(call.argument, call.params)
        val duration = call.params["duration"]?.toLongOrNull()
        return LongPressOnCommand(call.name, call.location, target, duration)
    }

    private fun parseDoubleTap(call: E2eStep): E2eCommand = DoubleTapOnCommand(
        call.name, call.location,
        buildTarget(call.argument, call.params)
    )

    /**
     * Checks the positional argument before the "characters" param. A quoted argument "5" gives 5.
     * An argument "abc" with characters=3 gives 3. With neither present, one character is erased.
     */
    private fun parseEraseText(call: E2eStep): E2eCommand {
        val characters = nullIfBlank(call.argument)?.let(::stripQuotes)?.toIntOrNull()
            ?: call.params["characters"]?.toIntOrNull()
            ?: 1
        return EraseTextCommand(call.name, call.location, characters)
    }

    /**
     * Takes no param lookup; the key name is only the quote-stripped argument.
     */
    private fun parsePressKey(call: E2eStep): E2eCommand = PressKeyCommand(
        call.name, call.location,
        stripQuotes(call.argument)
    )

    private fun parseBack(call: E2eStep): E2eCommand = BackCommand(call.name, call.location)

    private fun parseHideKeyboard(call: E2eStep): E2eCommand = HideKeyboardCommand(call.name, call.location)

    private fun parsePasteText(call: E2eStep): E2eCommand = PasteTextCommand(call.name, call.location)

    /**
     * A "text" param overrides the argument.
     */
    private fun parseSetClipboard(call: E2eStep): E2eCommand {
        val text = call.params["text"] ?: call.argument
        return E2eSetClipboardCommand(call.name, call.location, stripQuotes(text))
    }

    /**
     * A missing from or to becomes parseTarget(""). longPress is true only for a case-insensitive
     * "true", and a missing param compares as null and gives false.
     */
    private fun parseDragAndDrop(call: E2eStep): E2eCommand {
        val from = parseTarget(call.params["from"] ?: "")
        val to = parseTarget(call.params["to"] ?: "")
        val duration = call.params["duration"]?.toLongOrNull()
        val longPress = call.params["longPress"].equals("true", ignoreCase = true)
        return DragAndDropCommand(call.name, call.location, from, to, duration, longPress)
    }

    private fun parsePinchIn(call: E2eStep): E2eCommand = E2ePinchInCommand(call.name, call.location)

    private fun parsePinchOut(call: E2eStep): E2eCommand = PinchOutCommand(call.name, call.location)

    /**
     * The argument has priority over the "length" param; the length falls back to 10 when neither
     * is an integer.
     */
    private fun parseInputRandomText(call: E2eStep): E2eCommand {
        val length = nullIfBlank(call.argument)?.let(::stripQuotes)?.toIntOrNull()
            ?: call.params["length"]?.toIntOrNull()
            ?: 10
        return InputRandomTextCommand(call.name, call.location, length)
    }

    /**
     * Same lookup order as random text, but the default length is 6.
     */
    private fun parseInputRandomNumber(call: E2eStep): E2eCommand {
        val length = nullIfBlank(call.argument)?.let(::stripQuotes)?.toIntOrNull()
            ?: call.params["length"]?.toIntOrNull()
            ?: 6
        return InputRandomNumberCommand(call.name, call.location, length)
    }

    /**
     * Unlike the random text parsers, the "domain" param is checked before the argument, then
     * "test.example.com" is used.
     */
    private fun parseInputRandomEmail(call: E2eStep): E2eCommand {
        val domain = call.params["domain"]
            ?: nullIfBlank(call.argument)?.let(::stripQuotes)
            ?: "test.example.com"
        return E2eInputRandomEmailCommand(call.name, call.location, domain)
    }

    private fun parseInputRandomName(call: E2eStep): E2eCommand =
        E2eInputRandomNameCommand(call.name, call.location)

    /**
     * buildSelector receives both the argument and the params, so a selector can come from either
     * form of the step.
     */
    private fun parseAssertVisible(call: E2eStep): E2eCommand = AssertVisibleCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    private fun parseAssertNotVisible(call: E2eStep): E2eCommand = AssertNotVisibleCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    private fun parseAssertContainsText(call: E2eStep): E2eCommand {
        val text = call.params["text"] ?: call.argument
        return AssertContainsTextCommand(call.name, call.location, stripQuotes(text))
    }

    private fun parseAssertEnabled(call: E2eStep): E2eCommand = AssertEnabledCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    private fun parseAssertDisabled(call: E2eStep): E2eCommand = AssertDisabledCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    private fun parseAssertChecked(call: E2eStep): E2eCommand = AssertCheckedCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    private fun parseAssertNotChecked(call: E2eStep): E2eCommand = AssertNotCheckedCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    /**
     * Without an "expected" or "equals" param, the quote-stripped argument is used as the expected
     * text while also feeding buildSelector. "expected" wins over "equals".
     */
    private fun parseAssertTextEquals(call: E2eStep): E2eCommand {
        val selector = buildSelector(call.argument, call.params)
        val expected = call.params["expected"]
            ?: call.params["equals"]
            ?: stripQuotes(call.argument)
        return AssertTextEqualsCommand(call.name, call.location, selector, expected)
    }

    private fun parseAssertFocused(call: E2eStep): E2eCommand = AssertFocusedCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    /**
     * A missing or non-numeric timeout is passed as null, leaving the wait length to the command.
     */
    private fun parseWaitUntilVisible(call: E2eStep): E2eCommand {
        val selector = buildSelector(call.argument, call.params)
        val timeout = call.params["timeout"]?.toLongOrNull()
        return WaitUntilVisibleCommand(call.name, call.location, selector, timeout)
    }

    private fun parseWaitUntilNotVisible(call: E2eStep): E2eCommand {
        val selector = buildSelector(call.argument, call.params)
        val timeout = call.params["timeout"]?.toLongOrNull()
        return E2eWaitUntilNotVisibleCommand(call.name, call.location, selector, timeout)
    }

    private fun parseWaitForAnimationToEnd(call: E2eStep): E2eCommand {
        val timeout = call.params["timeout"]?.toLongOrNull()
        return WaitForAnimationToEndCommand(call.name, call.location, timeout)
    }

    /**
     * Here the "timeout" param is checked before the argument, the reverse of the eraseText order.
     */
    private fun parseWaitUntilIdle(call: E2eStep): E2eCommand {
        val timeout = call.params["timeout"]?.toLongOrNull()
            ?: nullIfBlank(call.argument)?.let(::stripQuotes)?.toLongOrNull()
        return E2eWaitUntilIdleCommand(call.name, call.location, timeout)
    }

    /**
     * The threshold defaults to 0.01 when the param is missing or not a valid Double.
     */
    private fun parseCompareScreenshot(call: E2eStep): E2eCommand {
        val baseline = stripQuotes(call.params["baseline"] ?: call.argument)
        val threshold = call.params["threshold"]?.toDoubleOrNull() ?: 0.01
        return E2eCompareScreenshotCommand(call.name, call.location, baseline, threshold)
    }

    /**
     * The recording name is optional and follows the same blank-to-null rule as stopApp.
     */
    private fun parseStartRecording(call: E2eStep): E2eCommand = StartRecordingCommand(
        call.name, call.location,
        nullIfBlank(call.argument)?.let(::stripQuotes)
    )

    private fun parseStopRecording(call: E2eStep): E2eCommand = StopRecordingCommand(call.name, call.location)

    private fun parseCopyTextFrom(call: E2eStep): E2eCommand = CopyTextFromCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    private fun parseClearTextField(call: E2eStep): E2eCommand = E2eClearTextFieldCommand(
        call.name, call.location,
        buildSelector(call.argument, call.params)
    )

    /**
     * Each coordinate is given its param key, its positional index (0 for latitude, 1 for
     * longitude) and its allowed range.
     */
    private fun parseSetLocation(call: E2eStep): E2eCommand = SetLocationCommand(
        call.name, call.location,
        parseCoordinate(call, "latitude", 0, latitudeRange),
        parseCoordinate(call, "longitude", 1, longitudeRange)
    )

    /**
     * Lowercasing makes "Landscape" and "LANDSCAPE" yield the same orientation string.
     */
    private fun parseSetDeviceOrientation(call: E2eStep): E2eCommand {
        val orientation = stripQuotes(call.params["orientation"] ?: call.argument)
            .lowercase()
        return SetDeviceOrientationCommand(call.name, call.location, orientation)
    }

    /**
     * Quotes are stripped before parsing, so a quoted "1.5" gives 1.5; anything non-numeric gives
     * 1.0.
     */
    private fun parseSetFontScale(call: E2eStep): E2eCommand {
        val scale = stripQuotes(call.params["scale"] ?: call.argument).toDoubleOrNull()
        return SetFontScaleCommand(call.name, call.location, scale ?: 1.0)
    }

    /**
     * Dark and light mode reuse DeviceActionCommand with fixed action strings instead of having
     * their own command types.
     */
    private fun parseSetDarkMode(call: E2eStep): E2eCommand =
        DeviceActionCommand(call.name, call.location, "darkMode")

    private fun parseSetLightMode(call: E2eStep): E2eCommand =
        DeviceActionCommand(call.name, call.location, "lightMode")

    private fun parseClearNotifications(call: E2eStep): E2eCommand =
        E2eClearNotificationsCommand(call.name, call.location)

    private fun parseOpenNotifications(call: E2eStep): E2eCommand =
        OpenNotificationsCommand(call.name, call.location)

    /**
     * The shell text is passed through unchanged apart from quote stripping, and a "command" param
     * overrides the argument.
     */
    private fun parseShell(call: E2eStep): E2eCommand {
        val command = call.params["command"] ?: call.argument
        return ShellCommand(call.name, call.location, stripQuotes(command))
    }

    /**
     * A "link" param overrides the argument.
     */
    private fun parseOpenLink(call: E2eStep): E2eCommand {
        val link = call.params["link"] ?: call.argument
        return E2eOpenLinkCommand(call.name, call.location, stripQuotes(link))
    }

    /**
     * Same param-then-argument rule as installApp, using the "path" key.
     */
    private fun parseAddMedia(call: E2eStep): E2eCommand {
        val path = call.params["path"] ?: call.argument
        return AddMediaCommand(call.name, call.location, stripQuotes(path))
    }

    /**
     * Stripping quotes before nullIfBlank lets a quoted empty app value such as "" end up null.
     */
    private fun parseSetLanguage(call: E2eStep): E2eCommand {
        val language = stripQuotes(call.params["language"] ?: call.argument)
        val app = call.params["app"]?.let(::stripQuotes)?.let(::nullIfBlank)
        return SetLanguageCommand(call.name, call.location, language, app)
    }

    /**
     * DsTokenRules.extractProfile is tried on the raw argument first; when it yields null, the
     * quote-stripped argument is used as the profile.
     */
    private fun parseImport(call: E2eStep): E2eCommand {
        val profile = DsTokenRules.extractProfile(call.argument)
            ?: stripQuotes(call.argument)
        return ImportCommand(call.name, call.location, profile)
    }

    private fun parseLog(call: E2eStep): E2eCommand {
        val message = call.params["message"] ?: call.argument
        return LogCommand(call.name, call.location, stripQuotes(message))
    }

    /**
     * The "times" param is checked before the argument, and the retry count falls back to 3.
     */
    private fun parseRetry(call: E2eStep): E2eCommand {
        val times = call.params["times"]?.toIntOrNull()
            ?: nullIfBlank(call.argument)?.let(::stripQuotes)?.toIntOrNull()
            ?: 3
        return RetryCommand(call.name, call.location, times)
    }

    /**
     * Only the selector is parsed here.
     */
    private fun parseForEach(call: E2eStep): E2eCommand {
        val selector = buildSelector(call.argument, call.params)
        return ForEachCommand(call.name, call.location, selector)
    }

    /**
     * Both visibility conditions are optional, since parseSelectorOrText receives null when the
     * param is absent. The platform is quote-stripped and then blank-checked, as in setLanguage.
     */
    private fun parseSkipIf(call: E2eStep): E2eCommand {
        val visible = parseSelectorOrText(call.params["visible"])
        val notVisible = parseSelectorOrText(call.params["notVisible"])
        val platform = call.params["platform"]?.let(::stripQuotes)?.let(::nullIfBlank)
        return SkipIfCommand(call.name, call.location, visible, notVisible, platform, parseTimeout(call))
    }

    /**
     * Reads the same fields as skipIf and builds RunIfCommand, naming the platform and timeout
     * arguments.
     */
    private fun parseRunIf(call: E2eStep): E2eCommand {
        val visible = parseSelectorOrText(call.params["visible"])
        val notVisible = parseSelectorOrText(call.params["notVisible"])
        val platform = call.params["platform"]?.let(::stripQuotes)?.let(::nullIfBlank)
        return RunIfCommand(
            call.name, call.location, visible, notVisible,
            platform = platform,
            timeoutMs = parseTimeout(call)
        )
    }
}
