package ds

/**
 * Links a watcher to the element selector that triggers it.
 */
data class E2eWatchTrigger(
    val watcher: Int,
    val selector: E2eElementSelector,
)
