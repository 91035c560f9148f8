package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Substitutes `${VARIABLE}` placeholders in command fields.
 */
internal object VariableSubstitutor {

    private val json: Json = Json { configureJson(this) }
    /**
     * Names start with a letter or underscore and may contain dots, so "${item.text}" matches. A
     * "${...}" whose name breaks this rule stays as written.
     */
    private val placeholderPattern = Regex("""\$\{([A-Za-z_][A-Za-z0-9_.]*)\}""")

    fun substituteCommand(command: E2eCommand, map: Map<String, String>): E2eCommand {
        val substituted = substituteCommandFields(command, map)
        return if (substituted::class in blockCommandTypes) substituted else roundTripCommand(substituted)
    }

    /**
     * Each branch substitutes only the fields it names and copies the rest unchanged. Types that
     * match no branch fall through to substituteExtendedCommand and then to substituteMapCommand.
     */
    @Suppress("CyclomaticComplexMethod")
    fun substituteCommandFields(command: E2eCommand, map: Map<String, String>): E2eCommand = when (command) {
        is InputTextCommand -> command.copy(
            text = substituteString(command.text, map),
            selector = command.selector?.let { substituteLocator(it, map) },
        )
        is TapOnCommand -> command.copy(target = substituteTarget(command.target, map))
        is LongPressOnCommand -> command.copy(target = substituteTarget(command.target, map))
        is AssertVisibleCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is AssertNotVisibleCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is WaitUntilVisibleCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is E2eWaitUntilNotVisibleCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is WaitForTextCommand -> command.copy(text = substituteString(command.text, map))
        is ExtractTextCommand -> command.copy(
            selector = substituteLocator(command.selector, map),
            into = substituteString(command.into, map),
        )
        is AssertThatCommand -> command.copy(comparison = ExpressionRules.substitute(command.comparison, map))
        is E2eSetVariableCommand -> command.copy(values = command.values.mapValues { ExpressionRules.substitute(it.value, map) })
        is AddContactCommand -> command.copy(contact = resolveContact(command.contact, map))
        is DeleteContactsCommand -> command.copy(name = substituteString(command.name, map))
        is E2eClearTextFieldCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is ShellCommand -> command.copy(command = substituteString(command.command, map))
        is LogCommand -> command.copy(message = substituteString(command.message, map))
        is AssertCountCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is E2eScrollCommand -> command.copy(from = command.from?.let { substituteLocator(it, map) })
        is SwipeCommand -> command.copy(from = command.from?.let { substituteLocator(it, map) })
        is TakeScreenshotCommand -> command.copy(
            name = command.name?.let { substituteString(it, map) },
            crop = command.crop?.let { substituteLocator(it, map) },
        )
        is E2eOpenLinkCommand -> command.copy(url = substituteString(command.url, map))
        is SetLocationCommand,
        is SetLanguageCommand,
        is DismissInterruptingDialogsCommand,
        is ImportCommand,
        -> command
        is CopyTextFromCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is DoubleTapOnCommand -> command.copy(target = substituteTarget(command.target, map))
        is AddMediaCommand -> command.copy(path = substituteString(command.path, map))
        is PushFileCommand -> command.copy(
            name = substituteString(command.name, map),
            content = command.content?.let { substituteString(it, map) },
            path = command.path?.let { substituteString(it, map) },
        )
        is DateCommand -> command.copy(
            format = substituteString(command.format, map),
            into = substituteString(command.into, map),
        )
        is ReadFileCommand -> command.copy(
            target = command.target.withVariables(map),
            into = substituteString(command.into, map),
        )
        is FileExistsCommand -> command.copy(
            target = command.target.withVariables(map),
            into = substituteString(command.into, map),
        )
        is E2eChangeFileCommand -> command.copy(
            target = command.target.withVariables(map),
            text = command.text?.let { substituteString(it, map) },
        )
        is AssertContainsTextCommand -> command.copy(text = substituteString(command.text, map))
        is InstallAppCommand -> command.copy(path = substituteString(command.path, map))
        is E2ePermissionsCommand -> command.copy(appId = command.appId?.let { substituteString(it, map) })
        is E2eSetClipboardCommand -> command.copy(text = substituteString(command.text, map))
        is AssertTextEqualsCommand -> command.copy(
            selector = substituteLocator(command.selector, map),
            expected = substituteString(command.expected, map),
        )
        is DragAndDropCommand -> command.copy(
            from = substituteTarget(command.from, map),
            to = substituteTarget(command.to, map),
        )
        is AssertFocusedCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is RetryCommand -> command
        is ForEachCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is SetFontScaleCommand -> command
        is E2eCompareScreenshotCommand -> command.copy(baseline = substituteString(command.baseline, map))
        is E2eWaitForValueCommand -> command.copy(
            equals = command.equals?.let { substituteString(it, map) },
            contains = command.contains?.let { substituteString(it, map) },
        )
        is RunIfCommand -> command.copy(
            visible = command.visible?.let { substituteLocator(it, map) },
            notVisible = command.notVisible?.let { substituteLocator(it, map) },
        )
        is IfCommand -> command.copy(parsedCondition = substituteCondition(command.parsedCondition, map))
        is SkipIfCommand -> command.copy(
            visible = command.visible?.let { substituteLocator(it, map) },
            notVisible = command.notVisible?.let { substituteLocator(it, map) },
        )
        else -> substituteExtendedCommand(command, map)
    }

    private fun substituteExtendedCommand(command: E2eCommand, map: Map<String, String>): E2eCommand = when (command) {
        is ScrollUntilVisibleCommand -> command.copy(
            selector = substituteLocator(command.selector, map),
            from = command.from?.let { substituteLocator(it, map) },
        )
        is AssertEnabledCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is AssertDisabledCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is AssertCheckedCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is AssertNotCheckedCommand -> command.copy(selector = substituteLocator(command.selector, map))
        is WaitForCommand -> command.copy(until = command.until?.copy(
            visible = command.until.visible?.let { substituteLocator(it, map) },
            notVisible = command.until.notVisible?.let { substituteLocator(it, map) },
        ))
        else -> substituteMapCommand(command, map)
    }

    /**
     * Only map values and list items are substituted; map keys stay literal. Any type still
     * unmatched here is returned as it is.
     */
    private fun substituteMapCommand(command: E2eCommand, map: Map<String, String>): E2eCommand = when (command) {
        is LaunchAppCommand -> command.copy(
            environment = command.environment.mapValues { substituteString(it.value, map) },
            flags = command.flags.map { substituteString(it, map) },
            arguments = command.arguments.mapValues { substituteString(it.value, map) },
        )
        is AppActionCommand -> command.copy(args = command.args.mapValues { substituteString(it.value, map) })
        is DeviceActionCommand -> command.copy(params = command.params.mapValues { substituteString(it.value, map) })
        else -> command
    }

    // Command types whose substituted form is returned without the JSON round-trip
    private val blockCommandTypes = setOf(
        RetryCommand::class,
        ForEachCommand::class,
        RunIfCommand::class,
        IfCommand::class,
    )

    /**
     * Point coordinates are strings, so x and y can be taken from variables.
     */
    fun substituteTarget(target: Target, map: Map<String, String>): Target = when (target) {
        is E2eSelectorTapTarget -> target.copy(selector = substituteLocator(target.selector, map))
        is PointTapTarget -> target.copy(x = substituteString(target.x, map), y = substituteString(target.y, map))
    }

    /**
     * Nested selectors (childOf, below, above, leftOf, rightOf, containsChild, siblingOf) are
     * substituted recursively, so placeholders work at any depth. Null fields stay null.
     */
    fun substituteLocator(locator: E2eElementSelector, map: Map<String, String>): E2eElementSelector =
        locator.copy(
            text = locator.text?.let { substituteString(it, map) },
            containsText = locator.containsText?.let { substituteString(it, map) },
            textRegex = locator.textRegex?.let { substituteString(it, map) },
            id = locator.id?.let { substituteString(it, map) },
            testTag = locator.testTag?.let { substituteString(it, map) },
            className = locator.className?.let { substituteString(it, map) },
            childOf = locator.childOf?.let { substituteLocator(it, map) },
            raw = locator.raw?.let { substituteString(it, map) },
            label = locator.label?.let { substituteString(it, map) },
            excludeSubtreesUnder = locator.excludeSubtreesUnder?.map { substituteString(it, map) },
            below = locator.below?.let { substituteLocator(it, map) },
            above = locator.above?.let { substituteLocator(it, map) },
            leftOf = locator.leftOf?.let { substituteLocator(it, map) },
            rightOf = locator.rightOf?.let { substituteLocator(it, map) },
            containsChild = locator.containsChild?.let { substituteLocator(it, map) },
            siblingOf = locator.siblingOf?.let { substituteLocator(it, map) },
        )

    fun substituteString(s: String, map: Map<String, String>): String {
        // The fast path still unescapes, so sentinels are turned into '$' even when there is
        // nothing to substitute.
        return if (s.indexOf('$') < 0 || map.isEmpty()) {
            unescapeDollars(s)
        } else {
            // Unknown names keep their placeholder text, so with map {NAME=Bob}, "Hi ${NAME} ${X}"
            // becomes "Hi Bob ${X}". Unescaping runs after replacement, so a sentinel restored to
            // '$' is never read as the start of a placeholder.
            unescapeDollars(placeholderPattern.replace(s) { result ->
                map[result.groupValues[1]] ?: result.value
            })
        }
    }

    fun unescapeDollars(s: String): String {
        return if (s.indexOf('\uFDD0') < 0) s else s.replace('\uFDD0', '$')
    }

    private fun roundTripCommand(command: E2eCommand): E2eCommand {
        // Skip the JSON round-trip when no escaped dollar sentinel is present.
        if (command.toString().indexOf('\uFDD0') < 0) return command
        // With encodeDefaults = false, default-valued properties are left out of the element and
        // take their defaults again on decode.
        val element = json.encodeToJsonElement(E2eCommand.serializer(), command)
        return json.decodeFromJsonElement(E2eCommand.serializer(), substituteJsonElement(element))
    }

    private fun substituteJsonElement(element: JsonElement): JsonElement {
        // Object keys are unescaped as well as string values; numbers, booleans and nulls pass
        // through unchanged.
        return when (element) {
            is JsonObject -> JsonObject(element.mapKeys { unescapeDollars(it.key) }.mapValues { substituteJsonElement(it.value) })
            is JsonArray -> JsonArray(element.map { substituteJsonElement(it) })
            is JsonPrimitive -> if (element.isString) JsonPrimitive(unescapeDollars(element.content)) else element
        }
    }

    /**
     * Build the "item" variable bindings for a foreach iteration from a matched element.
     */
    fun buildItemVariables(element: E2eMatchedElement): Map<String, String> {
        // "item.index" and "ITEM_INDEX" are always bound. With index 2, both become "2".
        val vars = mutableMapOf<String, String>()
        vars["item.index"] = element.index.toString()
        vars["ITEM_INDEX"] = element.index.toString()
        // When the element has no text, "item", "item.text" and "ITEM_TEXT" stay unbound, so
        // placeholders that use them are left as written. When it has text, all three hold the
        // same value.
        element.text?.let {
            vars["item"] = it
            vars["item.text"] = it
            vars["ITEM_TEXT"] = it
        }
        // Each of these keys is added only when its field is non-null.
        element.id?.let { vars["item.id"] = it }
        element.testTag?.let { vars["item.testTag"] = it }
        return vars
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.encodeDefaults = false
    }

    /**
     * And and Or recurse into both sides. Not passes its inner expression to
     * ExpressionRules.substitute rather than recursing here.
     */
    private fun substituteCondition(condition: Condition, map: Map<String, String>): Condition = when (condition) {
        is Condition.AndCondition -> condition.copy(
            left = substituteCondition(condition.left, map),
            right = substituteCondition(condition.right, map),
        )
        is Condition.OrCondition -> condition.copy(
            left = substituteCondition(condition.left, map),
            right = substituteCondition(condition.right, map),
        )
        is Condition.NotCondition -> condition.copy(
            comparison = ExpressionRules.substitute(condition.comparison, map),
        )
        is Condition.EqualsCondition -> {
            // Only the "visible" and "notVisible" states have their text substituted; any
            // other state returns the condition unchanged.
            if (condition.key == "visible" || condition.key == "notVisible") {
                condition.copy(value = substituteString(condition.value, map))
            } else {
                condition
            }
        }
    }
}
