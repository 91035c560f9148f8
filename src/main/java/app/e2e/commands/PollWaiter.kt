package app.e2e.commands

/**
 * Polls a probe until its value has stayed the same for a settle window.
 *
 * The [now]/[sleep] clocks are injected so the timing and read-count bounds can be tested
 * without a real clock.
 */
object PollWaiter {

    /** Default and maximum wait budget in milliseconds. */
    const val DEFAULT_MS = 3_000L
    const val MAX_MS = 60_000L

    /** How often the probe is re-read. */
    const val INTERVAL_MS = 50L

    /** Minimum time without a change before the value counts as stable. */
    const val SETTLE_MS = 300L

    data class Outcome(
        val still: Boolean,
        val waitedMs: Long,
        val reads: Int,
    )

    /**
     * Reads [read] until its value has not changed for [SETTLE_MS] while being non-null, which
     * returns `still=true`. Returns `still=false` when the deadline or the read cap is reached
     * first. A null read always counts as a change.
     */
    fun waitUntilStable(
        timeoutMs: Long?,
        read: () -> String?,
        sleep: (Long) -> Unit,
        now: () -> Long,
    ): Outcome {
        val start = now()
        val budget = (timeoutMs ?: DEFAULT_MS).coerceIn(1L, MAX_MS)
        /**
         * With no timeout the budget is 3000 ms, so the deadline is start+3000 and at most
         * 3000/50+2 = 62 reads happen. A timeout of zero or less becomes 1 ms.
         */
        val deadline = start + budget
        // Caps the number of reads so a fast probe cannot spin until the deadline.
        val maxReads = budget / INTERVAL_MS + 2
        var last: String? = read()
        var reads = 1
        var changedAt = now()
        while (true) {
            val t = now()
            // The settle check comes before the deadline check, so a value that settles exactly at
            // the deadline still counts as still.
            if (last != null && t - changedAt >= SETTLE_MS) return Outcome(true, t - start, reads)
            if (t >= deadline || reads >= maxReads) return Outcome(false, t - start, reads)
            // Never sleeps past the deadline.
            sleep(minOf(INTERVAL_MS, deadline - t))
            val next = read()
            reads += 1
            // A null read restarts the settle window even after another null, so an always-null
            // probe never settles.
            if (next == null || next != last) {
                last = next
                changedAt = now()
            }
        }
    }
}
