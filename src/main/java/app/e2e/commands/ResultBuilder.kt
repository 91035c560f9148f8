package app.e2e.commands

/** Collects the events and artifacts of several [StepResult]s into one [StepResult]. */
internal class ResultBuilder(private val session: FlowSession) {
    private val events = mutableListOf<E2eEvent>()
    private val artifacts = mutableListOf<String>()

    fun add(result: StepResult) {
        // Events go through consumeResult with this builder's session; artifacts are appended
        // unchanged.
        events += consumeResult(session, result).events
        artifacts += result.artifacts
    }

    /**
     * toList copies both lists, so later add calls do not change an outcome already built.
     */
    fun build() = StepResult(artifacts.toList(), events.toList())
}
