/*
 * Checks E2eScriptWriter and E2eScriptRewriter against the flow parser. The round trip parses a
 * flow, writes it back and parses the result again. It compares the commands as JSON, with ids and
 * positions removed. The other tests fix the exact text written for else-if chains, line labels
 * and commands the writer cannot render, and the in-place editing or deletion of single statements
 * in a script.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.E2eSourceLocation
import ge.devtool.app.e2e.engine.FlowCommandParser
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class ScriptWriterTest {

    /**
     * Properties still at their default values are left out of the JSON, so a shape shows only
     * what the parser set to something else.
     */
    private val json = Json { encodeDefaults = false }

    /** The commands as JSON, ids and source lines left out. */
    private fun shape(commands: List<E2eCommand>): JsonElement =
        strip(json.encodeToJsonElement(ListSerializer(E2eCommand.serializer()), commands))

    /**
     * Recurses through objects and arrays so ids and positions are removed from nested bodies too,
     * such as if branches and retry blocks; the round trip then compares what the commands do, not
     * where they sat in the text.
     */
    private fun strip(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.filterKeys { it !in setOf("commandId", "line", "column") }.mapValues { strip(it.value) })
        is JsonArray -> JsonArray(e.map(::strip))
        else -> e
    }

    /** Main, onComplete and onError commands of [source]. */
    private fun parse(source: String): List<List<E2eCommand>> {
        val input = E2eFlowInput("f", "flow", source)
        val parser = FlowCommandParser()
        // parsePartitioned gives the onComplete and onError lists and parse gives the main
        // commands; the result is ordered main, onComplete, onError to match the arguments of
        // generate.
        val (onComplete, onError) = parser.parsePartitioned(input)
        return listOf(parser.parse(input), onComplete, onError)
    }

    @Test
    fun `a parsed flow written back parses to the same commands`() {
        // Covers plain actions, a named argument, a local val, if/else, retry with an optional
        // tap, forEach and an onError block, so each kind must survive writing and parsing again.
        val flow = """
            tap("Login")
            type("jane", into = id("email"))
            assertVisible("Welcome")
            val total = 2 + 3
            if (visible("Promo")) {
                tap("Close")
            } else {
                tap("Continue")
            }
            retry(times = 2) {
                tap(id("refresh"), optional = true)
            }
            forEach(id("row")) {
                tap("Open")
            }
            onError {
                screenshot("failure")
            }
        """.trimIndent()
        val (main, onComplete, onError) = parse(flow)
        val written = E2eScriptWriter().generate(main, onComplete, onError)
        // Each of the three lists is compared on its own, and the written script is the failure
        // message, so a mismatch shows exactly what the writer produced.
        assertEquals(listOf(main, onComplete, onError).map(::shape), parse(written).map(::shape), written)
    }

    @Test
    fun `else-if chains, labels and commands the writer cannot render`() {
        // The id is used as both the command id and the selector text, so tap("a", 3) is written
        // as tap("a").
        fun tap(id: String, line: Int) =
            TapOnCommand(id, E2eSourceLocation(line = line), target = E2eSelectorTapTarget(E2eElementSelector(text = id)))
        val inner = IfCommand("if2", E2eSourceLocation(line = 4), "platform == ios", Condition.EqualsCondition("platform", "IOS"), listOf(tap("b", 5)))
        // The else branch of outer holds only the inner if, which the expected text shows written
        // as an else-if chain rather than a nested block; both conditions are written from their
        // source text, not from the Condition values, since "IOS" never appears.
        val outer = IfCommand("if1", E2eSourceLocation(line = 2), "visible(\"x\")", Condition.EqualsCondition("visible", "x"), listOf(tap("a", 3)), listOf(inner))
        val unsupported = E2eUnsupportedCommand("u", E2eSourceLocation(line = 7), "shake", "shake(3)")
        val written = E2eScriptWriter(mapOf(1 to "Start", 6 to "End")).generate(
            listOf(outer, unsupported),
            onComplete = listOf(E2eCompareScreenshotCommand("c", E2eSourceLocation(line = 9), "home.png")),
        )
        val expected = """
            // Start
            if (visible("x")) {
                tap("a")
            } else if (platform == ios) {
                tap("b")
            }
            // End
            // TODO(ds): shake(3)
            onComplete {
                // TODO(ds): compareScreenshot
            }
        """.trimIndent() + "\n"
        assertEquals(expected, written)
    }

    @Test
    fun `rewriteCommands edits and deletes one statement in place`() {
        val script = "launchApp(\"com.example\")\ntap(\"A\")\n// keep me\n  assertVisible(\"Done\")\ntap(\"B\")"
        // The lambda returns the command unchanged to keep it, a changed copy to rewrite its
        // statement, or null to delete it.
        val edited = E2eScriptRewriter.rewriteCommands(script) { command ->
            when (command) {
                is AssertVisibleCommand -> command.copy(selector = E2eElementSelector(text = E2eScriptRewriter.escapeString("${'$'}{A} Finished")))
                is TapOnCommand -> command.takeIf { (it.target as E2eSelectorTapTarget).selector.text == "A" }
                else -> command
            }
        }
        // Lines that were not touched stay as they were, including the comment and the two-space
        // indent of the edited statement; deleting the last statement tap("B") leaves the newline
        // before it.
        assertEquals("launchApp(\"com.example\")\ntap(\"A\")\n// keep me\n  assertVisible(\"\\${'$'}{A} Finished\")\n", edited)
        // requiredAppIds maps "appId" to the argument that launchApp has in the script.
        assertEquals(mapOf("appId" to "com.example"), E2eScriptRewriter.requiredAppIds(script))
        // buildLaunchScript writes a script that toCommands parses back into one LaunchAppCommand;
        // single() fails on any other count.
        val launch = E2eScriptRewriter.toCommands(E2eScriptRewriter.buildLaunchScript("org.demo")).single()
        assertEquals("org.demo", (launch as LaunchAppCommand).appId)
    }
}
