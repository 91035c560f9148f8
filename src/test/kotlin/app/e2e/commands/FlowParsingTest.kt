/*
 * Checks that FlowCommandParser turns flow source into typed commands that keep their source
 * lines, that StepParser expands calls to functions from a scoped functions file, and that errors
 * report where they occur. Blocks such as if, retry and forEach appear as one command at their
 * opening line with their bodies nested inside. onError and onComplete bodies stay out of the main
 * list and come back from parsePartitioned.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.ds.DsFunctionException
import ge.devtool.app.e2e.engine.ds.DsSyntaxException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FlowParsingTest {

    private fun input(source: String) = E2eFlowInput("f1", "flow", source)

    @Test
    fun `a flow parses into commands with their source lines and hooks`() {
        val source = """
            launchApp("com.shop.app", clearState = true)
            tap("Email")
            type("${'$'}USER_NAME")
            assertVisible("Welcome")
            if (visible("Allow")) {
                tap("Allow")
            } else {
                tap("Later")
            }
            val total = numberOf(id("cart_total"))
            assertThat(total >= 5)
            retry(times = 3) {
                tap("Reload")
            }
            forEach(regex("Item.*")) {
                log("${'$'}{item.text}")
            }
            wait(500ms)
            onError {
                screenshot("failure")
            }
        """.trimIndent()
        // The preset map replaces $USER_NAME in the source with bob.
        val parser = FlowCommandParser(mapOf("USER_NAME" to "bob"))
        val commands = parser.parse(input(source))

        assertEquals(
            listOf(
                "LaunchAppCommand" to 1, "TapOnCommand" to 2, "InputTextCommand" to 3, "AssertVisibleCommand" to 4,
                "IfCommand" to 5, "ExtractTextCommand" to 10, "AssertThatCommand" to 11, "RetryCommand" to 12,
                "ForEachCommand" to 15, "WaitForCommand" to 18,
            ),
            commands.map { it::class.simpleName to it.source.line },
        )
        assertEquals("com.shop.app", assertIs<LaunchAppCommand>(commands[0]).appId)
        // The $VAR given to the parser is filled in while lexing.
        assertEquals("bob", assertIs<InputTextCommand>(commands[2]).text)
        val ifCommand = assertIs<IfCommand>(commands[4])
        assertEquals(Condition.EqualsCondition("visible", "Allow"), ifCommand.parsedCondition)
        assertEquals(listOf(6, 8), (ifCommand.commands + ifCommand.elseCommands).map { it.source.line })
        assertEquals(500L, assertIs<WaitForCommand>(commands[9]).durationMs)
        // A name that is not a preset stays a placeholder for the run.
        assertEquals("\${item.text}", assertIs<LogCommand>(assertIs<ForEachCommand>(commands[8]).commands.single()).message)

        // With no onComplete block in the source, that list comes back empty.
        val (onComplete, onError) = parser.parsePartitioned(input(source))
        assertEquals(emptyList(), onComplete)
        assertIs<TakeScreenshotCommand>(onError.single())
    }

    /**
     * login defaults pause and fast, while broken calls an unknown command, so its error only
     * appears when a flow expands it.
     */
    private val shop = """
        scope(Shop)

        fun login(user: String, pause: Duration = 2s, fast: Boolean = true) {
            tap("Email").type(user)
            log("signed in as ${'$'}user (fast: ${'$'}fast)")
            wait(pause)
        }

        fun broken() {
            tapp("x")
        }
    """.trimIndent()

    @Test
    fun `a flow calling a function expands and parses`() {
        val table = FunctionTable(StepParser.parseSource(shop, "shop.ds"))
        val flow = "launchApp(\"com.shop.app\")\nShop.login(user = \"bob\")\nassertVisible(\"Home\")\n"
        val commands = FlowCommandParser().parse(input(StepParser.render(flow, table, null)))

        assertEquals(
            listOf(
                "LaunchAppCommand" to 1, "TapOnCommand" to 2, "InputTextCommand" to 2, "LogCommand" to 2,
                "WaitForCommand" to 2, "AssertVisibleCommand" to 3,
            ),
            commands.map { it::class.simpleName to it.source.line },
        )
        assertEquals("bob", assertIs<InputTextCommand>(commands[2]).text)
        assertEquals("signed in as bob (fast: true)", assertIs<LogCommand>(commands[3]).message)
        assertEquals(2000L, assertIs<WaitForCommand>(commands[4]).durationMs)
    }

    @Test
    fun `an error inside a function names the line of the call`() {
        val table = FunctionTable(StepParser.parseSource(shop, "shop.ds"))
        val expanded = StepParser.render("tap(\"Home\")\n\nShop.broken()\n", table, null)
        val error = assertFailsWith<IllegalArgumentException> { FlowCommandParser().parse(input(expanded)) }
        assertTrue(error.message!!.startsWith("line 3"), error.message)
        assertTrue("Shop.broken" in error.message!!, error.message)
    }

    @Test
    fun `errors in a functions file or at a call name their line`() {
        val badType = assertFailsWith<DsFunctionException> {
            StepParser.parseSource("fun f(a: Text) {\n}\n", "f.ds")
        }
        // Parameter types are checked when the file is parsed. Column 10 is where Text starts in
        // fun f(a: Text).
        assertEquals("f.ds line 1:10 unknown type 'Text'; use String, Number, Boolean, Duration", badType.message)
        val table = FunctionTable(StepParser.parseSource(shop, "shop.ds"))
        val missing = assertFailsWith<DsFunctionException> { StepParser.render("tap(\"a\")\nShop.login()\n", table, null) }
        // Calling login without its one required parameter fails at render time, naming the call's
        // line and the missing parameter with its type.
        assertEquals("line 2: Shop.login needs user (String)", missing.message)
    }

    @Test
    fun `unknown command, unclosed string and unknown option fail at their line`() {
        val unknown = assertFailsWith<IllegalArgumentException> { FlowCommandParser().parse(input("tap(\"a\")\ntapp(\"b\")\n")) }
        assertTrue(unknown.message!!.startsWith("line 2"), unknown.message)
        // Columns count from 1: t, a, p and ( fill columns 1 to 4, so the opening quote is column
        // 5.
        val unclosed = assertFailsWith<DsSyntaxException> { FlowCommandParser().parse(input("tap(\"a\")\n\ntap(\"b)\n")) }
        assertEquals(3 to 5, unclosed.line to unclosed.column)
        val option = assertFailsWith<IllegalArgumentException> { FlowCommandParser().parse(input("tap(\"a\")\ntap(\"b\", speed = 3)\n")) }
        assertTrue(option.message!!.startsWith("line 2"), option.message)
    }
}
