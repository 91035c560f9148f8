/*
 * Defines the operations a test runner performs on a device or app, with default bodies so an
 * implementation only has to supply the abstract primitives. Richer variants funnel into simpler
 * ones: tapRepeated picks doubleTap, tapWithOptions or tap, and by default all of those end at
 * tap, while swipeBetweenWithDelay passes through swipeBetweenWithOptions to swipeBetween. Some
 * options a plain driver can't honour are rejected with an exception, such as launch options and
 * keepFiles, while others, such as delayMs, speed or scrollUntilVisible, are dropped. Features
 * absent from a platform throw E2eUnsupportedCommandException, and queries default to null or
 * false, so callers must handle both outcomes.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

interface E2eDriver {
    /**
     * By default, messages are discarded, and logOutput and readLog return null.
     */
    fun logOutput(message: String?): String? {
        return null
    }

    fun readLog(key: String?): String? {
        return null
    }

    /**
     * Goes through logOutput and drops its return value, so overriding logOutput alone also
     * changes line logging.
     */
    fun logOutputLine(message: String?) {
        logOutput(message)
    }

    fun launchApp(appId: String)
    /**
     * The checks run in order, so options carrying both arguments and environment report the
     * arguments error. Only a plain launch gets through to launchApp: no arguments, flags or
     * environment, and stopApp true.
     */
    fun launchAppWithOptions(appId: String, options: E2eLaunchOptions) {
        if (options.arguments.isNotEmpty() || options.flags.isNotEmpty()) {
            throw E2eExecutionException("This driver can't pass launch arguments to the app")
        }
        if (options.environment.isNotEmpty()) {
            throw E2eExecutionException("This driver can't pass environment variables to the app")
        }
        if (!options.stopApp) {
            throw E2eExecutionException("This driver can't launch the app without stopping it first")
        }
        launchApp(appId)
    }
    fun stopApp(appId: String)
    fun clearAppData(appId: String)
    /**
     * A non-empty keepFiles throws before clearAppData runs, so the app's data is left untouched;
     * the default path returns null.
     */
    fun clearAppDataWithKeepFiles(appId: String, keepFiles: List<String>): String? {
        if (keepFiles.isNotEmpty()) {
            throw E2eUnsupportedCommandException(
                "This driver can't keep files when clearing app data: remove keepFiles to clear everything",
            )
        }
        clearAppData(appId)
        return null
    }
    fun tap(target: Target)
    /**
     * delayMs and checkElementResolves are ignored here; a driver must override this to honour
     * them.
     */
    fun tapWithOptions(target: Target, delayMs: Long?, checkElementResolves: TapOffset?) {
        tap(target)
    }
    /**
     * By default this is a single tap, forwarded to tapWithOptions.
     */
    fun doubleTap(target: Target, delayMs: Long?, checkElementResolves: TapOffset?) {
        tapWithOptions(target, delayMs, checkElementResolves)
    }
    fun tapRepeated(target: Target, iterations: Int, delayMs: Long?, checkElementResolves: TapOffset?, repeatAsDoubleTap: Boolean) {
        // Zero or negative counts still tap once: iterations = 0 gives times = 1, while iterations
        // = 3 gives three rounds.
        val times = iterations.coerceAtLeast(1)
        repeat(times) {
            // The branch depends only on the arguments, so every round takes the same path, and
            // repeatAsDoubleTap wins over delay and check options.
            when {
                repeatAsDoubleTap -> doubleTap(target, delayMs, checkElementResolves)
                delayMs != null || checkElementResolves != null ->
                    tapWithOptions(target, delayMs, checkElementResolves)
                else -> tap(target)
            }
        }
    }
    fun tapWithDelay(target: Target, delayMs: Long?)
    fun tapElement(selector: E2eElementSelector) {
        tap(E2eSelectorTapTarget(selector))
    }
    fun typeText(text: String)
    fun typeTextWithOptions(text: String, clearFirst: Boolean, pressEnterAfter: Boolean) {
        // With clearFirst the default only pauses 100 ms before typing; the field is cleared only
        // by drivers that override this.
        if (clearFirst) {
            waitMillis(100)
        }
        typeText(text)
        if (pressEnterAfter) {
            pressEnter()
        }
    }
    fun waitMillis(durationMs: Int)
    fun sendKeys(keys: String)
    fun pressBack()
    fun longPressElement(selector: E2eElementSelector)
    fun doubleTapElement(selector: E2eElementSelector)
    fun tapElementWithDelay(selector: E2eElementSelector, delayMs: Long?)
    fun longPressWithDelay(selector: E2eElementSelector, delayMs: Long?)
    /**
     * getTimeout returns this value unless overridden, so overriding getDefaultTimeout alone
     * changes both.
     */
    fun getDefaultTimeout(): Long {
        return 10_000L
    }

    fun getTimeout(): Long {
        return getDefaultTimeout()
    }

    /**
     * Every caught Throwable goes to rethrowIfCancelled first; whatever it rethrows escapes, and
     * anything else becomes false.
     */
    fun tryLongPress(selector: E2eElementSelector): Boolean = try {
        longPressElement(selector)
        true
    } catch (error: Throwable) {
        rethrowIfCancelled(error)
        false
    }

    fun tryDoubleTap(selector: E2eElementSelector): Boolean = try {
        doubleTapElement(selector)
        true
    } catch (error: Throwable) {
        rethrowIfCancelled(error)
        false
    }

    /**
     * The same text fills both the text and raw fields of the selector.
     */
    fun tapByText(text: String, delayMs: Long?) {
        tapElementWithDelay(E2eElementSelector(text = text, raw = text), delayMs)
    }

    fun describeElement(selector: E2eElementSelector): String? {
        return readElement(selector)
    }

    /**
     * The 100 ms pause always follows the tap, even if the driver's tap already waited.
     */
    fun tapElementAndWait(selector: E2eElementSelector) {
        tap(E2eSelectorTapTarget(selector))
        waitMillis(100)
    }

    fun runShell(command: String): String {
        throw E2eUnsupportedCommandException("shell is not supported on this platform")
    }
    /**
     * outputFilter is not applied by default: output comes straight from runShell, which throws
     * unless overridden.
     */
    fun runShellWithFilter(command: String, outputFilter: (String) -> String): String {
        return runShell(command)
    }
    fun readSimulatorLog(appId: String, logType: String): String {
        throw E2eUnsupportedCommandException("simulatorLog is only supported on an iOS simulator")
    }
    fun assertElementCount(selector: E2eElementSelector, expectedCount: Int) {
        throw E2eUnsupportedCommandException("assertCount is not supported on this platform")
    }
    fun countElements(selector: E2eElementSelector): Int {
        throw E2eUnsupportedCommandException("count is not supported on this platform")
    }
    /**
     * Builds one entry per counted element holding only its index, for example a count of 3 gives
     * indices 0, 1 and 2 with other fields at their defaults. A count of 0 or less gives an empty
     * list, and the default countElements throws.
     */
    fun findElements(selector: E2eElementSelector): List<E2eMatchedElement> =
        (0 until countElements(selector)).map { E2eMatchedElement(index = it) }
    fun assertElementFocused(selector: E2eElementSelector) {
        throw E2eUnsupportedCommandException("assertFocused is not supported on this platform")
    }
    fun setFontScale(scale: Double) {
        throw E2eUnsupportedCommandException("setFontScale is not supported on this platform")
    }
    fun compareScreenshot(name: String, tolerance: Double): String {
        throw E2eUnsupportedCommandException("compareScreenshot is not supported on this platform")
    }
    fun resetState()
    /**
     * With neither argument the action becomes resetState. Otherwise only the direction reaches
     * performGesture and the selector is dropped, so a selector with a null direction calls
     * performGesture(null).
     */
    fun performAction(selector: E2eElementSelector?, swipeDirection: SwipeDirection?) {
        if (selector == null && swipeDirection == null) {
            resetState()
        } else {
            performGesture(swipeDirection)
        }
    }
    /**
     * scrollUntilVisible and speed are ignored by default.
     */
    fun performActionWithOptions(selector: E2eElementSelector?, swipeDirection: SwipeDirection?, scrollUntilVisible: String?, speed: Double?) {
        performAction(selector, swipeDirection)
    }
    fun performGesture(direction: SwipeDirection?)
    /**
     * The selector and delayMs are ignored by default; only the direction is used.
     */
    fun performGestureWithDelay(selector: E2eElementSelector?, direction: SwipeDirection?, delayMs: Long?) {
        performGesture(direction)
    }
    fun findElement(name: String): E2eScreenCapture? {
        return null
    }

    fun readValue(key: String?): String?
    fun readValueFromElement(key: String?, selector: E2eElementSelector?): String? {
        return readValue(key)
    }

    fun setSetting(name: String)
    fun pressEnter()
    fun waitForIdle(idleThreshold: Long?)
    fun swipe(direction: Double, duration: Double)
    fun readElement(selector: E2eElementSelector): String?
    fun longTap(target: Target)
    fun openNotifications()
    fun installApp(appId: String?)
    fun getCurrentAppId(): String?
    fun swipeBetween(selector1: E2eElementSelector, selector2: E2eElementSelector?, direction: SwipeDirection?, speed: Int?, timeout: Long?)
    /**
     * scrollUntilVisible is dropped before reaching swipeBetween.
     */
    fun swipeBetweenWithOptions(selector1: E2eElementSelector, selector2: E2eElementSelector?, direction: SwipeDirection?, speed: Int?, timeout: Long?, scrollUntilVisible: String?) {
        swipeBetween(selector1, selector2, direction, speed, timeout)
    }
    /**
     * touchHoldMs is dropped here, and scrollUntilVisible is dropped one step later.
     */
    fun swipeBetweenWithDelay(selector1: E2eElementSelector, selector2: E2eElementSelector?, direction: SwipeDirection?, speed: Int?, timeout: Long?, scrollUntilVisible: String?, touchHoldMs: Long?) {
        swipeBetweenWithOptions(selector1, selector2, direction, speed, timeout, scrollUntilVisible)
    }
    fun uninstallApp(appId: String)
    fun pushFile(file: PushFile) {
        throw E2eUnsupportedCommandException("pushFile is not supported on this platform")
    }

    fun getStorage(): E2eDeviceClock? {
        return null
    }

    fun readFile(): E2eFileStore {
        throw E2eUnsupportedCommandException("read and file(\u2026) are not supported on this device")
    }

    fun addContact(contact: E2eContact) {
        throw E2eUnsupportedCommandException("addContact is not supported on this device")
    }

    fun deleteContacts(nameOrPrefix: String) {
        throw E2eUnsupportedCommandException("deleteContacts is not supported on this device")
    }
    fun setVolumeLevel(level: Int)
    fun setBrightness(level: Int)
    fun setClipboard(text: String)
    fun setClockTime(time: Long)
    fun setLanguage(name: String)
    fun setTheme(name: String)
    fun registerMock(name: String, state: Map<String, E2ePermissionAction>)
    fun getMock(name: String, key: String): E2ePermissionAction? {
        return null
    }
    fun setAirplaneMode(name: String)
    fun shakeDevice()
    fun setPermission(name: String)
    fun scrollToElement(selector: E2eElementSelector)
    fun scrollElement(selector: E2eElementSelector)
    fun pinchElement(selector: E2eElementSelector)
    fun dragElement(selector: E2eElementSelector)
    fun setKeyboardLayout(layout: String)
    fun setSystemProperties(properties: Map<String, String>) {
        throw E2eUnsupportedCommandException("setSystemProperty is not supported on this platform")
    }
    fun runAppAction(name: String, arguments: Map<String, String?>, timeoutMillis: Long): Map<String, String> {
        throw E2eUnsupportedCommandException(
            "appAction needs the in-app SDK driver: the app registers actions with registerAction / registerValueAction",
        )
    }
    /**
     * This is a no-op by default, so toggling animations does nothing on drivers that don't
     * override it.
     */
    fun setAnimationsEnabled(enable: Boolean) {
    }
    /**
     * Reports not ready unless overridden.
     */
    fun isReady(): Boolean = false

    /**
     * The default setter discards the value and the getter returns null, so a listener set on a
     * driver without an override is lost.
     */
    var eventListener: ModifierSet?
        get() = null
        set(modifierSet) {
        }

    /** The app launched last, or null when none is known. */
    val appId: String?
        get() = null

    /**
     * No-op by default: drivers holding resources override this.
     */
    fun close() {
    }
    fun sleep(durationSeconds: Long?)
    fun typeIntoElement(selector: E2eElementSelector, text: String)
    fun dismissAlert()
    fun acceptAlert()
    fun takeScreenshot()
    fun startRecording()
    fun dragBetween(selector1: Target, selector2: Target, durationMs: Long?, longPress: Boolean)
    /**
     * Null here means the setting is unknown to this driver.
     */
    fun getDeviceSetting(name: String): String? {
        return null
    }

    fun getDeviceInfo(name: String): String? {
        return null
    }

    /**
     * The message names the requested action so the failing step can be identified.
     */
    fun runDeviceAction(name: String, arguments: Map<String, String?>) {
        throw E2eUnsupportedCommandException("Device action '$name' is not supported on this platform")
    }

    /**
     * Null unless a driver collects timing data.
     */
    val timings: TimingStats?
        get() = null
}
