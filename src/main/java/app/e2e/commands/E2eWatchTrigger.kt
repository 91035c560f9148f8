package app.e2e.commands

/**
 * Links a watcher to the element selector that triggers it.
 */
data class WatchTrigger(
    val watcher: Int,
    val selector: E2eElementSelector,
)
