package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * A watcher with a trigger selector and the commands it runs.
 * A [maxRuns] of 0 means no limit.
 */
data class Watcher(
    val id: String,
    val name: String,
    val trigger: E2eElementSelector,
    val commands: List<E2eCommand>,
    val platform: TargetPlatform? = null,
    val maxRuns: Int = 5
) {
    /**
     * A maxRuns of 0 never reaches the limit; with maxRuns 3, any runs of 3 or more returns true.
     */
    fun reachesLimit(runs: Int): Boolean = maxRuns != 0 && runs >= maxRuns

    companion object {
        // Known run limit values; 0 means no limit.
        val runLimits = listOf(1, 3, 5, 10, 0)
    }
}
