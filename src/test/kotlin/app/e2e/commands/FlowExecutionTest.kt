package app.e2e.commands

import app.e2e.stubs.StubDriver
import app.e2e.stubs.StubElement
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.E2eParamReading
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FlowExecutionTest {

    private fun screen() = StubDriver(
        StubElement(id = "email"),
        StubElement("Sign in"),
        StubElement("Order 1"),
        StubElement("Order 2"),
    )

    /** Plans [source] the way a caller does and runs the planned flow on the stand-in. */
    private fun run(
        source: String,
        driver: StubDriver = screen(),
        executor: E2eFlowExecutor = E2eFlowExecutor(clock = { driver.clockMs }),
        watchers: WatcherState? = null,
        timeoutMs: Long? = null,
    ): FlowExecutionResult {
        val plan = E2ePlanner().createPlan(
            PlanRequest("run-1", listOf(E2eFlowInput("flow-1", "Flow", source)), defaultAppId = "com.shop"),
        )
        val streamed = mutableListOf<E2eEvent>()
        val result = executor.executeFlow(
            "run-1", plan.flows.first().copy(timeoutMs = timeoutMs), plan.sessions.first(), driver,
            watcherState = watchers, onEvent = { streamed += it },
        )
        assertEquals(result.events, streamed)
        return result
    }

    private fun FlowExecutionResult.logs() = events.filterIsInstance<E2eUserLogEvent>().map { it.message }

    @Test
    fun `J3 runs a planned flow to PASSED and streams its events in order`() {
        val driver = screen()
        val result = run(
            """
            launchApp()
            tap(id("email"))
            type("jane@example.com")
            assertVisible("jane@example.com")
            """.trimIndent(),
            driver,
        )
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals("com.shop", driver.runningApp)
        assertEquals("jane@example.com", driver.screen[0].text)
        val started = assertIs<E2eFlowStartedEvent>(result.events.first())
        assertEquals("run-1", started.runId)
        val completed = assertIs<E2eFlowCompletedEvent>(result.events.last())
        assertEquals(E2eFlowStatus.PASSED, completed.status)
        assertEquals(4, result.events.filterIsInstance<CommandCompletedEvent>().size)
        assertTrue(result.events.filterIsInstance<CommandCompletedEvent>().all { it.runId == "run-1" && it.flowId == "flow-1" })
    }

    @Test
    fun `a failed step fails the flow and runs only the onError hooks`() {
        val result = run(
            """
            assertVisible("Order confirmed")
            tap("Sign in")
            onComplete {
                log("complete")
            }
            onError {
                log("cleanup")
            }
            """.trimIndent(),
        )
        assertEquals(E2eFlowStatus.FAILED, result.status)
        val failed = result.events.filterIsInstance<E2eCommandFailedEvent>().single()
        assertEquals("AssertionError", failed.errorType)
        assertEquals(listOf("cleanup"), result.logs())
        assertEquals(1, result.events.filterIsInstance<E2eCommandStartedEvent>().count { it.commandType == "assertVisible" })
        assertTrue(result.events.filterIsInstance<E2eCommandStartedEvent>().none { it.commandType == "tapOn" })
    }

    @Test
    fun `J4 a watcher clears a blocking popup and reports watcher hit`() {
        val eligible = assertIs<Eligibility.Eligible>(
            Eligibility.parseFlow("allow", "Allow dialog", "if (visible(\"Allow\")) {\n    tap(\"Allow\")\n}"),
        )
        val driver = StubDriver(StubElement("Continue"), StubElement("Allow", popup = true))
        val result = run(
            "tap(\"Continue\")",
            driver,
            watchers = WatcherState(listOf(eligible.toWatcher()), HitTracker()),
        )
        assertEquals(E2eFlowStatus.PASSED, result.status)
        val hit = result.events.filterIsInstance<WatcherHitEvent>().single()
        assertEquals("allow", hit.watcherId)
        assertEquals(1, hit.hit)
        assertNull(hit.failure)
        assertEquals(listOf("Continue"), driver.screen.map { it.text })
        assertTrue(driver.screen[0].focused)
        assertNull(driver.eventListener)
    }

    @Test
    fun `retry blocks, retryOnFail and optional steps`() {
        val retried = run("retry(times = 2) {\n    assertVisible(\"Done\")\n}")
        assertEquals(E2eFlowStatus.FAILED, retried.status)

        val optional = run("assertVisible(\"Done\", optional = true)\ntap(\"Sign in\")")
        assertEquals(E2eFlowStatus.PASSED, optional.status)
        val warned = optional.events.filterIsInstance<CommandCompletedEvent>().first()
        assertEquals("AssertionError", warned.optionalFailure?.errorType)

        val retryOnFail = run("assertVisible(\"Done\", retryOnFail = 2)")
        val failed = retryOnFail.events.filterIsInstance<E2eCommandFailedEvent>().single()
        assertEquals(2, failed.counts["retries"])
    }

    @Test
    fun `variables set by one step reach later steps`() {
        val driver = screen()
        val result = run(
            """
            val name = "Ann"
            tap(id("email"))
            type("${'$'}{name}")
            val copied = textOf(id("email"))
            log("got ${'$'}{copied}")
            """.trimIndent(),
            driver,
        )
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals("Ann", driver.screen[0].text)
        assertEquals(listOf("got Ann"), result.logs().filter { it.startsWith("got") })
    }

    @Test
    fun `waitForValue polls the run's param reader until the value matches`() {
        val driver = screen()
        val values = ArrayDeque(listOf("Open", "Open", "Packed"))
        val reader = ResultReader { key -> E2eParamReading(values.removeFirst(), "param $key") }
        val result = run(
            "waitForValue(\"orderStatus\", equals = \"Packed\", interval = 500)",
            driver,
            E2eFlowExecutor(clock = { driver.clockMs }, context = reader),
        )
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals(3, result.logs().size)
        assertEquals(1_000L, driver.clockMs)
    }

    @Test
    fun `if, runIf and skipIf choose by the screen and the platform`() {
        val branches = run(
            """
            if (visible("Sign in")) {
                log("shown")
            } else {
                log("hidden")
            }
            if (visible("Register")) {
                log("register")
            }
            if (visible(id("email"), timeout = 1s)) {
                log("email field")
            }
            if (visible(id("promo"), timeout = 1s)) {
                log("promo")
            }
            setPermissions(camera = true)
            if (permission(camera) == allowed) {
                log("camera")
            }
            """.trimIndent(),
        )
        assertEquals(listOf("shown", "email field", "camera"), branches.logs().filter { !it.startsWith("if") })
        assertEquals(2, branches.events.filterIsInstance<E2eCommandStartedEvent>().count { it.commandType == "runIf" })

        assertEquals(E2eFlowStatus.SKIPPED, run("skipIf(platform == android)\nlog(\"after\")").status)
        assertEquals(E2eFlowStatus.PASSED, run("skipIf(platform == ios)\nlog(\"after\")").status)
    }

    @Test
    fun `forEach runs its block once per matching element`() {
        val result = run("forEach(regex(\"Order .*\")) {\n    log(\"item ${'$'}{item.index}\")\n}")
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals(listOf("item 0", "item 1"), result.logs())
    }

    @Test
    fun `file commands write, read and test the app's files`() {
        val driver = screen()
        val result = run(
            """
            launchApp()
            file("log.txt").write("first")
            file("log.txt").append("second")
            val content = read("log.txt")
            val old = file("old.txt").exists()
            log("${'$'}{content}|${'$'}{old}")
            """.trimIndent(),
            driver,
        )
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals("first\nsecond\n", driver.files.values.single())
        assertTrue("first\nsecond\n|false" in result.logs())
    }

    @Test
    fun `a flow timeout fails the flow and a cancel stops it without hooks`() {
        val timedOut = run("wait(5000)\nonError {\n    log(\"cleanup\")\n}", timeoutMs = 1_000)
        assertEquals(E2eFlowStatus.FAILED, timedOut.status)
        assertEquals("FlowTimeout", timedOut.events.filterIsInstance<E2eCommandFailedEvent>().single().errorType)
        assertEquals(listOf("cleanup"), timedOut.logs())

        val driver = screen()
        val cancelled = run(
            "launchApp()\ntap(\"Sign in\")\nonError {\n    log(\"cleanup\")\n}",
            driver,
            E2eFlowExecutor(cancelCheck = { driver.runningApp != null }),
        )
        assertEquals(E2eFlowStatus.CANCELLED, cancelled.status)
        assertEquals(1, cancelled.events.filterIsInstance<E2eCommandStartedEvent>().size)
        assertTrue(cancelled.logs().isEmpty())
    }
}
