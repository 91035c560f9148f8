/*
 * Holds the fixed lookup tables that translate Forge command names into engine commands and back;
 * nothing here changes after initialization. A Forge name is looked up in commandSpecs to get its
 * DsCommandSpec, and boolean-style commands go through toggleCommands, which picks one of two
 * engine names from the value. The reverse direction has two separate tables: canonicalNames is
 * derived from commandSpecs plus extra entries and is read only through canonicalName, while
 * aliasMap is written out by hand. Some aliasMap values are call snippets such as darkMode(false)
 * rather than bare names, so they are text to show, not keys to look up again.
 */
package app.e2e.commands

/*
 * Command tables: the Forge command name -> engine command mapping, toggle commands, the
 * option-name sets, flag options, the reverse (canonical) name map and the alias hints.
 */

object CommandRegistry {
// Option names that are flags.
@JvmStatic
val flagOptions: Set<String> = setOf("optional", "retryOnFail")

// Template for commands whose subject is a selector; copied with the engine name filled in.
private val selectorSpec = DsCommandSpec("", ArgumentKind.SELECTOR)

/**
 * Builds an insertion-ordered map in which each option name maps to itself, for options whose
 * Forge name and engine name are the same. For example, identityMap("count", "timeout") gives
 * {count=count, timeout=timeout}. A repeated name collapses to one entry. Where an option is
 * renamed, the spec uses an explicit map instead, as assertText does with "equals" to "expected".
 * The LinkedHashMap keeps options in the order they are written, and each result is a separate map
 * even when two specs list the same names.
 */
private fun identityMap(vararg k: String) = k.associateWithTo(LinkedHashMap()) { it }

// Forge command name -> engine command spec.
val commandSpecs: Map<String, DsCommandSpec> = mapOf(
    "tap" to DsCommandSpec("tapOn", ArgumentKind.TARGET, options = identityMap("count", "timeout", "quick", "offsetX", "offsetY")),
    "doubleTap" to DsCommandSpec("doubleTapOn", ArgumentKind.TARGET),
    "longPress" to DsCommandSpec("longPressOn", ArgumentKind.TARGET, options = identityMap("duration")),
    "swipe" to DsCommandSpec("swipe", ArgumentKind.VALUE, valueKey = "direction", options = identityMap("duration", "from"), anchors = setOf("from"), upper = true),
    "scroll" to DsCommandSpec("scroll", ArgumentKind.VALUE, valueKey = "direction", options = identityMap("speed", "distance", "from"), anchors = setOf("from"), upper = true),
    "scrollTo" to DsCommandSpec("scrollUntilVisible", ArgumentKind.SELECTOR, options = identityMap("direction", "maxScrolls", "timeout", "speed", "duration", "from"), anchors = setOf("from")),
    "drag" to DsCommandSpec("dragAndDrop", ArgumentKind.VALUE, valueKey = "from", options = identityMap("to", "duration", "longPress"), anchors = setOf("from", "to")),
    "pinchIn" to DsCommandSpec("pinchIn"),
    "pinchOut" to DsCommandSpec("pinchOut"),
    "erase" to DsCommandSpec("eraseText", ArgumentKind.VALUE, valueKey = "characters"),
    "clearText" to selectorSpec.copy(engineName = "clearTextField"),
    "copyText" to selectorSpec.copy(engineName = "copyTextFrom"),
    "paste" to DsCommandSpec("pasteText"),
    "setClipboard" to DsCommandSpec("setClipboard", ArgumentKind.VALUE, valueKey = "text"),
    "assertVisible" to selectorSpec.copy(engineName = "assertVisible"),
    "assertNotVisible" to selectorSpec.copy(engineName = "assertNotVisible"),
    "assertChecked" to selectorSpec.copy(engineName = "assertChecked"),
    "assertNotChecked" to selectorSpec.copy(engineName = "assertNotChecked"),
    "assertEnabled" to selectorSpec.copy(engineName = "assertEnabled"),
    "assertDisabled" to selectorSpec.copy(engineName = "assertDisabled"),
    "assertFocused" to selectorSpec.copy(engineName = "assertFocused"),
    "assertText" to DsCommandSpec("assertTextEquals", ArgumentKind.SELECTOR, options = mapOf("equals" to "expected")),
    "assertCount" to DsCommandSpec("assertCount", ArgumentKind.SELECTOR, options = identityMap("count")),
    "waitFor" to DsCommandSpec("waitUntilVisible", ArgumentKind.SELECTOR, options = identityMap("timeout")),
    "waitUntilGone" to DsCommandSpec("waitUntilNotVisible", ArgumentKind.SELECTOR, options = identityMap("timeout")),
    "wait" to DsCommandSpec("waitFor", ArgumentKind.VALUE),
    "waitForAnimations" to DsCommandSpec("waitForAnimationToEnd", options = identityMap("timeout")),
    "waitForIdle" to DsCommandSpec("waitUntilIdle", options = identityMap("timeout")),
    "waitForValue" to DsCommandSpec("waitForValue", ArgumentKind.VALUE, valueKey = "key", options = identityMap("equals", "contains", "timeout", "interval")),
    "stopApp" to DsCommandSpec("stopApp", ArgumentKind.VALUE),
    "clearState" to DsCommandSpec("clearState", ArgumentKind.VALUE),
    "openLink" to DsCommandSpec("openLink", ArgumentKind.VALUE, valueKey = "link"),
    "installApp" to DsCommandSpec("installApp", ArgumentKind.VALUE, valueKey = "path"),
    "uninstallApp" to DsCommandSpec("uninstallApp", ArgumentKind.VALUE),
    "resetPermissions" to DsCommandSpec("resetPermissions", ArgumentKind.VALUE, options = identityMap("appId")),
    "setOrientation" to DsCommandSpec("setDeviceOrientation", ArgumentKind.VALUE, valueKey = "orientation"),
    "setFontScale" to DsCommandSpec("setFontScale", ArgumentKind.VALUE, valueKey = "scale"),
    "fingerprint" to DsCommandSpec("fingerprint", options = identityMap("match", "fingerId")),
    "addContact" to DsCommandSpec("addContact", ArgumentKind.VALUE, valueKey = "name", options = identityMap("phone", "email")),
    "deleteContacts" to DsCommandSpec("deleteContacts", ArgumentKind.VALUE, valueKey = "name"),
    "addMedia" to DsCommandSpec("addMedia", ArgumentKind.VALUE, valueKey = "path"),
    "pushFile" to DsCommandSpec("pushFile", ArgumentKind.VALUE, valueKey = "name", options = identityMap("content", "path", "appId")),
    "clearNotifications" to DsCommandSpec("clearNotifications"),
    "openNotifications" to DsCommandSpec("openNotifications"),
    "back" to DsCommandSpec("back"),
    "hideKeyboard" to DsCommandSpec("hideKeyboard"),
    "pressKey" to DsCommandSpec("pressKey", ArgumentKind.VALUE, upper = true),
    "shell" to DsCommandSpec("shell", ArgumentKind.VALUE, valueKey = "command"),
    "startRecording" to DsCommandSpec("startRecording", ArgumentKind.VALUE),
    "stopRecording" to DsCommandSpec("stopRecording"),
    "use" to DsCommandSpec("import", ArgumentKind.VALUE),
    "setLanguage" to DsCommandSpec("setLanguage", ArgumentKind.VALUE, valueKey = "language", options = identityMap("app")),
    "dismissInterruptingDialogs" to DsCommandSpec("dismissInterruptingDialogs", ArgumentKind.VALUE, valueKey = "enabled"),
    "log" to DsCommandSpec("log", ArgumentKind.VALUE, valueKey = "message")
)

// Toggle command -> (engine command when the value is true/on, engine command when false/off).
val toggleCommands: Map<String, Pair<String, String>> = mapOf(
    "darkMode" to ("darkMode" to "lightMode"),
    "wifi" to ("wifiOn" to "wifiOff"),
    "airplaneMode" to ("airplaneOn" to "airplaneOff"),
    "animations" to ("enableAnimations" to "disableAnimations")
)

// Canonical Forge name per engine command, derived from the specs. If several Forge names
// map to one engine command, prefer the first declared.
private val canonicalNames: Map<String, String> by lazy {
    // Groups Forge names by engine name in the declaration order of commandSpecs, since mapOf
    // preserves insertion order, and keeps the first Forge name of each group. The explicit map is
    // joined with +, so on a key clash its right-hand entry wins. Those entries also add engine
    // names that no spec produces, such as inputText to type; fileExists and changeFile both map
    // to file. Because waitFor is also the engine name behind the wait spec,
    // canonicalName("waitFor") returns "wait". The map is built once, on the first canonicalName
    // call.
    commandSpecs.entries.groupBy({ it.value.engineName }, { it.key })
        .mapValues { it.value.first() } + mapOf(
        "inputText" to "type",
        "takeScreenshot" to "screenshot",
        "extractText" to "textOf",
        "setVariable" to "val",
        "runIf" to "if",
        "permissions" to "setPermissions",
        "waitUntilVisible" to "waitFor",
        "waitFor" to "wait",
        "readFile" to "read",
        "fileExists" to "file",
        "changeFile" to "file",
        "dateValue" to "date"
    )
}

/** Canonical Forge-language name for an engine command name; other names are returned unchanged. */
fun canonicalName(name: String): String =
    canonicalNames[name] ?: name

/**
 * Engine or other command names -> the Forge-language form to use instead.
 */
val aliasMap: Map<String, String> = mapOf(
    "tapOn" to "tap",
    "doubleTapOn" to "doubleTap",
    "longPressOn" to "longPress",
    "inputText" to "type",
    "scrollUntilVisible" to "scrollTo",
    "dragAndDrop" to "drag",
    "eraseText" to "erase",
    "clearTextField" to "clearText",
    "copyTextFrom" to "copyText",
    "pasteText" to "paste",
    "assertTextEquals" to "assertText",
    "assertContainsText" to "assertVisible(contains(\"…\"))",
    "waitUntilVisible" to "waitFor",
    "waitUntilNotVisible" to "waitUntilGone",
    "waitForText" to "waitFor(contains(\"…\"))",
    "waitForAnimationToEnd" to "waitForAnimations",
    "waitUntilIdle" to "waitForIdle",
    "takeScreenshot" to "screenshot",
    "setDeviceOrientation" to "setOrientation",
    "import" to "use",
    "extractText" to "val x = textOf(…)",
    "setVariable" to "val x = …",
    "runIf" to "if",
    "killApp" to "stopApp",
    "clearAppData" to "clearState",
    "gpsLocation" to "setLocation",
    "permissions" to "setPermissions",
    "lightMode" to "darkMode(false)",
    "setDarkMode" to "darkMode(true)",
    "setLightMode" to "darkMode(false)",
    "wifiOn" to "wifi(true)",
    "wifiOff" to "wifi(false)",
    "airplaneOn" to "airplaneMode(true)",
    "airplaneOff" to "airplaneMode(false)",
    "toggleAirplaneMode" to "airplaneMode(true | false)",
    "disableAnimations" to "animations(false)",
    "enableAnimations" to "animations(true)",
    "recordScreen" to "startRecording",
    "inputRandomEmail" to "type(randomEmail())",
    "inputRandomNumber" to "type(randomNumber())",
    "inputRandomText" to "type(randomText())",
    "inputRandomName" to "type(randomName())",
    "onFlowComplete" to "onComplete",
    "onFlowError" to "onError"
)
}
