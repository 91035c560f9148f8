/*
 * Orders slow waits by wastedMs, descending, so the longest come first.
 */
package app.e2e.commands

class SlowWaitComparator : Comparator<SlowWait> {
    override fun compare(o1: SlowWait?, o2: SlowWait?): Int =
        o2!!.wastedMs.compareTo(o1!!.wastedMs)
}
