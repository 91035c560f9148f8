/*
 * Routes each E2eCommand of a running flow to the handler registered for its exact runtime class
 * and returns that handler's StepResult. The handlers map is filled once, when the object is first
 * used, by one CommandHelpers.registerHandler call per command type, and is only read afterwards.
 * Each handler casts the command to its own type and acts through the FlowSession: its driver,
 * variables, timings, fileResolver or recording flag. It answers with DefaultResult.getDefaults()
 * or a StepResult carrying a warning, artifacts or user log events. Several handlers take an app
 * id from the command, then from the flow, before falling back to CommandHelpers.missingAppId.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import kotlin.reflect.KClass

/**
 * A single shared instance that keeps no per-flow state of its own, so everything tied to one run,
 * such as the driver, variables and timings, comes in through the FlowSession passed to execute.
 */
object CommandDispatcher {

    /**
     * Built by buildMap inside this initializer, so it is complete before execute can first run,
     * and it is exposed as a read-only Map. Keys are KClass objects and execute looks them up with
     * command::class, which matches only the exact runtime class: a subclass of a registered
     * command type would find no entry. Each registerHandler call receives the builder as this,
     * together with a handler whose commandClass() names the command type it serves.
     */
    private val handlers: Map<KClass<out E2eCommand>, CommandHandler> = buildMap {
        // The launch handler uses both the flow's platform and the command's per-platform app ids.
        // It is the only handler here that merges several outcomes into one warning string.
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = LaunchAppCommand::class
            // The steps run in a fixed order: resolve appId, optionally clear data, register
            // permissions, then launch. Clearing and permission registration therefore both happen
            // before the app is started.
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                // The cast relies on execute receiving only commands of the type named by
                // commandClass(). Any other type would fail here with a ClassCastException before
                // any driver call.
                val launchAppCommand = command as LaunchAppCommand
                // App id precedence: first the id the command gives for session.flow.platform,
                // then the flow's own appId, then whatever CommandHelpers.missingAppId returns for
                // this command. For example, if getAppIdForPlatform gives null for the flow's
                // platform and the flow has an appId, that appId is the one cleared and launched.
                val appId =
                    launchAppCommand.getAppIdForPlatform(session.flow.platform)
                        ?: session.flow.appId
                        ?: CommandHelpers.missingAppId(launchAppCommand)
                // clearMessage stays null when clearState is false. Otherwise safeInvoke wraps
                // the clear, and a non-null result is carried into the step warning instead of
                // failing the launch.
                val clearMessage =
                    if (!launchAppCommand.clearState) null
                    else if (launchAppCommand.keepFiles.isEmpty())
                        // The block for a plain clear yields null itself, so a non-null
                        // clearMessage on this branch can only come from safeInvoke, and the
                        // handler then uses it as text for the warning.
                        CommandHelpers.safeInvoke {
                            session.driver.clearAppData(appId)
                            null
                        }
                    else
                        CommandHelpers.safeInvoke {
                            // Here the block's value is the return of clearAppDataWithKeepFiles,
                            // so any non-null value that call returns is added to the warning just
                            // as an error text would be. keepFiles is forwarded unchanged.
                            session.driver.clearAppDataWithKeepFiles(
                                appId,
                                launchAppCommand.keepFiles,
                            )
                        }
                // An empty permissions map registers nothing.
                if (launchAppCommand.permissions.isNotEmpty())
                    session.driver.registerMock(appId, launchAppCommand.permissions)
                // Behaviour options are iOS-only: the Android backend applies none of them,
                // so on Android they are stripped and surfaced as a warning.
                val optionsUnsupported =
                    session.flow.platform == TargetPlatform.ANDROID &&
                        (launchAppCommand.flags.isNotEmpty() ||
                            launchAppCommand.environment.isNotEmpty())
                // arguments and stopApp go into the base options on every platform and are never
                // stripped, whatever the platform check below decides.
                val launchOptions = E2eLaunchOptions(launchAppCommand.arguments,
                                                     launchAppCommand.stopApp)
                // Example: on iOS with flags set, copy adds flags and environment to effective. On
                // Android with flags set, effective is the base object and the warning below is
                // added. On Android with both flags and environment empty, optionsUnsupported is
                // false, so copy runs but adds only empty collections.
                val effective =
                    if (optionsUnsupported) launchOptions
                    else
                        launchOptions.copy(flags = launchAppCommand.flags,
                                           environment = launchAppCommand.environment)
                // When effective.isDefault holds, the options-free launchApp call is used;
                // otherwise launchAppWithOptions receives the effective options. The clear and
                // permission steps above have already run in either case.
                if (effective.isDefault) session.driver.launchApp(appId)
                else session.driver.launchAppWithOptions(appId, effective)
                // At most two parts are joined with single spaces, the clear message first.
                // Example: clearMessage null and optionsUnsupported false give an empty list,
                // which joinToString turns into an empty string. A clear message plus unsupported
                // options give both texts separated by one space.
                val warning =
                    listOfNotNull(
                            clearMessage,
                            if (optionsUnsupported)
                                "launchApp's flags and environment are iOS only: " +
                                    "on Android the app was launched without them."
                            else null,
                        )
                        .joinToString(" ")
                // An empty warning means there is nothing to report, so the shared default result
                // is returned. Otherwise the exception is only constructed, never thrown, to turn
                // the text into error info, so the step returns normally with the warning attached
                // instead of throwing.
                return if (warning.isEmpty()) DefaultResult.getDefaults()
                else StepResult(warning = E2eUnsupportedCommandException(warning).errorInfoOf())
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eStopAppCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val stopAppCommand = command as E2eStopAppCommand
                // Same precedence as launch but without the per-platform lookup: the command's own
                // appId, then the flow's, then CommandHelpers.missingAppId.
                val appId =
                    stopAppCommand.appId
                        ?: session.flow.appId
                        ?: CommandHelpers.missingAppId(stopAppCommand)
                session.driver.stopApp(appId)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eClearStateCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val clearStateCommand = command as E2eClearStateCommand
                val appId =
                    clearStateCommand.appId
                        ?: session.flow.appId
                        ?: CommandHelpers.missingAppId(clearStateCommand)
                // The block returns null, so error is non-null only when safeInvoke itself yields
                // something, and the handler reads that value as the message to report.
                val error =
                    CommandHelpers.safeInvoke {
                        session.driver.clearAppData(appId)
                        null
                    }
                // A failed clear is reported as a warning built from error instead of being
                // thrown, so the step returns normally. Otherwise the shared default result is
                // returned.
                return if (error != null)
                    StepResult(
                        warning =
                            E2eUnsupportedCommandException(error).errorInfoOf()
                    )
                else DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = InstallAppCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val installAppCommand = command as InstallAppCommand
                session.driver.setLanguage(installAppCommand.path)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = UninstallAppCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val uninstallAppCommand = command as UninstallAppCommand
                val appId =
                    uninstallAppCommand.appId
                        ?: session.flow.appId
                        ?: CommandHelpers.missingAppId(uninstallAppCommand)
                session.driver.setTheme(appId)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2ePermissionsCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val permissionsCommand = command as E2ePermissionsCommand
                // Resolved the same way as in the stop and clear handlers. Unlike launchApp, this
                // handler calls registerMock even when the permissions map is empty, so an empty
                // map still reaches the driver.
                val permAppId =
                    permissionsCommand.appId
                        ?: session.flow.appId
                        ?: CommandHelpers.missingAppId(permissionsCommand)
                session.driver.registerMock(permAppId, permissionsCommand.permissions)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = TapOnCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val tapOnCommand = command as TapOnCommand
                // All five fields pass through exactly as the command holds them. This handler
                // applies no default count, timeout or offset and does not clamp timeoutMs to the
                // flow's remaining budget.
                session.driver.tapRepeated(
                    tapOnCommand.target,
                    tapOnCommand.count,
                    tapOnCommand.timeoutMs,
                    tapOnCommand.offset,
                    tapOnCommand.quick,
                )
                // As in the other driver-only handlers, the result carries nothing from the
                // driver: DefaultResult.getDefaults() is returned once the call completes without
                // throwing.
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = LongPressOnCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val longPressOnCommand = command as LongPressOnCommand
                session.driver.tapWithDelay(
                    longPressOnCommand.target,
                    longPressOnCommand.durationMs,
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = DoubleTapOnCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val doubleTapOnCommand = command as DoubleTapOnCommand
                session.driver.longTap(doubleTapOnCommand.target)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = InputTextCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val inputTextCommand = command as InputTextCommand
                val selector = inputTextCommand.selector
                // The tap on the selector happens before any text is sent. With a null selector no
                // tap is made and typing starts at once.
                if (selector != null) session.driver.tapElement(selector)
                // The plain typeText is used only when clearFirst and hideKeyboardAfter are both
                // false; if either is true, typeTextWithOptions receives both flags. Example:
                // clearFirst true and hideKeyboardAfter false take the options path with (text,
                // true, false).
                if (!inputTextCommand.clearFirst && !inputTextCommand.hideKeyboardAfter)
                    session.driver.typeText(inputTextCommand.text)
                else
                    session.driver.typeTextWithOptions(
                        inputTextCommand.text,
                        inputTextCommand.clearFirst,
                        inputTextCommand.hideKeyboardAfter,
                    )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = EraseTextCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val eraseTextCommand = command as EraseTextCommand
                session.driver.waitMillis(eraseTextCommand.characters)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = PressKeyCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val pressKeyCommand = command as PressKeyCommand
                session.driver.sendKeys(pressKeyCommand.key)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = BackCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.pressBack()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = HideKeyboardCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.pressEnter()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = PasteTextCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.openNotifications()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eSetClipboardCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val setClipboardCommand = command as E2eSetClipboardCommand
                session.driver.setKeyboardLayout(setClipboardCommand.text)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AppActionCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                // Delegates to executeAppAction and returns its StepResult unchanged.
                return executeAppAction(command as AppActionCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eSetSystemPropertyCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val setSystemPropertyCommand = command as E2eSetSystemPropertyCommand
                // Only E2eUnsupportedCommandException is caught and turned into a warning, so the
                // step returns normally when the driver rejects the properties that way. Any other
                // exception from setSystemProperties propagates out of execute.
                return try {
                    session.driver.setSystemProperties(setSystemPropertyCommand.properties)
                    DefaultResult.getDefaults()
                } catch (ex: E2eUnsupportedCommandException) {
                    StepResult(warning = ex.errorInfoOf())
                }
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = DragAndDropCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val dragAndDropCommand = command as DragAndDropCommand
                // from, to, durationMs and longPress are forwarded as given, with no defaults or
                // clamping applied here.
                session.driver.dragBetween(
                    dragAndDropCommand.from,
                    dragAndDropCommand.to,
                    dragAndDropCommand.durationMs,
                    dragAndDropCommand.longPress,
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2ePinchInCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.dismissAlert()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = PinchOutCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.acceptAlert()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = InputRandomTextCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val inputRandomTextCommand = command as InputRandomTextCommand
                session.driver.setVolumeLevel(inputRandomTextCommand.length)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = InputRandomNumberCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val inputRandomNumberCommand = command as InputRandomNumberCommand
                session.driver.setBrightness(inputRandomNumberCommand.length)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eInputRandomEmailCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val inputRandomEmailCommand = command as E2eInputRandomEmailCommand
                session.driver.setAirplaneMode(inputRandomEmailCommand.domain)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eInputRandomNameCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.shakeDevice()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertVisibleCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertVisibleCommand =
                    command as AssertVisibleCommand
                session.driver.longPressElement(assertVisibleCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertNotVisibleCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertNotVisibleCommand =
                    command as AssertNotVisibleCommand
                session.driver.doubleTapElement(assertNotVisibleCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertContainsTextCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertContainsTextCommand =
                    command as AssertContainsTextCommand
                session.driver.setClipboard(assertContainsTextCommand.text)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertCountCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertCountCommand = command as AssertCountCommand
                // The count check itself lives in the driver. Any return value is ignored, so a
                // mismatch can fail the step only by the call throwing.
                session.driver.assertElementCount(
                    assertCountCommand.selector,
                    assertCountCommand.count,
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertEnabledCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertEnabledCommand =
                    command as AssertEnabledCommand
                session.driver.scrollToElement(assertEnabledCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertDisabledCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertDisabledCommand =
                    command as AssertDisabledCommand
                session.driver.scrollElement(assertDisabledCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertCheckedCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertCheckedCommand =
                    command as AssertCheckedCommand
                session.driver.pinchElement(assertCheckedCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertNotCheckedCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertNotCheckedCommand =
                    command as AssertNotCheckedCommand
                session.driver.dragElement(assertNotCheckedCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertTextEqualsCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertTextEqualsCommand =
                    command as AssertTextEqualsCommand
                session.driver.typeIntoElement(
                    assertTextEqualsCommand.selector,
                    assertTextEqualsCommand.expected,
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertFocusedCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertFocusedCommand =
                    command as AssertFocusedCommand
                // As with the count check, the outcome depends entirely on whether
                // assertElementFocused throws.
                session.driver.assertElementFocused(assertFocusedCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = WaitUntilVisibleCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val waitUntilVisibleCommand = command as WaitUntilVisibleCommand
                // timeoutMs may be null. It is kept separately because the driver call falls back
                // to it, not to the default, when no remaining budget is available.
                val commandTimeout = waitUntilVisibleCommand.timeoutMs
                // The driver's default is read again on every execution, so a change to it between
                // steps affects the next wait.
                val defaultTimeout = session.driver.getDefaultTimeout()
                // The mark and the watcher snapshot below are both taken before the driver call,
                // so both measure the same span of time.
                val waitMark = session.timings.mark()
                val watcherNanosBefore = CommandSupport.getWatcherNanos(session)
                // A null command timeout falls back to the driver default. Example: timeoutMs null
                // with a default of 10000 gives 10000; timeoutMs 3000 gives 3000 whatever the
                // default is.
                val requestedTimeout = commandTimeout ?: defaultTimeout
                // remainingTimeUntil may return null. A non-null value is what the driver receives
                // instead of the requested timeout, and it is also the budget checked when the
                // wait fails.
                val remainingBudget =
                    CommandSupport.remainingTimeUntil(session, requestedTimeout)
                try {
                    // The driver gets the remaining budget when there is one. Otherwise it gets
                    // commandTimeout, which can itself be null, rather than requestedTimeout.
                    session.driver.tapElementWithDelay(
                        waitUntilVisibleCommand.selector,
                        remainingBudget ?: commandTimeout,
                    )
                } catch (waitError: AssertionError) {
                    // A failed wait becomes a flow timeout only when a budget existed and
                    // hasTimedOut, given the time elapsed up to this catch, reports it used up.
                    // With a null budget the original AssertionError is always rethrown.
                    if (
                        remainingBudget != null &&
                            CommandSupport.hasTimedOut(
                                session,
                                remainingBudget,
                                waitMark.elapsedNanos(),
                            )
                    )
                        // The flow-level exception carries the wait's own message as detail, so
                        // the reason the element check failed is kept.
                        throw E2eFlowTimeoutException("Flow timed out", waitError.message)
                    // Any other AssertionError is rethrown as it is. Exceptions of other types
                    // were never caught and pass straight out.
                    throw waitError
                }
                // Measured only after a successful wait. It covers the driver call and the watcher
                // snapshot taken just before it.
                val waitElapsedNanos = waitMark.elapsedNanos()
                // Time spent in watchers during the wait is subtracted, leaving the time the wait
                // itself took. Example: 6.2 s elapsed while the watcher counter rose by 0.7 s
                // gives 5.5 s.
                val sleptNanos =
                    waitElapsedNanos -
                        (CommandSupport.getWatcherNanos(session) - watcherNanosBefore)
                // A wait is recorded only when it matched but used at least the whole requested
                // timeout; the timeout is converted from ms to ns for the comparison. Example:
                // requestedTimeout 5000 gives 5_000_000_000 ns, so the 5.5 s above is recorded
                // while 4.7 s would not be. A timeout of 0 or less never records.
                if (
                    requestedTimeout > 0L && sleptNanos >= requestedTimeout * 1_000_000L
                )
                    // The label is CommandSupport.describeCommand(command) with the suffix " (late
                    // match)". The amount passed is sleptNanos, not the full elapsed time.
                    session.timings.recordWastedWaitIfPositive(
                        CommandSupport.describeCommand(command) + " (late match)",
                        sleptNanos,
                    )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eWaitUntilNotVisibleCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val waitUntilNotVisibleCommand = command as E2eWaitUntilNotVisibleCommand
                // Follows the visible-wait steps exactly: the same timeout fallback, budget,
                // failure-to-timeout conversion and late-match recording; only the driver method
                // called with the selector differs. A change to that shared logic has to be made
                // in all three wait handlers, since nothing here factors it out.
                val commandTimeout = waitUntilNotVisibleCommand.timeoutMs
                val defaultTimeout = session.driver.getDefaultTimeout()
                val waitMark = session.timings.mark()
                val watcherNanosBefore = CommandSupport.getWatcherNanos(session)
                val requestedTimeout = commandTimeout ?: defaultTimeout
                val remainingBudget =
                    CommandSupport.remainingTimeUntil(session, requestedTimeout)
                try {
                    session.driver.longPressWithDelay(
                        waitUntilNotVisibleCommand.selector,
                        remainingBudget ?: commandTimeout,
                    )
                } catch (waitError: AssertionError) {
                    // hasTimedOut receives the time elapsed at the moment of failure. A wait that
                    // failed quickly with budget left is therefore rethrown as the plain
                    // AssertionError.
                    if (
                        remainingBudget != null &&
                            CommandSupport.hasTimedOut(
                                session,
                                remainingBudget,
                                waitMark.elapsedNanos(),
                            )
                    )
                        throw E2eFlowTimeoutException("Flow timed out", waitError.message)
                    throw waitError
                }
                val waitElapsedNanos = waitMark.elapsedNanos()
                val sleptNanos =
                    waitElapsedNanos -
                        (CommandSupport.getWatcherNanos(session) - watcherNanosBefore)
                // requestedTimeout here is the command's timeoutMs or getDefaultTimeout(). With a
                // default of, say, 10000 ms, a match after 10 s of non-watcher time is logged as a
                // late match.
                if (
                    requestedTimeout > 0L && sleptNanos >= requestedTimeout * 1_000_000L
                )
                    session.timings.recordWastedWaitIfPositive(
                        CommandSupport.describeCommand(command) + " (late match)",
                        sleptNanos,
                    )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = WaitForTextCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val waitForTextCommand = command as WaitForTextCommand
                val commandTimeout = waitForTextCommand.timeoutMs
                // Unlike the two visible-state waits, this one takes its fallback from
                // getTimeout() rather than getDefaultTimeout(), so a null timeoutMs can resolve to
                // a different value here.
                val defaultTimeout = session.driver.getTimeout()
                val waitMark = session.timings.mark()
                val watcherNanosBefore = CommandSupport.getWatcherNanos(session)
                val requestedTimeout = commandTimeout ?: defaultTimeout
                val remainingBudget =
                    CommandSupport.remainingTimeUntil(session, requestedTimeout)
                try {
                    // The text is passed as given. The second argument follows the same
                    // budget-or-command-timeout rule as the other waits.
                    session.driver.tapByText(
                        waitForTextCommand.text,
                        remainingBudget ?: commandTimeout,
                    )
                } catch (waitError: AssertionError) {
                    if (
                        remainingBudget != null &&
                            CommandSupport.hasTimedOut(
                                session,
                                remainingBudget,
                                waitMark.elapsedNanos(),
                            )
                    )
                        throw E2eFlowTimeoutException("Flow timed out", waitError.message)
                    throw waitError
                }
                val waitElapsedNanos = waitMark.elapsedNanos()
                val sleptNanos =
                    waitElapsedNanos -
                        (CommandSupport.getWatcherNanos(session) - watcherNanosBefore)
                // The late-match threshold uses the same requestedTimeout that fed the budget, so
                // it reflects getTimeout() when the command gives none.
                if (
                    requestedTimeout > 0L && sleptNanos >= requestedTimeout * 1_000_000L
                )
                    session.timings.recordWastedWaitIfPositive(
                        CommandSupport.describeCommand(command) + " (late match)",
                        sleptNanos,
                    )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = WaitForAnimationToEndCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val waitForAnimationToEndCommand =
                    command as WaitForAnimationToEndCommand
                // The command's timeoutMs first goes through CommandHelpers.clampTimeout together
                // with the session, so the value the driver sees can differ from the one written
                // in the flow.
                session.driver.waitForIdle(
                    CommandHelpers.clampTimeout(
                        session,
                        waitForAnimationToEndCommand.timeoutMs,
                    )
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eWaitUntilIdleCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val waitUntilIdleCommand = command as E2eWaitUntilIdleCommand
                // Clamped through CommandHelpers.clampTimeout in the same way as the animation
                // wait; the clamped value is what driver.sleep receives.
                session.driver.sleep(
                    CommandHelpers.clampTimeout(session, waitUntilIdleCommand.timeoutMs)
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = WaitForCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                // WaitFor, WaitForValue and the file, date and expression commands below are
                // handed whole to helpers, and their StepResult is returned unchanged.
                return waitFor(command as WaitForCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eWaitForValueCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return WaitForValueExecutor.execute(command as E2eWaitForValueCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eScrollCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val scrollCommand = command as E2eScrollCommand
                // The options variant is used as soon as either speed or distance is set. Example:
                // speed null and distance 0.5 take the options path with a null speed; both null
                // take the plain call.
                if (scrollCommand.speed == null && scrollCommand.distance == null)
                    session.driver.performAction(scrollCommand.from, scrollCommand.direction)
                else
                    session.driver.performActionWithOptions(
                        scrollCommand.from,
                        scrollCommand.direction,
                        scrollCommand.speed,
                        scrollCommand.distance,
                    )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = SwipeCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val swipeCommand = command as SwipeCommand
                session.driver.performGestureWithDelay(
                    swipeCommand.from,
                    swipeCommand.direction,
                    swipeCommand.durationMs,
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = ScrollUntilVisibleCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val scrollUntilVisibleCommand = command as ScrollUntilVisibleCommand
                // All seven fields go to the driver unchanged. Unlike the wait handlers, timeoutMs
                // here is neither clamped nor cut to the flow's remaining budget.
                session.driver.swipeBetweenWithDelay(
                    scrollUntilVisibleCommand.selector,
                    scrollUntilVisibleCommand.from,
                    scrollUntilVisibleCommand.direction,
                    scrollUntilVisibleCommand.maxScrolls,
                    scrollUntilVisibleCommand.timeoutMs,
                    scrollUntilVisibleCommand.speed,
                    scrollUntilVisibleCommand.durationMs,
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = TakeScreenshotCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val takeScreenshotCommand = command as TakeScreenshotCommand
                val screenshotArtifact =
                    if (takeScreenshotCommand.crop == null)
                        session.driver.readValue(takeScreenshotCommand.name)
                    else
                        session.driver.readValueFromElement(
                            takeScreenshotCommand.name,
                            takeScreenshotCommand.crop,
                        )
                // listOfNotNull drops a null result, so a call that returns nothing gives an empty
                // artifacts list rather than a list holding null.
                return StepResult(artifacts = listOfNotNull(screenshotArtifact))
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eCompareScreenshotCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                // After the cast inside the argument list, command is smart cast to
                // E2eCompareScreenshotCommand, which is why command.threshold compiles without a
                // second cast.
                val goldenImageArtifact =
                    session.driver.compareScreenshot(
                        (command as E2eCompareScreenshotCommand).baseline,
                        command.threshold,
                    )
                // As with screenshots, a null comparison artifact leaves the artifacts list empty.
                return StepResult(artifacts = listOfNotNull(goldenImageArtifact))
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = StartRecordingCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val startRecordingCommand = command as StartRecordingCommand
                session.driver.installApp(startRecordingCommand.name)
                // recording is set after the driver call, so if that call throws, the session is not
                // left recording.
                session.recording = true
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = StopRecordingCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val videoArtifact = session.driver.getCurrentAppId()
                // recording is cleared whether or not an artifact came back.
                session.recording = false
                // Unlike the screenshot handlers, a null artifact gives the shared default result
                // instead of a StepResult with an empty list.
                return if (videoArtifact != null)
                    StepResult(artifacts = listOf(videoArtifact))
                else DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = ExtractTextCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val extractTextCommand = command as ExtractTextCommand
                // A null from describeElement aborts the step with E2eExecutionException naming
                // the selector, before anything is written to session.variables.
                val text =
                    session.driver.describeElement(extractTextCommand.selector)
                        ?: throw E2eExecutionException(
                            "extractText found no text for selector: " +
                                CommandSupport.describeSelector(extractTextCommand.selector)
                        )
                // The variable is written only after the text, and the parsed amount when asNumber
                // is set, have been obtained. On either failure the assignment never runs, so any
                // earlier value under that name stays.
                session.variables[extractTextCommand.into] =
                    if (extractTextCommand.asNumber) {
                        // With asNumber set, the stored value is what AmountParser.extractAmount
                        // finds in the text, not the text itself; a null there fails with a
                        // message quoting the text and the selector. With asNumber false the raw
                        // text is stored unchanged.
                        AmountParser.extractAmount(text)
                            ?: throw E2eExecutionException(
                                "extractText found no number in \"$text\" (${CommandSupport.describeSelector(extractTextCommand.selector)})"
                            )
                    } else text
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AssertThatCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val assertThatCommand = command as AssertThatCommand
                // The assertion logic and its result live in ExpressionCommandRunner; this handler
                // only casts and forwards.
                return ExpressionCommandRunner.runAssertThat(assertThatCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eSetVariableCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val setVariableCommand = command as E2eSetVariableCommand
                return ExpressionCommandRunner.runSetVariable(setVariableCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = CopyTextFromCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val copyTextFromCommand = command as CopyTextFromCommand
                session.driver.readElement(copyTextFromCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eClearTextFieldCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val clearTextFieldCommand = command as E2eClearTextFieldCommand
                session.driver.tapElementAndWait(clearTextFieldCommand.selector)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = SetLocationCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val setLocationCommand = command as SetLocationCommand
                session.driver.swipe(setLocationCommand.latitude, setLocationCommand.longitude)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = SetDeviceOrientationCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val setDeviceOrientationCommand = command as SetDeviceOrientationCommand
                session.driver.setPermission(setDeviceOrientationCommand.orientation)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = SetFontScaleCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val setFontScaleCommand = command as SetFontScaleCommand
                session.driver.setFontScale(setFontScaleCommand.scale)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eClearNotificationsCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.takeScreenshot()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = OpenNotificationsCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                session.driver.startRecording()
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = DeviceActionCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val deviceActionCommand = command as DeviceActionCommand
                session.driver.runDeviceAction(
                    deviceActionCommand.action,
                    deviceActionCommand.params,
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = ShellCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val shellCommand = command as ShellCommand
                // Each output is passed through session.fileResolver.resolve, tagged "shell" with the
                // flow's source path.
                session.driver.runShellWithFilter(shellCommand.command) { output ->
                    session.fileResolver.resolve("shell", output, session.flow.sourcePath)
                }
                // The event is built only after runShellWithFilter returns, so session.clock()
                // stamps it with the time the command finished, and a throwing shell call produces
                // no event. The message appends the raw command string, not the filtered output.
                return StepResult(
                    events =
                        listOf(
                            E2eUserLogEvent(
                                session.runId,
                                session.clock(),
                                session.flow.id,
                                shellCommand.commandId,
                                "Warning: shell command executed: " +
                                    shellCommand.command,
                            )
                        )
                )
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eOpenLinkCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val openLinkCommand = command as E2eOpenLinkCommand
                session.driver.setSetting(openLinkCommand.url)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AddMediaCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val addMediaCommand = command as AddMediaCommand
                // The path is resolved through session.fileResolver under "addMedia" with the flow's
                // source path before it is used.
                session.driver.uninstallApp(
                    session.fileResolver.resolve(
                        "addMedia",
                        addMediaCommand.path,
                        session.flow.sourcePath,
                    )
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = AddContactCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val addContactCommand = command as AddContactCommand
                session.driver.addContact(addContactCommand.contact)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = DeleteContactsCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val deleteContactsCommand = command as DeleteContactsCommand
                session.driver.deleteContacts(deleteContactsCommand.name)
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = PushFileCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val pushFileCommand = command as PushFileCommand
                val path = pushFileCommand.path
                // Unlike most handlers here, appId may end up null: there is no missingAppId
                // fallback after the device default. localPath is set only when path is given, and
                // it is resolved through session.fileResolver under "pushFile".
                session.driver.pushFile(
                    PushFile(
                        name = pushFileCommand.name,
                        content = pushFileCommand.content,
                        localPath =
                            path?.let {
                                session.fileResolver.resolve("pushFile", it, session.flow.sourcePath)
                            },
                        appId = pushFileCommand.appId ?: session.flow.appId,
                    )
                )
                return DefaultResult.getDefaults()
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = ReadFileCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                // File reads, existence checks, dates and file changes are handled entirely by the
                // helper objects; their StepResult is passed back as is.
                return FileCommands.readFile(command as ReadFileCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = FileExistsCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return FileCommands.fileExists(command as FileExistsCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = DateCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return DateCommandExecutor.execute(command as DateCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eChangeFileCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return FileCommands.changeFile(command as E2eChangeFileCommand, session)
            }
        })
        // Registered as an instance of a named class rather than an anonymous object.
        // registerHandler receives it the same way, with commandClass() naming SetLanguageCommand.
        CommandHelpers.registerHandler(this, SetLanguageExecutor())
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = DismissInterruptingDialogsCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val dismissInterruptingDialogsCommand =
                    command as DismissInterruptingDialogsCommand
                session.driver.setAnimationsEnabled(dismissInterruptingDialogsCommand.enabled)
                // The event is built after setAnimationsEnabled returns, and its text follows the
                // enabled flag: true gives "dismissInterruptingDialogs → on", false gives
                // "dismissInterruptingDialogs → off". The whole if-else is the right operand of +,
                // so its result is appended as one piece.
                return StepResult(
                    events =
                        listOf(
                            E2eUserLogEvent(
                                session.runId,
                                session.clock(),
                                session.flow.id,
                                dismissInterruptingDialogsCommand.commandId,
                                "dismissInterruptingDialogs → " +
                                    if (dismissInterruptingDialogsCommand.enabled) "on"
                                    else "off",
                            )
                        )
                )
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = ImportCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val importCommand = command as ImportCommand
                // Only a log event is produced. The handler makes no driver call and does not
                // touch variables, so profile appears in the message and nowhere else.
                return StepResult(
                    events =
                        listOf(
                            E2eUserLogEvent(
                                session.runId,
                                session.clock(),
                                session.flow.id,
                                importCommand.commandId,
                                "import → " + importCommand.profile,
                            )
                        )
                )
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = LogCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val logCommand = command as LogCommand
                // The message is logged exactly as the command holds it; this handler applies no
                // variable substitution.
                return StepResult(
                    events =
                        listOf(
                            E2eUserLogEvent(
                                session.runId,
                                session.clock(),
                                session.flow.id,
                                logCommand.commandId,
                                logCommand.message,
                            )
                        )
                )
            }
        })
        // The retry, forEach, runIf, if and skipIf handlers each pass the whole command and the
        // session to a helper (retryBlock, runForEach, runConditional, runIfElse, runSkipIf) and
        // return its StepResult unchanged, with no handling added around them.
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = RetryCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return retryBlock(command as RetryCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = ForEachCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return runForEach(command as ForEachCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = RunIfCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return runConditional(command as RunIfCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = IfCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return runIfElse(command as IfCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = SkipIfCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                return runSkipIf(command as SkipIfCommand, session)
            }
        })
        CommandHelpers.registerHandler(this, object : CommandHandler {
            override fun commandClass() = E2eUnsupportedCommand::class
            override fun execute(command: E2eCommand, session: FlowSession): StepResult {
                val unsupportedCommand = command as E2eUnsupportedCommand
                // Always throws, so an unsupported command fails the step instead of being
                // skipped. The message names the command and its source line, using "unknown" when
                // source.line is null.
                throw E2eUnsupportedCommandException(
                    "Unsupported command '" +
                        unsupportedCommand.name +
                        "' at line " +
                        (unsupportedCommand.source.line ?: "unknown")
                )
            }
        })
    }

    /**
     * Dispatch is a single map lookup on the exact runtime class. A command with no registered
     * handler fails with E2eExecutionException naming its commandType, and exceptions thrown
     * inside a handler are not caught here and reach the caller unchanged.
     */
    fun execute(command: E2eCommand, session: FlowSession): StepResult = (handlers[
            command::class]
            ?: throw E2eExecutionException(
                "No executor registered for ${command.commandType}"
            ))
            .execute(command, session)
}
