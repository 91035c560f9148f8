/*
 * Gives a polling loop a time that moves forward by at least each slice waited, even when the
 * session clock stalls or is missing. Each advance adds its slice and passes the later of the real
 * clock and start plus elapsed to remainingTimeout, then returns that result.
 */
package app.e2e.commands

/**
 * A clock reading that never falls behind the polling already done: the session clock, but at
 * least the start reading plus all slices stepped so far.
 */
internal class MonotonicClock(private val session: FlowSession) {
    /** The clock at creation; 0 when the session returns no clock. */
    private val startedAtMillis: Long = session.clock() ?: 0L
    /**
     * Sum of all slices passed to advance. It is never reset.
     */
    private var elapsedMillis = 0L

    /** Adds [sliceMs] to the elapsed time and evaluates the session at the resulting moment. */
    fun advance(sliceMs: Long): Long? {
        elapsedMillis += sliceMs
        // With start 1000 and two 500 ms slices, a stalled clock reading 1800 is evaluated at
        // 2000. A null clock reads as 0, so start plus elapsed wins.
        return remainingTimeout(session, maxOf(session.clock() ?: 0L, startedAtMillis + elapsedMillis))
    }
}
