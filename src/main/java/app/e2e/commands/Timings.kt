package app.e2e.commands

/** Three timing values. */
class Timings(
    val first: Long,
    val second: Long,
    val third: Long,
)
