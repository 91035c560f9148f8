package app.e2e.commands

/** Three timing values. */
class Timings(
    val start: TimingStats.PhaseMark,
    val wastedNanosAtStart: Long,
    val watcherNanosAtStart: Long,
)
