/*
 * Round-trips commands, events and a whole run plan through kotlinx JSON with defaults left out,
 * and checks the type tag that each sealed subclass writes. It covers a retry that nests a tapOn
 * with a selector target, a started event, a point target written by hand, and a plan of one flow
 * on two platforms. It also covers the events from running that plan's first flow on a stub
 * driver.
 */
package app.e2e.commands

import app.e2e.stubs.StubDriver
import app.e2e.stubs.StubElement
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

class CommandJsonTest {

    /**
     * Defaulted fields are left out, so decoding back to an equal value proves the defaults are
     * restored on read.
     */
    private val json = Json { encodeDefaults = false }

    /**
     * Returns the tag of a top-level JSON object, or null when it has none.
     */
    private fun typeOf(text: String) = json.parseToJsonElement(text).jsonObject["type"]?.jsonPrimitive?.content

    @Test
    fun `a retry around a tapOn and an event encode with their type tags and decode back equal`() {
        val tap = TapOnCommand(
            "cmd-2", E2eSourceLocation(line = 2, optional = true),
            target = E2eSelectorTapTarget(E2eElementSelector(text = "OK", childOf = E2eElementSelector(id = "dialog"))),
            offset = TapOffset(3, -4),
        )
        val retry: E2eCommand = RetryCommand("cmd-1", E2eSourceLocation(line = 1), times = 2, commands = listOf(tap))
        val text = json.encodeToString(E2eCommand.serializer(), retry)
        assertEquals("retry", typeOf(text))
        // The nested command keeps its own tag, and its target carries one too, so the tagging
        // holds at every level.
        val inner = json.parseToJsonElement(text).jsonObject["commands"]!!.jsonArray.single().jsonObject
        assertEquals("tapOn", inner["type"]?.jsonPrimitive?.content)
        assertEquals("selector", inner["target"]!!.jsonObject["type"]?.jsonPrimitive?.content)
        assertEquals(retry, json.decodeFromString(E2eCommand.serializer(), text))

        val event: E2eEvent = E2eCommandStartedEvent("run-1", 1_700_000_000_000, "flow-1", "cmd-2", "tapOn", sourceLine = 2)
        val eventText = json.encodeToString(E2eEvent.serializer(), event)
        assertEquals("command.started", typeOf(eventText))
        assertEquals(event, json.decodeFromString(E2eEvent.serializer(), eventText))

        // A point target written by hand: omitted fields take their defaults.
        val decoded = json.decodeFromString(
            E2eCommand.serializer(),
            """{"type":"tapOn","commandId":"t","target":{"type":"point","x":"50%","y":"10"}}""",
        )
        assertEquals(TapOnCommand("t", target = PointTapTarget("50%", "10")), decoded)
    }

    @Test
    fun `a planned run and the events of running it encode and decode back equal`() {
        val source = "tap(\"Sign in\")\nassertVisible(\"Home\", optional = true)\nonError {\n    screenshot(\"failure\")\n}"
        val plan = E2ePlanner().createPlan(
            PlanRequest(
                "run", listOf(E2eFlowInput("login", "Login", source)),
                targetPlatforms = listOf(TargetPlatform.ANDROID, TargetPlatform.IOS), artifactRoot = "/tmp/art",
            ),
        )
        val text = json.encodeToString(E2eRunPlan.serializer(), plan)
        assertEquals(plan, json.decodeFromString(E2eRunPlan.serializer(), text))
        // The second planned flow's onError screenshot hook is encoded as takeScreenshot, not as
        // the DSL word screenshot.
        val hook = json.parseToJsonElement(text).jsonObject["flows"]!!.jsonArray[1].jsonObject["onFlowError"]!!.jsonArray.single()
        assertEquals("takeScreenshot", hook.jsonObject["type"]?.jsonPrimitive?.content)

        // Runs only the first planned flow with the first session, on a stub driver given a Sign
        // in element.
        val events = E2eFlowExecutor().executeFlow("run", plan.flows[0], plan.sessions[0], StubDriver(StubElement("Sign in"))).events
        val texts = events.map { json.encodeToString(E2eEvent.serializer(), it) }
        assertEquals(events, texts.map { json.decodeFromString(E2eEvent.serializer(), it) })
        // The two main commands each give a started and a completed event between the flow events,
        // and no onError hook events appear.
        assertEquals(
            listOf("flow.started", "command.started", "command.completed", "command.started", "command.completed", "flow.completed"),
            texts.map(::typeOf),
        )
    }
}
