package app.e2e.commands

import ge.devtool.app.e2e.engine.FlowLint
import kotlin.test.Test
import kotlin.test.assertEquals

class FlowLintTest {

    private fun lint(flow: String, translations: Map<String, List<String>> = emptyMap()) =
        FlowLint.lint(DsParser.parse(flow.trimIndent(), emptyMap(), true).commands, translations)
            .map { it.line to it.code }

    @Test
    fun `lint reports credentials, redundant waits and sleeps, and is quiet on a clean flow`() {
        val flow = """
            tap(id("password"))
            type("hunter2")
            waitFor("Next")
            tap("Next")
            wait(2s)
        """
        // Typing a literal after tapping a password field is flagged, waitFor right before a tap
        // on the same text is redundant, and wait(2s) is a fixed sleep. The clean flow types
        // @password into an id instead.
        assertEquals(listOf(2 to "literal-credential", 3 to "redundant-wait", 5 to "fixed-sleep"), lint(flow))
        assertEquals(emptyList(), lint("tap(id(\"login_btn\"))\ntype(@password, into = id(\"password\"))\nassertVisible(\"Welcome\")"))
    }

    @Test
    fun `credential and redundant-wait rules stay quiet where they do not apply`() {
        val flow = """
            type("hunter2", into = id("searchPassword"))
            tap(id("pin"))
            log("x")
            type("1234")
            waitFor("Next")
            tap("Next", quick = true)
            waitFor("Save")
            tap("Cancel")
        """
        // For redundant-wait, one waitFor is followed by a tap with quick = true and the other by
        // a tap on different text, so neither is flagged; no typed value is flagged either.
        assertEquals(emptyList(), lint(flow))
    }

    @Test
    fun `lint rules for conditions, selectors, translations and nested blocks`() {
        val flow = """
            if (visible("Promo", timeout = 2s)) {
                tap("Close")
            }
            if (visible("Rate us", timeout = 1999ms)) {
                tap("Later")
            }
            tap(className("EditText"))
            tap("Hola")
            retry(times = 2) {
                wait(1s)
            }
            shell("'input' text hi")
        """
        assertEquals(
            listOf(1 to "long-condition", 7 to "fragile-selector", 8 to "literal-translation", 10 to "fixed-sleep", 12 to "shell-input"),
            lint(flow, mapOf("Hola" to listOf("greeting"))),
        )
    }
}
