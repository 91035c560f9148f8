/*
 * Runs small flow scripts end to end. Each test plans a source with E2ePlanner, executes the first
 * planned flow with E2eFlowExecutor against a StubDriver, and then checks the returned status, the
 * event list and the driver's screen, files or settings. Every test goes through run, which also
 * collects the events passed to onEvent and asserts they equal result.events, so each test checks
 * streaming as well. The default executor reads time from driver.clockMs, so timed steps are
 * measured on the driver's clock. The waitForValue test shows this by checking clockMs.
 */
package app.e2e.commands

import app.e2e.stubs.StubDriver
import app.e2e.stubs.StubElement
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.E2eParamReading
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FlowExecutionTest {

    /**
     * Element order matters here. Index 0 is the field with id email and no text, then Sign in and
     * two Order rows. Tests read screen[0] to see what type() entered, and the forEach tests need
     * exactly the two Order rows to match.
     */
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
        // defaultAppId com.shop is what launchApp() with no argument starts, as driver.runningApp
        // confirms in several tests.
        val plan = E2ePlanner().createPlan(
            PlanRequest("run-1", listOf(E2eFlowInput("flow-1", "Flow", source)), defaultAppId = "com.shop"),
        )
        val streamed = mutableListOf<E2eEvent>()
        // copy always replaces the planned flow's timeout, with null unless the caller passes
        // timeoutMs.
        val result = executor.executeFlow(
            "run-1", plan.flows.first().copy(timeoutMs = timeoutMs), plan.sessions.first(), driver,
            watcherState = watchers, onEvent = { streamed += it },
        )
        // The listener sees events as they are produced, so this equality proves the returned list
        // holds the same events in the same order they were streamed.
        assertEquals(result.events, streamed)
        return result
    }

    /**
     * Collects user log messages in emission order; tests use them to see which log() lines and
     * hooks actually ran.
     */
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
        // The flow taps the email field before typing, so the typed address lands in screen[0] and
        // the following assertVisible finds it.
        assertEquals("jane@example.com", driver.screen[0].text)
        val started = assertIs<E2eFlowStartedEvent>(result.events.first())
        assertEquals("run-1", started.runId)
        val completed = assertIs<E2eFlowCompletedEvent>(result.events.last())
        assertEquals(E2eFlowStatus.PASSED, completed.status)
        // Four steps give four completed events, each tagged with the run id and flow id from the
        // plan request.
        assertEquals(4, result.events.filterIsInstance<CommandCompletedEvent>().size)
        assertTrue(result.events.filterIsInstance<CommandCompletedEvent>().all { it.runId == "run-1" && it.flowId == "flow-1" })
    }

    @Test
    fun `a failed step fails the flow and runs only the onError hooks`() {
        // No element reads Order confirmed, so the first step fails. The tap after it never
        // starts, and of the two hooks only onError logs.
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
        // assertVisible starts exactly once, so a failing step without a retry option is not
        // repeated.
        assertEquals(1, result.events.filterIsInstance<E2eCommandStartedEvent>().count { it.commandType == "assertVisible" })
        assertTrue(result.events.filterIsInstance<E2eCommandStartedEvent>().none { it.commandType == "tapOn" })
    }

    @Test
    fun `J4 a watcher clears a blocking popup and reports watcher hit`() {
        // parseFlow must judge this one-block if-visible flow Eligible, or assertIs fails the test
        // before the run.
        val eligible = assertIs<Eligibility.Eligible>(
            Eligibility.parseFlow("allow", "Allow dialog", "if (visible(\"Allow\")) {\n    tap(\"Allow\")\n}"),
        )
        // The Allow element is a popup, which blocks the tap on Continue until the watcher taps it
        // away.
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
        // Only Continue remains, so the watcher's tap removed the popup, and the flow's own tap
        // still reached Continue, leaving it focused.
        assertEquals(listOf("Continue"), driver.screen.map { it.text })
        assertTrue(driver.screen[0].focused)
        // No listener is left attached to the driver once the flow ends.
        assertNull(driver.eventListener)
    }

    @Test
    fun `retry blocks, retryOnFail and optional steps`() {
        // Done never appears, so both attempts inside the retry block fail and the flow fails.
        val retried = run("retry(times = 2) {\n    assertVisible(\"Done\")\n}")
        assertEquals(E2eFlowStatus.FAILED, retried.status)

        // With optional = true the failed assertion is reported as a completed event carrying
        // optionalFailure, and the flow continues to the tap and passes.
        val optional = run("assertVisible(\"Done\", optional = true)\ntap(\"Sign in\")")
        assertEquals(E2eFlowStatus.PASSED, optional.status)
        val warned = optional.events.filterIsInstance<CommandCompletedEvent>().first()
        assertEquals("AssertionError", warned.optionalFailure?.errorType)

        // retryOnFail = 2 repeats the same step, and the single failed event records 2 under the
        // retries count.
        val retryOnFail = run("assertVisible(\"Done\", retryOnFail = 2)")
        val failed = retryOnFail.events.filterIsInstance<E2eCommandFailedEvent>().single()
        assertEquals(2, failed.counts["retries"])
    }

    @Test
    fun `variables set by one step reach later steps`() {
        val driver = screen()
        // ${name} is filled with Ann before typing. textOf then reads the field back into copied,
        // which the log template fills.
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
        // Other steps also produce log events, so only the lines starting with got are compared.
        assertEquals(listOf("got Ann"), result.logs().filter { it.startsWith("got") })
    }

    @Test
    fun `waitForValue polls the run's param reader until the value matches`() {
        val driver = screen()
        // Successive reads return Open, Open, Packed. A fourth read would make removeFirst throw,
        // so polling must stop as soon as Packed arrives.
        val values = ArrayDeque(listOf("Open", "Open", "Packed"))
        val reader = ResultReader { key -> E2eParamReading(values.removeFirst(), "param $key") }
        val result = run(
            "waitForValue(\"orderStatus\", equals = \"Packed\", interval = 500)",
            driver,
            E2eFlowExecutor(clock = { driver.clockMs }, context = reader),
        )
        // Three reads at interval 500 need two waits between them, 2 × 500 = 1000 ms on the driver
        // clock, and three log lines match the three reads.
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals(3, result.logs().size)
        assertEquals(1_000L, driver.clockMs)
    }

    @Test
    fun `if, runIf and skipIf choose by the screen and the platform`() {
        // Sign in is shown, so the first if takes its then-branch. Register and id promo are
        // absent, so those blocks stay silent. id email is found within its timeout, and
        // setPermissions makes the camera check pass.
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
        // Condition steps add logs starting with if, which are dropped so only the branch bodies'
        // logs are compared.
        assertEquals(listOf("shown", "email field", "camera"), branches.logs().filter { !it.startsWith("if") })
        // Only the two ifs with a timeout lower to runIf steps; the plain visible checks and the
        // permission check do not.
        assertEquals(2, branches.events.filterIsInstance<E2eCommandStartedEvent>().count { it.commandType == "runIf" })

        // With the StubDriver, skipIf on android ends the flow SKIPPED before the log, while the
        // ios check lets it pass.
        assertEquals(E2eFlowStatus.SKIPPED, run("skipIf(platform == android)\nlog(\"after\")").status)
        assertEquals(E2eFlowStatus.PASSED, run("skipIf(platform == ios)\nlog(\"after\")").status)
    }

    @Test
    fun `forEach runs its block once per matching element`() {
        // Both Order rows match. item.index counts from 0 in screen order, so the block runs twice
        // with indexes 0 and 1.
        val result = run("forEach(regex(\"Order .*\")) {\n    log(\"item ${'$'}{item.index} ${'$'}{item.text}\")\n}")
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals(listOf("item 0 Order 1", "item 1 Order 2"), result.logs())
    }

    @Test
    fun `file commands write, read and test the app's files`() {
        val driver = screen()
        // write then append leave first, newline, second, newline, so each write ends its text
        // with a newline. old.txt was never written, so exists() gives false.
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
        // single() proves both file calls hit the same entry, keyed by app, folder and name.
        assertEquals("first\nsecond\n", driver.files.values.single())
        assertTrue("first\nsecond\n|false" in result.logs())
    }

    @Test
    fun `a flow timeout fails the flow and a cancel stops it without hooks`() {
        // wait(5000) outlasts the 1000 ms flow timeout. The step fails with FlowTimeout, and
        // onError still runs.
        val timedOut = run("wait(5000)\nonError {\n    log(\"cleanup\")\n}", timeoutMs = 1_000)
        assertEquals(E2eFlowStatus.FAILED, timedOut.status)
        assertEquals("FlowTimeout", timedOut.events.filterIsInstance<E2eCommandFailedEvent>().single().errorType)
        assertEquals(listOf("cleanup"), timedOut.logs())

        val driver = screen()
        // cancelCheck turns true once launchApp has set runningApp, so only the launch starts. The
        // tap never starts, and a cancel runs no hooks.
        val cancelled = run(
            "launchApp()\ntap(\"Sign in\")\nonError {\n    log(\"cleanup\")\n}",
            driver,
            E2eFlowExecutor(cancelCheck = { driver.runningApp != null }),
        )
        assertEquals(E2eFlowStatus.CANCELLED, cancelled.status)
        assertEquals(1, cancelled.events.filterIsInstance<E2eCommandStartedEvent>().size)
        assertTrue(cancelled.logs().isEmpty())
    }

    @Test
    fun `assertThat works out sums, amounts and text and names a failing comparison`() {
        // The text uses a dot for thousands and a comma for decimals; numberOf reads it as
        // 1234.56.
        val driver = StubDriver(StubElement("Total: 1.234,56 €", id = "total"))
        // These all pass. Precedence gives 2 + 12 = 14, subtraction groups left (10 - 2 - 3 = 5),
        // 0.1 + 0.2 compares equal to 0.3, and 10 / 4 is 2.5, not integer 2. Tolerance 0.1 lets
        // 1234.56 match 1234.5.
        val passed = run(
            """
            val a = 2 + 3 * 4
            val code = "007"
            val total = numberOf(id("total"))
            assertThat(a == 14)
            assertThat(10 - 2 - 3 == 5)
            assertThat(0.1 + 0.2 == 0.3)
            assertThat(10 / 4 == 2.5)
            assertThat(total > 1000)
            assertThat(total == 1234.5, tolerance = 0.1)
            assertThat(code == "007")
            """.trimIndent(),
            driver,
        )
        // The third argument prints the first failure's message if this check breaks.
        assertEquals(E2eFlowStatus.PASSED, passed.status, passed.events.filterIsInstance<E2eCommandFailedEvent>().firstOrNull()?.message)

        fun failure(source: String) =
            run(source, driver).events.filterIsInstance<E2eCommandFailedEvent>().single().message
        // A failure shows the expression as written, then again with values filled in: with a = 5,
        // (5 - 2) * 2 is 6, so the message reads 6 > 10.
        assertEquals("assertThat failed: (a - 2) * 2 > 10 was 6 > 10", failure("val a = 5\nassertThat((a - 2) * 2 > 10)"))
        // Without a tolerance 1234.56 differs from 1234.5, and the message prints the full value
        // that was read.
        assertEquals(
            "assertThat failed: total == 1234.5 was 1234.56 == 1234.5",
            failure("val total = numberOf(id(\"total\"))\nassertThat(total == 1234.5)"),
        )
        // Ordering a text variable against a number fails with a hint to read numbers with
        // numberOf.
        assertEquals(
            "name is \"Ann\", which is not a number; read it with val x = numberOf(…)",
            failure("val name = \"Ann\"\nassertThat(name > 3)"),
        )
    }

    @Test
    fun `date formats the device's clock in its own offset and stores it`() {
        val driver = screen()
        // 1_700_000_000 s is 2023-11-14 22:13:20 UTC.
        driver.clockMs = 1_700_000_000_000
        driver.utcOffset = "+05:00"
        // The +05:00 offset moves 22:13 UTC past midnight to 03:13 on the next day. ${fmt}
        // supplies the pattern through a variable, and date() can feed type() directly.
        val source = """
            val stamp = date("dd/MM/yyyy HH:mm")
            val fmt = "yy-M-d"
            val short = date("${'$'}{fmt}")
            tap(id("email"))
            type(date("dd.MM"))
            log("${'$'}{stamp} ${'$'}{short}")
        """.trimIndent()
        val result = run(source, driver)
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals("15/11/2023 03:13 23-11-15", result.logs().last())
        assertEquals("15.11", driver.screen[0].text)

        // An unparseable offset does not fail the step. The formatted value instead ends with a
        // note that the host computer's time was used.
        driver.utcOffset = "bogus"
        val fallback = run(source, driver).logs().first()
        assertTrue(fallback.endsWith("(device offset 'bogus' unreadable, using this computer's time)"), fallback)
    }

    @Test
    fun `an escaped dollar stays literal while placeholders are filled, inside blocks too`() {
        val driver = screen()
        // A backslash before a dollar keeps it literal, so com.$shop is launched as written and
        // ${x} survives in the typed text while the bare ${x} becomes Ann. The same holds inside
        // retry and forEach bodies, where a dollar precedes the filled index to give $0 and $1.
        val result = run(
            """
            val x = "Ann"
            launchApp("com.\${'$'}shop")
            tap(id("email"))
            type("\${'$'}5 ${'$'}{x} \${'$'}{x}")
            retry(times = 2) {
                log("retry \${'$'}1 ${'$'}{x}")
            }
            forEach(regex("Order .*")) {
                log("item ${'$'}{item.index} costs \${'$'}${'$'}{item.index}")
            }
            """.trimIndent(),
            driver,
        )
        assertEquals(E2eFlowStatus.PASSED, result.status)
        assertEquals("com.${'$'}shop", driver.runningApp)
        assertEquals("${'$'}5 Ann ${'$'}{x}", driver.screen[0].text)
        // Assignment steps log lines starting with setVariable; dropping them leaves only the
        // flow's own log() output.
        assertEquals(
            listOf("retry ${'$'}1 Ann", "item 0 costs ${'$'}0", "item 1 costs ${'$'}1"),
            result.logs().filter { !it.startsWith("setVariable") },
        )
    }

    @Test
    fun `a watcher stops firing once it reaches its run limit`() {
        val eligible = assertIs<Eligibility.Eligible>(
            Eligibility.parseFlow("allow", "Allow dialog", "if (visible(\"Allow\")) {\n    log(\"seen\")\n}"),
        )
        // The watcher leaves the popup up, so each tap is blocked again.
        val result = run(
            List(3) { "tap(\"Continue\", optional = true)" }.joinToString("\n"),
            StubDriver(StubElement("Continue"), StubElement("Allow", popup = true)),
            watchers = WatcherState(listOf(eligible.toWatcher().copy(maxRuns = 1)), HitTracker()),
        )
        assertEquals(listOf("seen"), result.logs())
        assertEquals(listOf(1 to false, 1 to true), result.events.filterIsInstance<WatcherHitEvent>().map { it.hit to it.capped })
    }

    @Test
    fun `device commands act on the device and an app action's values become variables`() {
        // notes.txt sits in a temporary project folder so that pushFile with a path reads host
        // content through ProjectFileResolver.
        val project = createTempDirectory().toFile()
        File(project, "notes.txt").writeText("from the host")
        val driver = StubDriver(StubElement("Header"), StubElement(id = "note"))
        // For who = ann the action returns user ann and token t-ann, and both become flow
        // variables.
        driver.appActions["login"] = { args -> mapOf("user" to args["who"].orEmpty(), "token" to "t-${args["who"]}") }
        // user is set to old before appAction runs, so the action overwriting it logs a warning,
        // which the assertions below check for.
        val result = run(
            """
            launchApp()
            setClipboard("from clip")
            val header = textOf("Header")
            tap(id("note"))
            paste()
            val user = "old"
            appAction("login", args = args(who = "ann"))
            pushFile("sample.txt", content = "Sample file")
            pushFile("notes.txt", path = "notes.txt")
            val pushed = read("sample.txt")
            log("${'$'}{user} ${'$'}{token} ${'$'}{pushed}")
            addContact("Test Contact", phone = "555")
            addContact("Other")
            deleteContacts("Test")
            setFontScale(1.5)
            setSystemProperty("isTestRun", "true")
            darkMode(true)
            shell("settings get system screen_brightness")
            launchApp(arguments = args(k = "v"), stopApp = false)
            launchApp(clearState = true, keepFiles = ["notes.txt"])
            """.trimIndent(),
            driver,
            E2eFlowExecutor(clock = { driver.clockMs }, registry = ProjectFileResolver(project)),
        )
        assertEquals(E2eFlowStatus.PASSED, result.status, result.events.filterIsInstance<E2eCommandFailedEvent>().firstOrNull()?.message)
        assertEquals("from clip", driver.screen[1].text)
        assertTrue("ann t-ann Sample file" in result.logs())
        assertTrue("Warning: appAction login replaced the value of user" in result.logs())
        // After the final launch with clearState and keepFiles, only notes.txt remains, holding
        // the host text. sample.txt is gone.
        assertEquals(mapOf(Triple("com.shop", E2eAppFolder.FILES, "notes.txt") to "from the host"), driver.files)
        // deleteContacts("Test") removes Test Contact and keeps Other.
        assertEquals(listOf(E2eContact("Other")), driver.contacts)
        assertEquals(1.5, driver.textScale)
        assertEquals(mapOf("isTestRun" to "true"), driver.systemProperties)
        assertEquals(E2eLaunchOptions(mapOf("k" to "v"), stopApp = false), driver.launchOptions)

        // The same driver is reused; a name missing from appActions fails with a message naming
        // that action.
        val unknown = run("appAction(\"logout\")", driver).events.filterIsInstance<E2eCommandFailedEvent>().single()
        assertEquals("The app has no action 'logout'", unknown.message)
    }

    @Test
    fun `files a flow names resolve inside the project folder only`() {
        val project = createTempDirectory().toFile()
        File(project, "media").mkdir()
        File(project, "media/cat.png").writeText("png")
        // Paths resolve against the project folder. The escape message shows the folder's real
        // path, as toRealPath gives it.
        val executor = E2eFlowExecutor(registry = ProjectFileResolver(project))
        fun failure(source: String) =
            run(source, executor = executor).events.filterIsInstance<E2eCommandFailedEvent>().singleOrNull()?.message
        // singleOrNull gives null when no step failed, so null means the command passed.
        assertNull(failure("addMedia(\"media/cat.png\")"))
        assertEquals(
            "addMedia: '../cat.png' is outside the project folder (${project.toPath().toRealPath()}). " +
                "Put the file inside it and use a relative path.",
            failure("addMedia(\"../cat.png\")"),
        )
        // A path that names a directory fails as not a file.
        assertEquals("pushFile: 'media' is not a file", failure("pushFile(\"cat.png\", path = \"media\")"))
    }
}
