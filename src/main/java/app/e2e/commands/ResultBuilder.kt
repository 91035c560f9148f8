package app.e2e.commands

/** Collects the events and labels of several [StepOutcome]s into one [StepOutcome]. */
internal class ResultBuilder(private val source: FlowSession) {
    private val items = mutableListOf<E2eEvent>()
    private val labels = mutableListOf<String>()

    fun add(result: StepOutcome) {
        // Events go through consumeResult with this builder's session; artifacts are appended
        // unchanged.
        items += consumeResult(source, result).events
        labels += result.artifacts
    }

    /**
     * toList copies both lists, so later add calls do not change an outcome already built.
     */
    fun build() = StepOutcome(labels.toList(), items.toList())
}
