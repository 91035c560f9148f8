package app.e2e.commands

/** Three timing values. */
class Timings(
    val start: TimingStats.PhaseMark,
    val nestedWasted: Long,
    val nestedWatcher: Long,
)
