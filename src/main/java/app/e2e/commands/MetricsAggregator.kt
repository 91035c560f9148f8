/*
 * Turns one flow's event stream into an E2eFlowTiming, and combines several such timings into one.
 * summarize keeps completed or failed command events whose ids also appear in a started event. It
 * folds their stats onto the baseline, adds up each record's time split, and divides durations
 * between steps and hooks using hookCommandIds. merge sums the per-flow totals and folds stats in
 * list order. Both keep the five longest command costs.
 */
package app.e2e.commands

object MetricsAggregator {
    fun summarize(
        events: List<E2eEvent>,
        wallMs: Long?,
        baseline: E2eStepTiming,
        hookCommandIds: Set<String>,
    ): E2eFlowTiming {
        // Only commands that were seen starting are counted.
        val started = events.filterIsInstance<E2eCommandStartedEvent>().map { it.commandId }.toHashSet()
        // Only completed and failed events become records; every other event maps to null and
        // drops out.
        val records = events
            .mapNotNull { it.toRecord() }
            .filter { started.contains(it.commandId) }

        // Starting from baseline means its phases and counts, such as driverInitMs, also appear in
        // the returned phases and counts.
        var statsOverall = baseline
        var split = E2eTimeSplit()
        var totalStepsMs = 0L
        var totalHooksMs = 0L

        for (record in records) {
            statsOverall = statsOverall.merge(record.stats)
            // The split is calculated per record from its own duration and phases and then summed,
            // not calculated once from the merged stats.
            val recordSplit = TimeSplitCalculator.calculate(record.durationMs, record.stats.phases)
            split += recordSplit
            // Hook commands count as hooks: their time goes to hooksMs and they are
            // excluded from stepCount.
            if (hookCommandIds.contains(record.commandId)) {
                totalHooksMs += record.durationMs
            } else {
                totalStepsMs += record.durationMs
            }
        }

        // preFlowMs comes only from the baseline and is 0 when that key is absent.
        val preflowMs = baseline.phases["driverInitMs"] ?: 0L
        // Each record counts separately, so two records with the same non-hook id add 2.
        val stepCount = records.count { !hookCommandIds.contains(it.commandId) }
        // The sum runs over merged phases that include the baseline's, for the keys given by
        // getAppKeys.
        val appLifecycleMs = TimeSplitCalculator.sumOf(statsOverall.phases, TimeSplitCalculator.getAppKeys())

        // The top five includes hook records too, not just steps.
        val slowestSteps = records
            .sortedByDescending { it.durationMs }
            .take(5)
            .map { it.toStepCost() }

        return E2eFlowTiming(
            wallMs = wallMs,
            preFlowMs = preflowMs,
            stepsMs = totalStepsMs,
            hooksMs = totalHooksMs,
            steps = stepCount,
            split = split,
            appLifecycleMs = appLifecycleMs,
            phases = statsOverall.phases,
            counts = statsOverall.counts,
            retries = statsOverall.counts["retries"] ?: 0,
            retryReasons = statsOverall.retryReasons,
            slowestSteps = slowestSteps,
        )
    }

    fun merge(list: List<E2eFlowTiming>): E2eFlowTiming {
        // An empty list yields a default timing rather than one built from EMPTY stats.
        if (list.isEmpty()) return E2eFlowTiming()
        // Each item's stats are rebuilt without waitMisses, so the constructor's default for that
        // field is used.
        var mergedStats = E2eStepTiming.EMPTY
        var mergedSplit = E2eTimeSplit()
        for (item in list) {
            mergedStats = mergedStats.merge(
                E2eStepTiming(
                    phases = item.phases,
                    counts = item.counts,
                    retryReasons = item.retryReasons,
                ),
            )
            mergedSplit += item.split
        }
        // wallMs is null only when no item has one; for example, values 1000, null and 500 give
        // 1500.
        val wallValues = list.mapNotNull { it.wallMs }
        val mergedWall = if (wallValues.isNotEmpty()) wallValues.sum() else null
        // Slowest costs are re-ranked across all flows, so the result holds the five longest
        // overall.
        return E2eFlowTiming(
            wallMs = mergedWall,
            preFlowMs = list.sumOf { it.preFlowMs },
            stepsMs = list.sumOf { it.stepsMs },
            hooksMs = list.sumOf { it.hooksMs },
            steps = list.sumOf { it.steps },
            split = mergedSplit,
            appLifecycleMs = list.sumOf { it.appLifecycleMs },
            phases = mergedStats.phases,
            counts = mergedStats.counts,
            retries = list.sumOf { it.retries },
            retryReasons = mergedStats.retryReasons,
            slowestSteps = list
                .flatMap { it.slowestSteps }
                .sortedByDescending { it.durationMs }
                .take(5),
        )
    }

    // Keeps the largest entries of at least 100 ms.
    fun topEntries(map: Map<String, Long>, limit: Int = 3): Map<String, Long> =
        map.filterValues { it >= 100L }
            .entries
            .sortedByDescending { it.value }
            .take(limit)
            .associate { it.key to it.value }

    private class CommandRecord(
        val commandId: String,
        private val sourceText: String?,
        val durationMs: Long,
        val stats: E2eStepTiming,
    ) {
        /**
         * topPhases uses the default limit of 3; for example, phases a=250, b=90 and c=400 give
         * c=400 then a=250.
         */
        fun toStepCost(): E2eStepCost = E2eStepCost(
            commandId = commandId,
            sourceText = sourceText,
            durationMs = durationMs,
            topPhases = topEntries(stats.phases),
        )
    }

    /**
     * A null durationMs becomes 0, so such a command adds nothing to the totals but is still
     * counted and can still be ranked.
     */
    private fun E2eEvent.toRecord(): CommandRecord? = when (this) {
        is CommandCompletedEvent -> CommandRecord(
            commandId,
            sourceText,
            durationMs ?: 0L,
            toStats(this),
        )

        is E2eCommandFailedEvent -> CommandRecord(
            commandId,
            sourceText,
            durationMs ?: 0L,
            toStats(this),
        )

        else -> null
    }
}
