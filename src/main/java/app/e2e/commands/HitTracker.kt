package app.e2e.commands

import java.util.HashMap
import java.util.HashSet

/** Thread-safe per-key hit counter with a set of seen keys. */
class HitTracker {
  private val counts = HashMap<String, Int>()
  private val seenKeys = HashSet<String>()

  @Synchronized fun count(key: String): Int = counts[key] ?: 0

  /**
   * Read and write happen under one lock, so concurrent increments never lose a hit; a key's first
   * call returns 1.
   */
  @Synchronized fun increment(key: String): Int {
    val next = count(key) + 1
    counts[key] = next
    return next
  }

  /**
   * Marks [key] as seen and returns true if this is the first time it has been seen, false
   * otherwise.
   */
  @Synchronized fun add(key: String): Boolean = seenKeys.add(key)

  @Synchronized fun contains(key: String): Boolean = key in seenKeys
}
