package app.e2e.commands

/** Holds the active watchers and their hit tracker. */
class WatcherState(val items: List<Watcher>, val tracker: HitTracker) {
  /**
   * Depends only on items; hits recorded in tracker never affect it.
   */
  val isEmpty: Boolean
    get() = items.isEmpty()
}
