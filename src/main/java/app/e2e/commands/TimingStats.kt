package app.e2e.commands

import kotlin.time.TimeSource

/**
 * Per-step timing and counter accumulator. Durations are accumulated in nanoseconds and rounded
 * to whole milliseconds when a snapshot is taken. Every recorded duration also bumps the counter
 * of the same name. Failure reasons and wasted-wait notes are kept as short, de-duplicated lists
 * of at most 10 entries each.
 *
 * Methods that touch the maps or lists are synchronized, so several threads can record into the
 * same instance.
 */
class TimingStats {

    private val durationsNanos = linkedMapOf<String, Long>()
    private val counts = linkedMapOf<String, Int>()
    private val failures = mutableListOf<String>()
    private val notes = mutableListOf<String>()
    private val timeSource = TimeSource.Monotonic

    companion object {
        internal const val MAX_SUMMARY_ENTRIES = 10
        private const val MAX_NOTE_CHARS = 160
    }

    /**
     * Wraps a monotonic time mark. [elapsedNanos] is the time that has passed since the mark was
     * taken.
     */
    @JvmInline
    value class PhaseMark(private val value: TimeSource.Monotonic.ValueTimeMark) {
        fun elapsedNanos(): Long = value.elapsedNow().inWholeNanoseconds
    }

    @Synchronized
    fun reset() {
        durationsNanos.clear()
        counts.clear()
        failures.clear()
        notes.clear()
    }

    fun mark(): PhaseMark = PhaseMark(timeSource.markNow())

    fun recordElapsed(name: String, mark: PhaseMark) {
        addNanos(name, mark.elapsedNanos())
    }

    /** Total nanoseconds accumulated so far under [name] (0 if never recorded). */
    @Synchronized
    fun elapsedNanos(name: String): Long = durationsNanos[name] ?: 0L

    @Synchronized
    fun addNanos(name: String, nanos: Long) {
        // Negative durations are clamped to zero so they cannot shrink a total, but the call still
        // bumps the counter.
        durationsNanos[name] = (durationsNanos[name] ?: 0L) + nanos.coerceAtLeast(0L)
        counts[name] = (counts[name] ?: 0) + 1
    }

    fun addMillis(name: String, millis: Long) {
        addNanos(name, millis * 1_000_000)
    }

    @Synchronized
    fun addCount(name: String, amount: Int = 1) {
        counts[name] = (counts[name] ?: 0) + amount
    }

    /** Wraps [function] so that each call records its elapsed time under [name]. */
    fun timed(function: (Long) -> Unit, name: String): (Long) -> Unit = { arg ->
        val start = mark()
        try {
            function(arg)
        } finally {
            // Runs in finally, so a call that throws is still timed and counted.
            recordElapsed(name, start)
        }
    }

    @Synchronized
    fun recordFailure(message: String) {
        addCount("retries")
        // Each call counts one retry even when the reason is dropped as a duplicate or because the
        // list is full. Only the first line is kept, trimmed and cut to 160 characters; a blank
        // reason becomes "unknown".
        val reason = message.lineSequence().firstOrNull().orEmpty().trim().take(160).ifEmpty { "unknown" }
        if (reason !in failures && failures.size < MAX_SUMMARY_ENTRIES) failures += reason
    }

    @Synchronized
    private fun addNote(note: String) {
        val normalized = note.take(MAX_NOTE_CHARS)
        // A duplicate note, or one past the tenth, is dropped, but the caller's wasted time is
        // still added.
        if (normalized !in notes && notes.size < MAX_SUMMARY_ENTRIES) notes += normalized
    }

    fun recordWastedWait(name: String, mark: PhaseMark) {
        // The "wastedWaitMs" key holds nanoseconds like every other entry; it becomes milliseconds
        // only in the snapshot.
        recordElapsed("wastedWaitMs", mark)
        addNote(name)
    }

    fun recordWastedMillis(name: String, millis: Long) {
        addMillis("wastedWaitMs", millis)
        addNote(name)
    }

    /**
     * Records a wasted wait only when [nanos] is positive; a non-positive value adds no count,
     * no duration and no note.
     */
    fun recordWastedWaitIfPositive(name: String, nanos: Long) {
        if (nanos <= 0L) return
        addNanos("wastedWaitMs", nanos)
        addNote(name)
    }

    @Synchronized
    fun snapshot(): E2eStepTiming {
        // Rounds half up: 1_499_999 ns gives 1 ms and 1_500_000 ns gives 2 ms.
        val ms = durationsNanos.mapValues { (_, nanos) -> (nanos + 500_000L) / 1_000_000L }
        val timing = E2eStepTiming(ms, LinkedHashMap(counts), failures.toList(), notes.toList())
        // A timing with nothing recorded is replaced by the shared EMPTY value.
        return if (timing.isEmpty()) E2eStepTiming.EMPTY else timing
    }

    /** Atomically takes a [snapshot] and [reset]s for the next step. */
    @Synchronized
    fun snapshotAndReset(): E2eStepTiming {
        // The lock is reentrant, so no record can land between the snapshot and the reset.
        val snapshot = snapshot()
        reset()
        return snapshot
    }
}
