/*
 * Checks the timing reports built from command events. MetricsAggregator sums one flow's events
 * into an E2eFlowTiming and merges several of them. SlowSummarizer picks out slow waits and polls
 * and describes them. TimeSplitCalculator shares a duration among buckets. One fixed event list
 * serves all tests, and in it each completed event is matched to the started event with the same
 * command id, which supplies its line.
 */
package app.e2e.commands

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TimingReportsTest {

    private fun started(id: String, line: Int) = E2eCommandStartedEvent("run", null, "flow", id, "tapOn", line)

    private fun completed(id: String, ms: Long, phases: Map<String, Long> = emptyMap(), misses: List<String> = emptyList()) =
        CommandCompletedEvent("run", null, "flow", id, ms, phases = phases, sourceText = "tapOn $id", waitMisses = misses)

    /**
     * Command 1 wastes 1200 ms waiting for "Login"; command 2 fails after 300 ms but reports 2500
     * ms of poll sleep; "hook" runs 200 ms and is marked as a hook below.
     */
    private val events = listOf(
        started("1", 3),
        completed("1", 1500, mapOf("wastedWaitMs" to 1200L, "adbShellMs" to 400L), listOf("Login")),
        started("2", 4),
        E2eCommandFailedEvent("run", null, "flow", "2", "Timeout", "gone", durationMs = 300, phases = mapOf("pollSleepMs" to 2500L)),
        started("hook", 9),
        completed("hook", 200),
        // No started event: dropped by the summary and the slow report.
        completed("orphan", 9000, mapOf("wastedWaitMs" to 5000L)),
    )

    @Test
    fun `summarize and merge flow timings`() {
        val baseline = E2eStepTiming(phases = mapOf("driverInitMs" to 50L))
        // 2500 is the wall time, the baseline carries the time before the flow, and the set marks
        // which command ids count as hooks.
        val timing = MetricsAggregator.summarize(events, 2500, baseline, setOf("hook"))

        // The steps are 1 and 2, since the hook is counted apart and the orphan has no started
        // event; their time is 1500 + 300 = 1800 ms.
        assertEquals(2, timing.steps)
        assertEquals(1800, timing.stepsMs)
        assertEquals(200, timing.hooksMs)
        // preFlowMs takes the baseline's 50 ms driverInitMs.
        assertEquals(50, timing.preFlowMs)
        // Slowest first, with hooks included: 1500, 300 and 200 ms.
        assertEquals(listOf("1", "2", "hook"), timing.slowestSteps.map { it.commandId })
        assertEquals(mapOf("adbShellMs" to 400L, "wastedWaitMs" to 1200L), timing.slowestSteps[0].topPhases)
        // The 400 ms of adbShellMs makes up the device time.
        assertEquals(400, timing.split.deviceMs)

        // The copy without wallMs still gives 2500 and the steps add up to 2 + 2. Phases are
        // summed per key: the 1200 ms wastedWaitMs of each flow makes 2400, and the orphan's 5000
        // ms is in neither.
        val total = MetricsAggregator.merge(listOf(timing, timing.copy(wallMs = null)))
        assertEquals(2500, total.wallMs)
        assertEquals(4, total.steps)
        assertEquals(2400L, total.phases["wastedWaitMs"])
        // Merging nothing gives the empty default timing.
        assertEquals(E2eFlowTiming(), MetricsAggregator.merge(emptyList()))
    }

    @Test
    fun `slow waits and polls over their thresholds are reported, under them not`() {
        // Only command 1 qualifies; the orphan's 5000 ms of wasted wait is skipped because there
        // is no started event to give its line.
        val waits = SlowSummarizer.findSlowWaits(events)
        assertEquals(listOf("1"), waits.map { it.commandId })
        assertEquals(3, waits.single().line)
        // 1200 ms is shown as 1.2 s, after the line and source text and before the wait miss
        // "Login".
        assertEquals(
            "line 3 tapOn 1: 1.2 s waiting for Login that never appeared",
            SlowSummarizer.describeWait(waits.single()),
        )
        val polled = events + started("3", 5) + completed("3", 2100, mapOf("pollSleepMs" to 2000L))
        val polls = SlowSummarizer.findSlowPolls(polled, waits)
        // The failed command "2" slept longer but counts only as a wait, never as a poll.
        assertEquals(listOf("3"), polls.map { it.commandId })
        assertEquals(
            "Slow: 1 wait cost 1.2 s, slowest: line 3 tapOn 1 1.2 s; polling: 1 step slept 2.0 s",
            SlowSummarizer.summarize(waits, polls),
        )
        // The poll threshold is inclusive: 2000 ms of sleep passes the default but not pollMs =
        // 2001.
        assertEquals(emptyList(), SlowSummarizer.findSlowPolls(polled, waits, pollMs = 2001))

        // Likewise, 1200 ms of wasted wait falls short of waitMs = 1201.
        assertEquals(emptyList(), SlowSummarizer.findSlowWaits(events, waitMs = 1201))
        // With nothing slow, no summary line is produced at all.
        assertNull(SlowSummarizer.summarize(emptyList(), emptyList()))
    }

    @Test
    fun `time split fills buckets in order and leaves the rest as other`() {
        // The buckets take their share of the 100 ms in order. Setup gets the 30 ms of
        // wdaEnsureMs. Device wants the 90 ms of adbShellMs but only 70 ms remain. The 10 ms of
        // pollSleepMs and 5 ms of appLaunchMs then find nothing left, so other is 0.
        val split = TimeSplitCalculator.calculate(
            100,
            mapOf("wdaEnsureMs" to 30L, "adbShellMs" to 90L, "pollSleepMs" to 10L, "appLaunchMs" to 5L),
        )
        assertEquals(E2eTimeSplit(setupMs = 30, deviceMs = 70, gateWaitMs = 0, waitMs = 0, otherMs = 0), split)
        // Here wdaGateWaitMs fills the gate-wait bucket with 20 ms and sleepMs the wait bucket
        // with 10 ms; the remaining 70 ms of the 100 become other.
        assertEquals(
            E2eTimeSplit(gateWaitMs = 20, waitMs = 10, otherMs = 70),
            TimeSplitCalculator.calculate(100, mapOf("wdaGateWaitMs" to 20L, "sleepMs" to 10L)),
        )
    }
}
