// Stands in for a device: a small in-memory screen and app that the engine's E2eDriver calls act on.
package app.e2e.stubs

import app.e2e.commands.E2eAppFileEntry
import app.e2e.commands.E2eAppFolder
import app.e2e.commands.E2eContact
import app.e2e.commands.E2eDeviceClock
import app.e2e.commands.E2eDriver
import app.e2e.commands.E2eElementSelector
import app.e2e.commands.E2eFileStore
import app.e2e.commands.E2eLaunchOptions
import app.e2e.commands.E2eMatchedElement
import app.e2e.commands.E2ePermissionAction
import app.e2e.commands.E2eSelectorTapTarget
import app.e2e.commands.Eligibility
import app.e2e.commands.FilePusher
import app.e2e.commands.ModifierSet
import app.e2e.commands.PushFile
import app.e2e.commands.SwipeDirection
import app.e2e.commands.Target
import ge.devtool.app.e2e.engine.E2eElementNotFoundError
import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * One element on the stand-in's screen. A [popup] covers the rest of the screen until it is
 * tapped away.
 */
class StubElement(
    var text: String = "",
    val id: String? = null,
    var enabled: Boolean = true,
    var checked: Boolean = false,
    var focused: Boolean = false,
    val popup: Boolean = false,
)

/**
 * A device stand-in. Each [E2eDriver] member that a command reaches does what its caller uses it for (the
 * member names differ from the commands that call them); all answers come from [screen] and the
 * fields below.
 */
class StubDriver(vararg elements: StubElement) : E2eDriver {
    val screen = elements.toMutableList()
    var runningApp: String? = null
    var pasteboard = ""
    var clockMs = 0L
    var utcOffset = "+00:00"
    val installed = mutableListOf<String>()
    val permissions = mutableMapOf<String, Map<String, E2ePermissionAction>>()
    /** Keys, gestures, links and media, in the order the flow sent them. */
    val log = mutableListOf<String>()
    var recording: String? = null
    val files = mutableMapOf<Triple<String, E2eAppFolder, String>, String>()
    val contacts = mutableListOf<E2eContact>()
    var textScale = 1.0
    val systemProperties = mutableMapOf<String, String>()
    var launchOptions: E2eLaunchOptions? = null
    /** The app's own actions, as a caller registers them: name → the values it returns for its arguments. */
    val appActions = mutableMapOf<String, (Map<String, String?>) -> Map<String, String>>()

    override var eventListener: ModifierSet? = null
    override val appId: String? get() = runningApp

    // Matching: the text fields of the selector against the element's text, and its id.
    private fun matches(element: StubElement, selector: E2eElementSelector): Boolean {
        val text = selector.text ?: selector.raw?.trim('"', '\'')
            ?.takeIf { selector.containsText == null && selector.textRegex == null && selector.id == null }
        return (text == null || element.text == text) &&
            (selector.containsText == null || element.text.contains(selector.containsText!!)) &&
            (selector.textRegex == null || Regex(selector.textRegex!!).matches(element.text)) &&
            (selector.id == null || element.id == selector.id) &&
            (selector.enabled == null || element.enabled == selector.enabled)
    }

    // While a popup is up, only popups can be found.
    private fun visible(): List<StubElement> = screen.filter { it.popup }.ifEmpty { screen }

    private fun findAll(selector: E2eElementSelector) = visible().filter { matches(it, selector) }

    /**
     * A missing element first gives the event listener (the watchers) a chance: when one of its
     * triggers is on screen and it handles it, the screen is searched again.
     */
    private fun find(selector: E2eElementSelector): StubElement? {
        findAll(selector).firstOrNull()?.let { return it }
        val listener = eventListener ?: return null
        for (trigger in listener.modifiers()) {
            val seen = findAll(trigger.selector).firstOrNull() ?: continue
            if (listener.matches(trigger, seen.text)) return findAll(selector).firstOrNull()
        }
        return null
    }

    private fun require(selector: E2eElementSelector, timeoutMs: Long? = null): StubElement =
        find(selector) ?: throw E2eElementNotFoundError("Element not found: ${Eligibility.describeSelector(selector)}", timeoutMs ?: 0L)

    private fun check(ok: Boolean, message: String) {
        if (!ok) throw AssertionError(message)
    }

    private fun focused(): StubElement =
        screen.firstOrNull { it.focused } ?: throw AssertionError("No text field has focus")

    // A tap focuses the element; a popup is closed by it.
    private fun tapOn(target: Target) {
        if (target !is E2eSelectorTapTarget) {
            log += "tap $target"
            return
        }
        val element = require(target.selector)
        if (element.popup) {
            screen.remove(element)
            return
        }
        screen.forEach { it.focused = false }
        element.focused = true
    }

    private fun pass(ms: Long?) {
        clockMs += ms ?: 0L
    }

    // App lifecycle
    override fun launchApp(appId: String) { runningApp = appId }
    override fun stopApp(appId: String) { if (runningApp == appId) runningApp = null }
    override fun launchAppWithOptions(appId: String, options: E2eLaunchOptions) {
        launchOptions = options
        launchApp(appId)
    }
    override fun clearAppData(appId: String) { files.keys.removeAll { it.first == appId } }
    // A kept path names a file or a folder, by its path in its folder or with the folder's name in front.
    override fun clearAppDataWithKeepFiles(appId: String, keepFiles: List<String>): String? {
        files.keys.removeAll { (app, folder, path) ->
            app == appId && listOf(path, "${folder.folderName()}/$path").none { p -> keepFiles.any { p == it || p.startsWith("$it/") } }
        }
        return null
    }
    override fun runAppAction(name: String, arguments: Map<String, String?>, timeoutMillis: Long) =
        appActions[name]?.invoke(arguments) ?: throw E2eExecutionException("The app has no action '$name'")
    override fun setLanguage(name: String) { installed += name }
    override fun setTheme(name: String) {
        installed -= name
        stopApp(name)
    }
    override fun registerMock(name: String, state: Map<String, E2ePermissionAction>) { permissions[name] = state }
    override fun getMock(name: String, key: String): E2ePermissionAction? = permissions[name]?.get(key)

    // Taps and typing
    override fun tap(target: Target) = tapOn(target)
    override fun tapWithDelay(target: Target, delayMs: Long?) = tapOn(target)
    override fun longTap(target: Target) = tapOn(target)
    override fun typeText(text: String) { focused().text += text }
    override fun waitMillis(durationMs: Int) { focused().let { it.text = it.text.dropLast(durationMs) } }
    override fun sendKeys(keys: String) { log += "key $keys" }
    override fun pressBack() { log += "back" }
    override fun pressEnter() { screen.forEach { it.focused = false } }
    override fun openNotifications() = typeText(pasteboard)

    // Assertions and waits on elements
    override fun longPressElement(selector: E2eElementSelector) { require(selector) }
    override fun doubleTapElement(selector: E2eElementSelector) = check(findAll(selector).isEmpty(), "Element is visible: $selector")
    override fun tapElementWithDelay(selector: E2eElementSelector, delayMs: Long?) { require(selector, delayMs) }
    override fun longPressWithDelay(selector: E2eElementSelector, delayMs: Long?) = doubleTapElement(selector)
    override fun scrollToElement(selector: E2eElementSelector) = check(require(selector).enabled, "Element is disabled: $selector")
    override fun scrollElement(selector: E2eElementSelector) = check(!require(selector).enabled, "Element is enabled: $selector")
    override fun pinchElement(selector: E2eElementSelector) = check(require(selector).checked, "Element is not checked: $selector")
    override fun dragElement(selector: E2eElementSelector) = check(!require(selector).checked, "Element is checked: $selector")
    override fun typeIntoElement(selector: E2eElementSelector, text: String) =
        require(selector).let { check(it.text == text, "Expected \"$text\" but found \"${it.text}\"") }
    override fun setClipboard(text: String) = check(visible().any { it.text.contains(text) }, "No element contains \"$text\"")
    override fun readElement(selector: E2eElementSelector): String = require(selector).text.also { pasteboard = it }
    override fun describeElement(selector: E2eElementSelector): String = require(selector).text
    override fun assertElementFocused(selector: E2eElementSelector) = check(require(selector).focused, "Element has no focus: $selector")
    override fun countElements(selector: E2eElementSelector): Int = findAll(selector).size
    override fun findElements(selector: E2eElementSelector) =
        findAll(selector).mapIndexed { i, e -> E2eMatchedElement(index = i, text = e.text, id = e.id) }
    override fun assertElementCount(selector: E2eElementSelector, expectedCount: Int) =
        check(countElements(selector) == expectedCount, "Expected $expectedCount elements, found ${countElements(selector)}")

    // Gestures
    override fun resetState() { log += "scroll" }
    override fun performGesture(direction: SwipeDirection?) { log += "swipe $direction" }
    override fun swipeBetween(selector1: E2eElementSelector, selector2: E2eElementSelector?, direction: SwipeDirection?, speed: Int?, timeout: Long?) {
        require(selector1, timeout)
    }
    override fun dragBetween(selector1: Target, selector2: Target, durationMs: Long?, longPress: Boolean) { log += "drag" }
    override fun dismissAlert() { log += "pinchIn" }
    override fun acceptAlert() { log += "pinchOut" }

    // Screenshots and recording
    override fun readValue(key: String?): String = "${key ?: "screenshot"}.png"
    override fun compareScreenshot(name: String, tolerance: Double) = readValue(name.substringBeforeLast('.'))
    override fun installApp(appId: String?) { recording = appId ?: "recording" }
    override fun getCurrentAppId(): String? = recording?.let { "$it.mp4" }.also { recording = null }
    override fun takeScreenshot() { log.removeAll { it.startsWith("notification") } }
    override fun startRecording() { log += "notifications" }

    // Device settings
    override fun setSetting(name: String) { log += "link $name" }
    override fun swipe(direction: Double, duration: Double) { log += "location $direction,$duration" }
    override fun setPermission(name: String) { log += "orientation $name" }
    override fun setKeyboardLayout(layout: String) { pasteboard = layout }
    override fun uninstallApp(appId: String) { log += "media $appId" }
    override fun setFontScale(scale: Double) { textScale = scale }
    override fun setSystemProperties(properties: Map<String, String>) { systemProperties += properties }
    override fun runDeviceAction(name: String, arguments: Map<String, String?>) { log += "device $name $arguments" }
    // The stand-in has no shell: the command is logged and prints nothing.
    override fun runShell(command: String): String = "".also { log += "shell $command" }
    override fun addContact(contact: E2eContact) { contacts += contact }
    override fun deleteContacts(nameOrPrefix: String) { contacts.removeAll { it.name.startsWith(nameOrPrefix) } }
    // Random input is typed into the focused field.
    private fun random(chars: CharRange, length: Int) = (1..length).map { chars.random() }.joinToString("")
    override fun setVolumeLevel(level: Int) = typeText(random('a'..'z', level))
    override fun setBrightness(level: Int) = typeText(random('0'..'9', level))
    override fun setAirplaneMode(name: String) = typeText(random('a'..'z', 8) + "@" + name)
    override fun shakeDevice() = typeText(random('A'..'Z', 1) + random('a'..'z', 5))

    // Timing: pauses pass the stand-in's own clock.
    override fun setClockTime(time: Long) = pass(time)
    override fun sleep(durationSeconds: Long?) = pass(durationSeconds)
    override fun waitForIdle(idleThreshold: Long?) = pass(idleThreshold)
    override fun getStorage() = E2eDeviceClock(clockMs / 1000, utcOffset)

    // The app's files, kept in memory; a pushed file lands in the app's files folder.
    override fun pushFile(file: PushFile) {
        val appId = file.appId ?: runningApp ?: throw E2eExecutionException("pushFile: no app to push ${file.name} to")
        FilePusher.pushFile(file) { files[Triple(appId, E2eAppFolder.FILES, file.name)] = it.readText() }
    }
    override fun readFile(): E2eFileStore = object : E2eFileStore {
        override fun listFiles(appId: String, folder: E2eAppFolder) =
            files.keys.filter { it.first == appId && it.second == folder }.map { E2eAppFileEntry(it.third, clockMs / 1000) }
        override fun readFile(appId: String, folder: E2eAppFolder, relativePath: String) = files[Triple(appId, folder, relativePath)]
        override fun writeFile(appId: String, folder: E2eAppFolder, relativePath: String, text: String) {
            files[Triple(appId, folder, relativePath)] = text
        }
        override fun deleteFile(appId: String, folder: E2eAppFolder, relativePath: String) {
            files.remove(Triple(appId, folder, relativePath))
        }
    }
}
