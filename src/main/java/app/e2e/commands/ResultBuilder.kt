package app.e2e.commands

/** Collects the events and labels of several [StepResult]s into one [StepResult]. */
internal class ResultBuilder(private val session: FlowSession) {
    private val items = mutableListOf<E2eEvent>()
    private val labels = mutableListOf<String>()

    fun add(result: StepResult) {
        // Events go through consumeResult with this builder's session; artifacts are appended
        // unchanged.
        items += consumeResult(session, result).events
        labels += result.artifacts
    }

    /**
     * toList copies both lists, so later add calls do not change an outcome already built.
     */
    fun build() = StepResult(labels.toList(), items.toList())
}
