/*
 * Turns a stream of end-to-end events into ranked reports of slow waits and slow poll sleeps, then
 * renders them as text. Both finders read a timing phase from command events, keep only commands
 * that also have a started event, attach that event's source line, sort slowest first and keep
 * ten. findSlowPolls takes the result of findSlowWaits so a command is never reported twice. The
 * describe and summarize methods format these results, and all durations go through
 * formatDuration.
 */
package app.e2e.commands

object SlowSummarizer {

    // Returns at most ten waits of started commands, slowest first.
    fun findSlowWaits(events: List<E2eEvent>, waitMs: Long = 1000): List<SlowWait> {
        // Keyed by (flowId, commandId); a started event with a null sourceLine still counts as
        // started.
        val lineById = indexLines(events)
        // The threshold is inclusive, so with the default a wait of exactly 1000 ms is kept.
        return events.mapNotNull { toSlowWait(it) }
            .filter { it.flowId to it.commandId in lineById && it.wastedMs >= waitMs }
            .map { it.copy(line = lineById[it.flowId to it.commandId]) }
            .sortedWith(SlowWaitComparator())
            .take(10)
    }

    // Commands already reported as slow waits are skipped.
    fun findSlowPolls(
        events: List<E2eEvent>,
        waits: List<SlowWait>,
        pollMs: Long = 2000,
    ): List<SlowPoll> {
        val lineById = indexLines(events)
        val waitedIds = waits.map { it.flowId to it.commandId }.toSet()
        return events.mapNotNull { toSlowPoll(it) }
            .filter {
                val key = it.flowId to it.commandId
                // For example, a command polling 2500 ms that already appears in waits is dropped.
                key in lineById && key !in waitedIds && it.pollMs >= pollMs
            }
            .map { it.copy(line = lineById[it.flowId to it.commandId]) }
            .sortedWith(SlowPollComparator())
            .take(10)
    }

    fun describeWait(wait: SlowWait): String {
        val where = buildString {
            wait.unit?.let { append(it).append(": ") }
            wait.line?.let { append("line ").append(it).append(' ') }
            append(wait.step)
        }
        return "$where: ${formatDuration(wait.wastedMs)} ${describeMisses(wait.misses)}"
    }

    fun describePoll(poll: SlowPoll): String {
        val where = buildString {
            poll.unit?.let { append(it).append(": ") }
            poll.line?.let { append("line ").append(it).append(' ') }
            append(poll.step)
        }
        return "$where: ${formatDuration(poll.pollMs)} polling"
    }

    fun describeMisses(misses: List<String>): String =
        buildHints(misses).joinToString("; ")

    fun summarize(waits: List<SlowWait>, polls: List<SlowPoll>): String? {
        // Null means there is nothing to report.
        if (waits.isEmpty() && polls.isEmpty()) return null
        val parts = ArrayList<String>()
        // Skipped when there are no waits, so only the polling part remains.
        waits.maxByOrNull { it.wastedMs }?.let { slowest ->
            val noun = if (waits.size == 1) "wait" else "waits"
            val total = waits.sumOf { it.wastedMs }
            parts += "${waits.size} $noun cost ${formatDuration(total)}, " +
                "slowest: ${formatSite(slowest.unit, slowest.line, slowest.step)} " +
                formatDuration(slowest.wastedMs)
        }
        if (polls.isNotEmpty()) {
            val noun = if (polls.size == 1) "step" else "steps"
            val total = polls.sumOf { it.pollMs }
            parts += "polling: ${polls.size} $noun slept ${formatDuration(total)}"
        }
        // For example, a single 1200 ms wait at step "tap" with no polls gives "Slow: 1 wait cost
        // 1.2 s, slowest: tap 1.2 s".
        return "Slow: ${parts.joinToString("; ")}"
    }

    // Milliseconds rounded to tenths of a second, e.g. "1.3 s".
    fun formatDuration(ms: Long): String {
        // Adding 50 rounds half up to the nearest tenth, and negative input is clamped to zero:
        // 1249 gives "1.2 s" and 1250 gives "1.3 s".
        val tenths = (ms.coerceAtLeast(0) + 50) / 100
        return "${tenths / 10}.${tenths % 10} s"
    }

    /**
     * Null parts are dropped and the rest are joined with spaces, with no colon, unlike
     * describeWait.
     */
    private fun formatSite(unit: String?, line: Int?, step: String?): String =
        listOfNotNull(unit, line?.let { "line $it" }, step).joinToString(" ")

    private fun buildHints(misses: List<String>): List<String> {
        val lateMatches = misses.filter { it.endsWith(" (late match)") }
            .map { it.removeSuffix(" (late match)") }
        val otherFailed = misses.contains("failed retry attempts")
        val details = misses.filter { it != "failed retry attempts" && !it.endsWith(" (late match)") }
        val hints = mutableListOf<String>()
        // The "never appeared" hint is given for plain misses, or as the fallback when nothing
        // else explains the wait; an empty list gives "waiting for elements that never appeared".
        if (details.isNotEmpty() || (lateMatches.isEmpty() && !otherFailed)) {
            val subjects = details.ifEmpty { listOf("elements") }.joinToString()
            hints += "waiting for $subjects that never appeared"
        }
        if (lateMatches.isNotEmpty()) {
            hints += "waiting for ${lateMatches.joinToString()} that appeared only after its timeout"
        }
        if (otherFailed) hints += "on failed retry attempts"
        return hints
    }

    private fun indexLines(events: List<E2eEvent>): Map<Pair<String, String>, Int?> =
        events.filterIsInstance<E2eCommandStartedEvent>()
            .associate { (it.flowId to it.commandId) to it.sourceLine }

    private fun toSlowWait(event: E2eEvent): SlowWait? = when (event) {
        is CommandCompletedEvent -> waitFromFields(
            event.flowId, event.commandId, event.sourceText, event.phases, event.waitMisses,
        )

        is E2eCommandFailedEvent -> waitFromFields(
            event.flowId, event.commandId, event.sourceText, event.phases, event.waitMisses,
        )

        else -> null
    }

    private fun waitFromFields(
        flowId: String,
        commandId: String,
        sourceText: String?,
        phases: Map<String, Long>,
        waitMisses: List<String>,
    ): SlowWait? {
        // Events without a wastedWaitMs phase are not treated as waits.
        val wasted = phases["wastedWaitMs"] ?: return null
        // The step falls back to commandId, and the line stays null until the finder fills it from
        // the started event.
        return SlowWait(flowId, commandId, sourceText ?: commandId, null, wasted, waitMisses)
    }

    private fun toSlowPoll(event: E2eEvent): SlowPoll? {
        // Failed commands are not checked for poll sleep.
        if (event !is CommandCompletedEvent) return null
        val pollMs = event.phases["pollSleepMs"] ?: return null
        return SlowPoll(event.flowId, event.commandId, event.sourceText ?: event.commandId, null, pollMs)
    }
}
