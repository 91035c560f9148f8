package app.e2e.commands

/**
 * Links a watcher to the element selector that triggers it.
 */
data class WatchTrigger(
    val watcherIndex: Int,
    val selector: E2eElementSelector,
)
