/*
 * Checks how FlowCommandParser lowers flow source into engine commands. It covers which command
 * class each statement becomes, how chained calls and reads inside expressions split into several
 * commands sharing one line, and how selectors that match no element are rejected. It also checks
 * how hooks are numbered and how E2eCommandRegistry checks options and keeps unknown names.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.E2eSourceLocation
import ge.devtool.app.e2e.engine.FlowCommandParser
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LoweringTest {

    private fun input(source: String) = E2eFlowInput("f1", "flow", source)

    private fun parse(source: String) = FlowCommandParser().parse(input(source))

    @Test
    fun `each engine name reaches its parser or the device action fallback`() {
        // Each statement yields exactly one command, so the lines run 1 to 11. fingerprint and
        // darkMode have no class of their own and fall back to DeviceActionCommand.
        val commands = parse(
            """
            scrollTo(id("footer"), timeout = 3000)
            swipe("up", duration = 400)
            waitForValue("status", equals = "Packed")
            val exists = file("log.txt").exists()
            val log = read("log.txt")
            file("log.txt").append("done")
            val today = date("dd/MM/yyyy")
            dismissInterruptingDialogs(true)
            appAction("seedUser", timeout = 5000)
            fingerprint(match = true)
            darkMode(false)
            """.trimIndent()
        )

        assertEquals(
            listOf(
                "ScrollUntilVisibleCommand", "SwipeCommand", "E2eWaitForValueCommand", "FileExistsCommand",
                "ReadFileCommand", "E2eChangeFileCommand", "DateCommand", "DismissInterruptingDialogsCommand",
                "AppActionCommand", "DeviceActionCommand", "DeviceActionCommand",
            ),
            commands.map { it::class.simpleName },
        )
        assertEquals((1..11).toList(), commands.map { it.source.line })
        assertEquals(3000L, assertIs<ScrollUntilVisibleCommand>(commands[0]).timeoutMs)
        assertEquals(400L, assertIs<SwipeCommand>(commands[1]).durationMs)
        assertEquals("seedUser" to 5000L, assertIs<AppActionCommand>(commands[8]).let { it.name to it.timeoutMs })
        // darkMode(false) becomes the action lightMode with no params, while fingerprint keeps
        // match as the text true.
        assertEquals(
            listOf("fingerprint" to mapOf("match" to "true"), "lightMode" to emptyMap()),
            commands.takeLast(2).map { assertIs<DeviceActionCommand>(it).let { c -> c.action to c.params } },
        )
    }

    @Test
    fun `reads become steps before their statement and a typed tap becomes two commands`() {
        val commands = parse("tap(id(\"email\")).type(\"bob\")\nval n = 1\nassertThat(numberOf(id(\"count\")) > n)\n")

        assertEquals(
            listOf(
                "TapOnCommand" to 1, "InputTextCommand" to 1, "E2eSetVariableCommand" to 2,
                "ExtractTextCommand" to 3, "AssertThatCommand" to 3,
            ),
            commands.map { it::class.simpleName to it.source.line },
        )
        assertEquals("bob", assertIs<InputTextCommand>(commands[1]).text)
        val read = assertIs<ExtractTextCommand>(commands[3])
        // The extracted read keeps id count, and asNumber is true because it came from numberOf.
        assertEquals("count" to true, read.selector.id to read.asNumber)
    }

    @Test
    fun `a command with no element fails at its line, inside a block, as an if trigger and in a relation`() {
        // any() names no element. The error gives the nested step's own line and its engine name.
        val nested = assertFailsWith<IllegalArgumentException> {
            parse("tap(\"a\")\nretry(times = 2) {\n    assertVisible(any())\n}\n")
        }
        assertTrue(nested.message!!.startsWith("Line 3: `assertVisible` has no element"), nested.message)
        val trigger = assertFailsWith<IllegalArgumentException> {
            // Inside an if with a timeout the condition lowers to runIf, and the error uses that
            // name.
            parse("tap(\"a\")\nif (visible(any(), timeout = 1000)) {\n    tap(\"b\")\n}\n")
        }
        assertTrue(trigger.message!!.startsWith("Line 2: `runIf` has no element"), trigger.message)
        // A relation whose target is any() is reported as a nested selector on tapOn.
        val related = assertFailsWith<IllegalArgumentException> { parse("tap(\"Save\".below(any().index(1)))\n") }
        assertTrue(related.message!!.startsWith("Line 1: `tapOn` has a nested selector"), related.message)
    }

    @Test
    fun `hooks go to their own lists and only at the top level`() {
        val parser = FlowCommandParser()
        val source = "tap(\"a\")\nonComplete {\n    log(\"done\")\n}\nonError {\n    screenshot(\"fail\")\n    back()\n}\n"
        val (onComplete, onError) = parser.parsePartitioned(input(source))

        // Hook ids restart at 1 within each hook and keep their source lines, while the main list
        // holds only the tap as cmd-1.
        assertEquals(listOf("hook-onFlowComplete-1" to 3), onComplete.map { it.commandId to it.source.line })
        assertEquals(
            listOf("hook-onFlowError-1" to 6, "hook-onFlowError-2" to 7),
            onError.map { it.commandId to it.source.line },
        )
        assertEquals(listOf("cmd-1"), parser.parse(input(source)).map { it.commandId })
        // A hook inside a block is rejected, and the message names both hook kinds.
        val nested = assertFailsWith<IllegalArgumentException> {
            parser.parse(input("retry(times = 2) {\n    onError {\n        back()\n    }\n}\n"))
        }
        assertEquals("line 2: onComplete and onError go at the top level of a flow", nested.message)
    }

    @Test
    fun `the registry checks options and keeps an unknown engine name as unsupported`() {
        val location = E2eSourceLocation(line = 4)
        val unknownOption = assertFailsWith<IllegalArgumentException> {
            E2eCommandRegistry.parse(E2eStep("cmd-3", location, "tapOn", "\"a\"", mapOf("speed" to "3"), "tap", setOf("speed")))
        }
        assertTrue(unknownOption.message!!.startsWith("Line 4: `tapOn` has no option `speed`."), unknownOption.message)

        // An unknown engine name does not throw. It becomes E2eUnsupportedCommand, keeping the
        // step's id, name, raw text and location.
        val command = E2eCommandRegistry.parse(E2eStep("cmd-3", location, "shakeDevice", "", emptyMap(), "shake()", emptySet()))
        val unsupported = assertIs<E2eUnsupportedCommand>(command)
        assertEquals(listOf("cmd-3", "shakeDevice", "shake()"), listOf(unsupported.commandId, unsupported.name, unsupported.raw))
        assertEquals(4, unsupported.source.line)
    }
}
