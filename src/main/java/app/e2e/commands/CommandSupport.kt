package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eElementNotFoundError

object CommandSupport {
    /**
     * For an element-not-found failure, records the time since [mark] as wasted retry time,
     * excluding the wasted-wait and watcher time recorded in between.
     */
    fun recordRetryWaste(
        session: FlowSession,
        mark: Timings,
        e: Throwable,
    ) {
        // Only an element-not-found error, as the thrown error or among its first three causes, is
        // recorded. Anything else is ignored.
        findElementNotFound(e) ?: return
        // Wasted-wait and watcher time recorded since the mark is subtracted so it is not counted
        // twice.
        val nestedWasted = session.timings.elapsedNanos("wastedWaitMs") - mark.wastedNanosAtStart
        val nestedWatcher = getWatcherNanos(session) - mark.watcherNanosAtStart
        session.timings.recordWastedWaitIfPositive(
            "failed retry attempts",
            mark.start.elapsedNanos() - nestedWasted - nestedWatcher,
        )
    }

    fun hasTimedOut(
        session: FlowSession,
        thresholdMs: Long,
        elapsedNanos: Long,
    ): Boolean {
        // If the clock or deadline is missing, or the deadline is more than 50 away, this falls
        // back to the elapsed check.
        val deadlineReached =
            session.clock()?.let { now ->
                session.deadline?.let { deadline ->
                    (deadline - now) <= 50L
                }
            } ?: false
        // The 50 ms margin ends the wait slightly early. Example: threshold 1000 is reached at
        // 950_000_000 elapsed nanos.
        return if (deadlineReached) true else elapsedNanos >= (thresholdMs - 50L) * 1_000_000L
    }

    fun remainingTimeUntil(
        session: FlowSession,
        duration: Long,
    ): Long? {
        val now = session.clock() ?: return null
        // Returns null when there is no clock, or when the remaining time would not shorten the
        // wait.
        return remainingTimeout(session, now)?.takeIf { it < duration }
    }

    /**
     * Captures the start mark plus the wasted-wait and watcher accumulators that
     * [recordRetryWaste] subtracts as nested time.
     */
    fun snapshotWait(session: FlowSession): Timings =
        Timings(
            start = session.timings.mark(),
            wastedNanosAtStart = session.timings.elapsedNanos("wastedWaitMs"),
            watcherNanosAtStart = CommandSupport.getWatcherNanos(session),
        )

    /**
     * The watcher time so far, in nanoseconds. Callers divide by 1_000_000 for ms.
     */
    fun getWatcherNanos(session: FlowSession): Long = session.timings.elapsedNanos("watcherMs")

    /**
     * Files the unused part of an element-not-found timeout as wasted time for [command],
     * minus the watcher time accumulated since [watcherStartNanos].
     */
    fun recordMissingElement(
        command: E2eCommand,
        e: Throwable,
        session: FlowSession,
        watcherStartNanos: Long = 0L,
    ) {
        val notFound = findElementNotFound(e) ?: return
        // watcherStartNanos comes from getWatcherNanos; the default 0 subtracts all watcher time.
        val elapsed = (getWatcherNanos(session) - watcherStartNanos) / 1_000_000L
        // Example: a 5000 ms timeout with 1200 ms of watcher time files 3800. It never goes below
        // 0.
        val wasted = (notFound.timeoutMillis - elapsed).coerceAtLeast(0L)
        session.timings.recordWastedMillis(CommandSupport.describeCommand(command), wasted)
    }

    /**
     * Element-not-found is reported as an assertion failure. Classes without a simple name fall
     * back to "ExecutionError".
     */
    fun errorName(e: Throwable): String =
        when (e) {
            is E2eElementNotFoundError -> "AssertionError"
            else -> e::class.simpleName ?: "ExecutionError"
        }

    /**
     * Looks for an element-not-found error in [e] and up to three of its causes.
     */
    private fun findElementNotFound(e: Throwable): E2eElementNotFoundError? =
        generateSequence(e, Throwable::cause)
            .take(4)
            .filterIsInstance<E2eElementNotFoundError>()
            .firstOrNull()

    fun describeCommand(command: E2eCommand): String {
        // A selector description, when there is one, beats the generic command text.
        describeTarget(command)?.let { return it }
        return when (command) {
            is WaitForTextCommand -> "\"${command.text}\""
            else -> command.mapCommandText()
        }
    }

    private fun describeTarget(command: E2eCommand): String? =
        when (command) {
            is TapOnCommand -> describeTarget(command.target)
            is LongPressOnCommand -> describeTarget(command.target)
            is DoubleTapOnCommand -> describeTarget(command.target)
            is AssertVisibleCommand -> describeSelector(command.selector)
            is AssertNotVisibleCommand -> describeSelector(command.selector)
            is WaitUntilVisibleCommand -> describeSelector(command.selector)
            is E2eWaitUntilNotVisibleCommand -> describeSelector(command.selector)
            else -> null
        }

    /**
     * Only selector tap targets can be described. Other targets return null.
     */
    private fun describeTarget(target: Target): String? = (target as? E2eSelectorTapTarget)?.selector?.let(::describeSelector)

    /**
     * The id is trimmed to its part after ":id/", or kept whole if that is absent. A blank text is
     * not skipped in favour of containsText and falls through to mapLocatorText.
     */
    fun describeSelector(selector: E2eElementSelector): String =
        selector.id
            ?.substringAfterLast(":id/")
            ?.takeIf { it.isNotBlank() }
            ?: selector.testTag?.takeIf { it.isNotBlank() }
            ?: (selector.text ?: selector.containsText ?: selector.label ?: selector.raw)
                ?.takeIf { it.isNotBlank() }
                ?.let { "\"$it\"" }
            ?: selector.mapLocatorText()
}
