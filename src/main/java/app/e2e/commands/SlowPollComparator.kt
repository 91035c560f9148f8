/*
 * Orders slow polls by pollMs, descending, so the longest come first.
 */
package app.e2e.commands

class SlowPollComparator : Comparator<SlowPoll> {
    override fun compare(o1: SlowPoll?, o2: SlowPoll?): Int =
        o2!!.pollMs.compareTo(o1!!.pollMs)
}
