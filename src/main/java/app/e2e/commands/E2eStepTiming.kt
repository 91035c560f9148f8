/*
 * Holds one step's timing data as a serializable value and combines two such values. merge sums
 * phases and counts through the helpers, then joins each reason list, de-duplicates it and caps
 * its length.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timing phases, counters, retry reasons and wait misses collected for a single step.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eStepTiming")
public data class E2eStepTiming(
    public val phases: Map<String, Long> = emptyMap(),
    public val counts: Map<String, Int> = emptyMap(),
    public val retryReasons: List<String> = emptyList(),
    public val waitMisses: List<String> = emptyList(),
) {
    /**
     * True only when all four collections are empty, which lets merge skip work.
     */
    public fun isEmpty(): Boolean =
        phases.isEmpty() && counts.isEmpty() && retryReasons.isEmpty() && waitMisses.isEmpty()

    /** Combines both timings; reason lists keep at most 10 distinct entries. */
    public fun merge(other: E2eStepTiming): E2eStepTiming {
        // If either side recorded nothing, the other instance is returned as it is and nothing new
        // is built.
        if (other.isEmpty()) return this
        if (this.isEmpty()) return other
        // distinct keeps first occurrences, so this step's entries stay ahead of other's; for
        // example [a,b] plus [b,c] gives [a,b,c] before the cap applies.
        return E2eStepTiming(
            phases = sumLongsWith(phases, other.phases),
            counts = sumIntsWith(counts, other.counts),
            retryReasons = (retryReasons + other.retryReasons)
                .distinct()
                .take(TimingStats.MAX_SUMMARY_ENTRIES),
            waitMisses = (waitMisses + other.waitMisses)
                .distinct()
                .take(TimingStats.MAX_SUMMARY_ENTRIES),
        )
    }

    public companion object {
        /**
         * A shared instance for which isEmpty() is always true.
         */
        public val EMPTY: E2eStepTiming = E2eStepTiming()
    }
}
