/*
 * Runs the flow-control commands (waits, pauses, retries, loops, conditionals and skips) and wraps
 * single commands with retry, cancellation and optional-failure handling. Nested commands go
 * through runEachCommand into runCommand, which dispatches to the session and folds results into a
 * ResultBuilder. Session variables are shared state: retryBlock and runForEach snapshot them and
 * restore them after failures or iterations. Cancellation, skip and timeout exceptions always pass
 * straight through retries and optional handling, and thread interrupts become
 * E2eFlowCancelledException via cancelCurrentFlow.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowSkippedException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

internal fun waitFor(
    command: WaitForCommand,
    session: FlowSession,
): StepResult {
    // With no until condition the command is a plain pause of durationMs.
    val until = command.until
    if (until == null) {
        pauseWithCancel(session, command.durationMs)
        return DefaultResult.defaults
    }
    val startTime = System.currentTimeMillis()
    // Clamped to at least 1ms so the deadline is strictly after the start; the condition is still
    // checked once before any timeout test.
    val timeoutMs = command.durationMs.coerceAtLeast(1L)
    val endTime = startTime + timeoutMs
    val clock = MonotonicClock(session)

    while (true) {
        if (session.cancelCheck()) throw E2eFlowCancelledException()
        val visible = until.visible
        val notVisible = until.notVisible
        // Only the first configured condition is checked; none means met.
        val conditionMet =
            if (visible != null) {
                // A driver exception counts as not met unless rethrowIfCancelled rethrows it.
                runCatching { session.driver.tryLongPress(visible) }
                    .getOrElse { t ->
                        rethrowIfCancelled(t)
                        false
                    }
            } else if (notVisible != null) {
                runCatching { session.driver.tryDoubleTap(notVisible) }
                    .getOrElse { t ->
                        rethrowIfCancelled(t)
                        false
                    }
            } else {
                true
            }

        if (conditionMet) break
        // Polls every 100ms until the deadline. Example: durationMs 350 gives checks at about 0,
        // 100, 200, 300 and 400ms, then AssertionError.
        if (System.currentTimeMillis() >= endTime) {
            throw AssertionError("waitFor condition was not met within ${command.durationMs}ms")
        }
        clock.advance(100L)
        sleepOrCancel(100L)
    }
    return DefaultResult.defaults
}

/**
 * Returns null when the session has no deadline, otherwise the milliseconds left. Example:
 * deadline 10000 and now 9500 give 500; now 10000 throws E2eFlowTimeoutException.
 */
internal fun remainingTimeout(
    session: FlowSession,
    nowMs: Long,
): Long? {
    val deadline = session.deadline ?: return null

    val remaining = deadline - nowMs

    if (remaining <= 0) throw E2eFlowTimeoutException("Flow timed out")

    return remaining
}

internal fun pauseWithCancel(
    session: FlowSession,
    durationMs: Long,
) {
    // Works in chunks so cancellation is checked between chunks instead of once for the whole
    // pause.
    var remaining = durationMs

    val clock = MonotonicClock(session)

    // The first pass advances the clock by 0; later passes advance it by the previous step.
    var advanceBy = 0L

    while (true) {
        if (session.cancelCheck()) {
            throw E2eFlowCancelledException()
        }

        // A null result from clock.advance leaves only the 1000ms and remaining caps.
        val remainingFlowMs = clock.advance(advanceBy)

        // Each step is at most 1000ms and never exceeds the time left to the deadline. Example: 2500ms
        // with no deadline gives steps of 1000, 1000 and 500. A zero or negative duration makes one pass
        // and then stops.
        val step = minOf(1000L, minOf(remaining, remainingFlowMs ?: Long.MAX_VALUE))

        session.driver.setClockTime(step)

        remaining -= step

        advanceBy = step

        if (remaining <= 0L) break
    }
}

internal fun runCommand(
    command: E2eCommand,
    session: FlowSession,
    notifyListener: Boolean = false,
): StepResult {
    // Progress hooks come from `listener` only when `notifyListener` is set.
    val progress = session.listener.takeIf { notifyListener }

    // `retryOnFail` is the number of extra attempts. Example: 2 allows up to 3 runs, and the last
    // failure is reported as attempt 3.
    val retry = command.source.retryOnFail ?: 0

    var attempt = 0

    // Captured once before all attempts so recordMissingElement measures watcher time across every
    // retry.
    val watcherStart = CommandSupport.getWatcherNanos(session)

    while (true) {
        try {
            progress?.beforeCommand(command)

            val result = session.dispatch(command)
            progress?.afterCommand(command)

            // A warning becomes an optional-failure event tagged with the 1-based attempt number,
            // and is cleared from the returned result.
            return result.warning?.let {
                result.copy(
                    events = result.events + optionalFailureEvent(command, session, it, attempt + 1),
                    warning = null,
                )
            } ?: result
        } catch (error: Throwable) {
            // Flow-level control exceptions are never retried nor treated as optional failures.
            if (error is E2eFlowSkippedException ||
                error is E2eFlowCancelledException ||
                error is E2eFlowTimeoutException
            ) {
                throw error
            }
            // An interrupt ends the flow as cancelled instead of being retried.
            if (error is InterruptedException) cancelCurrentFlow()
            if (attempt < retry) {
                attempt++
                sleepOrCancel(500L)
                continue
            }
            // Non-optional commands rethrow the last error once retries are used up; optional ones
            // are recorded and returned as a result.
            if (!command.source.optional) throw error
            CommandSupport.recordMissingElement(command, error, session, watcherStart)
            return failedStepResult(command, session, error, attempt + 1)
        }
    }
}

private fun failedStepResult(
    command: E2eCommand,
    session: FlowSession,
    error: Throwable,
    attempt: Int,
): StepResult = StepResult(events = listOf(optionalFailureEvent(command, session, error.errorInfoOf(), attempt)))

/**
 * Builds the completion event shared by warnings and optional failures, timestamped from
 * session.clock() and carrying the command text resolved through valueResolver.
 */
private fun optionalFailureEvent(
    command: E2eCommand,
    session: FlowSession,
    failure: Failure,
    attempt: Int,
): CommandCompletedEvent =
    CommandCompletedEvent(
        runId = session.runId,
        timestampEpochMs = session.clock(),
        flowId = session.flow.id,
        commandId = command.commandId,
        attempt = attempt,
        sourceText = command.mapCommandText(session.valueResolver),
        optionalFailure = failure,
    )

/**
 * Turns an interrupt during the sleep into flow cancellation.
 */
fun sleepOrCancel(ms: Long) {
    try {
        Thread.sleep(ms)
    } catch (_: InterruptedException) {
        cancelCurrentFlow()
    }
}

fun cancelCurrentFlow(): Nothing {
    // Thread.sleep clears the interrupt flag when it throws, so it is set again before cancelling
    // for code further up.
    Thread.currentThread().interrupt()
    throw E2eFlowCancelledException()
}

/**
 * A null exception message falls back to "Command failed".
 */
internal fun Throwable.errorInfoOf(): Failure =
    Failure(
        errorType = CommandSupport.errorName(this),
        message = message ?: "Command failed",
    )

internal fun consumeResult(
    session: FlowSession,
    result: StepResult,
): StepResult {
    // Without an onEvent listener the result is returned unchanged, events included.
    val listener = session.onEvent ?: return result

    result.events.forEach(listener::invoke)

    // The returned copy has no events, since each one has already gone to the listener in order.
    return result.copy(events = emptyList())
}

private fun runEachCommand(
    commands: List<E2eCommand>,
    session: FlowSession,
    builder: ResultBuilder,
) {
    // Commands run in order; the first exception stops the rest of the list and propagates.
    for (command in commands) builder.add(runCommand(command, session, notifyListener = true))
}

// Returns null when no condition is given at all.
private fun evaluateConditions(
    platform: String?,
    visible: E2eElementSelector?,
    notVisible: E2eElementSelector?,
    policy: WaitPolicy,
    session: FlowSession,
): Boolean? {
    if (platform == null && visible == null && notVisible == null) return null

    // The platform test runs first, so a mismatch returns false without querying the driver; an
    // unrecognised platform string throws.
    if (platform != null) {
        val match = TargetPlatform.fromString(platform) ?: throw E2eExecutionException("Unknown platform '$platform'; use Android or iOS")

        if (match != session.platform) return false
    }

    if (visible != null) {
        val started = session.timings.mark()
        val watcherStart = CommandSupport.getWatcherNanos(session)
        // All given conditions must hold; a missed visible check returns false before notVisible
        // is tried.
        val conditionMet = runCatching { isVisible(visible, policy, session.driver) }.getOrElse { t -> rethrowIfCancelled(t);false }
        session.timings.recordElapsed(
            "conditionMs",
            started,
        )
        if (!conditionMet) {
            session.timings.addCount(
                "conditionMisses",
            )
            val watcherDelta = CommandSupport.getWatcherNanos(session) - watcherStart

            // Wasted wait is the whole elapsed time when no watcher time passed, otherwise elapsed
            // minus watcher time. Example: 800ms elapsed with 300ms of watcher time records 500ms,
            // and a non-positive difference records nothing.
            if (watcherDelta == 0L) {
                session.timings.recordWastedWait(
                    CommandSupport.describeSelector(visible),
                    started,
                )
            } else {
                session.timings.recordWastedWaitIfPositive(
                    CommandSupport.describeSelector(visible),
                    started.elapsedNanos() - watcherDelta,
                )
            }
            return false
        }
    }

    if (notVisible != null) {
        val started = session.timings.mark()
        val watcherStart = CommandSupport.getWatcherNanos(session)
        val conditionMet =
            runCatching { isNotVisible(notVisible, policy, session.driver) }
                .getOrElse { t ->
                    rethrowIfCancelled(t)
                    false
                }
        session.timings.recordElapsed(
            "conditionMs",
            started,
        )

        if (!conditionMet) {
            session.timings.addCount(
                "conditionMisses",
            )
            val watcherDelta = CommandSupport.getWatcherNanos(session) - watcherStart

            if (watcherDelta == 0L) {
                session.timings.recordWastedWait(
                    CommandSupport.describeSelector(notVisible),
                    started,
                )
            } else {
                session.timings.recordWastedWaitIfPositive(
                    CommandSupport.describeSelector(notVisible),
                    started.elapsedNanos() - watcherDelta,
                )
            }
            return false
        }
    }
    return true
}

/**
 * Immediate uses the driver's boolean answer directly; the other policies count a call that
 * returns without exception as true.
 */
private fun isVisible(
    selector: E2eElementSelector,
    policy: WaitPolicy,
    driver: E2eDriver,
): Boolean =
    when (policy) {
        is WaitPolicy.Immediate -> driver.tryLongPress(selector)
        is WaitPolicy.Within ->
            runCatching {
                driver.tapElementWithDelay(selector, delayMs = policy.timeoutMs)
                true
            }.getOrElse { t ->
                rethrowIfCancelled(t)
                false
            }
        is WaitPolicy.DriverDefault ->
            runCatching {
                driver.longPressElement(selector)
                true
            }.getOrElse { t ->
                rethrowIfCancelled(t)
                false
            }
    }

/**
 * Mirrors isVisible for the notVisible condition, with the same treatment of exceptions.
 */
private fun isNotVisible(
    selector: E2eElementSelector,
    policy: WaitPolicy,
    driver: E2eDriver,
): Boolean =
    when (policy) {
        is WaitPolicy.Immediate -> driver.tryDoubleTap(selector)
        is WaitPolicy.Within ->
            runCatching {
                driver.longPressWithDelay(selector, delayMs = policy.timeoutMs)
                true
            }.getOrElse { t ->
                rethrowIfCancelled(t)
                false
            }
        is WaitPolicy.DriverDefault ->
            runCatching {
                driver.doubleTapElement(selector)
                true
            }.getOrElse { t ->
                rethrowIfCancelled(t)
                false
            }
    }

internal fun retryBlock(
    block: RetryCommand,
    session: FlowSession,
): StepResult {
    var lastError: Throwable? = null
    // A times value of zero or below still gives one attempt.
    for (attempt in 0 until block.times.coerceAtLeast(1)) {
        // Snapshot taken before each attempt so a failed attempt's variable changes are undone.
        val variablesBefore =
            session.variables
                .toMap()

        val watcherStart = CommandSupport.snapshotWait(session)
        try {
            val builder = ResultBuilder(session)
            runEachCommand(block.commands, session, builder)
            return builder.build()
        } catch (e: E2eFlowSkippedException) {
            throw e
        } catch (e: E2eFlowCancelledException) {
            throw e
        } catch (e: E2eFlowTimeoutException) {
            throw e
        } catch (e: Throwable) {
            lastError = e
            session.variables.clear()
            session.variables.putAll(variablesBefore)
            // Backoff and waste are recorded only between attempts. Example: times 3 backs off
            // 250ms after attempts 0 and 1, and the failure of attempt 2 ends the loop.
            if (attempt < block.times - 1) {
                session.timings.recordFailure("retry block: ${e.message ?: e::class.simpleName}")
                val started =
                    session.timings.mark()
                try {
                    sleepOrCancel(250L)
                } finally {
                    // Recorded in finally so backoff time is counted even when the sleep is
                    // cancelled.
                    session.timings.recordElapsed(
                        "retryBackoffMs",
                        started,
                    )
                }
                CommandSupport.recordRetryWaste(
                    session,
                    watcherStart,
                    e,
                )
            }
        }
    }
    throw lastError ?: E2eExecutionException("retry block failed")
}

internal fun runForEach(
    forEach: ForEachCommand,
    session: FlowSession,
): StepResult {
    val builder = ResultBuilder(session)
    // Item variables are layered on top of this snapshot for each element and removed afterwards,
    // so one element's values never reach the next.
    val outerSnapshot = session.variables.toMap()
    try {
        val elements = session.driver.findElements(forEach.selector)
        // An empty element list runs nothing and returns the empty builder result.
        for (element in elements) {
            val itemVariables = VariableSubstitutor.buildItemVariables(element)
            session.variables.putAll(itemVariables)
            runEachCommand(forEach.commands, session, builder)
            session.variables.clear()
            session.variables.putAll(outerSnapshot)
        }
    } finally {
        // Restores the outer variables even when a nested command throws.
        session.variables.clear()
        session.variables.putAll(outerSnapshot)
    }
    return builder.build()
}

internal fun runConditional(
    command: RunIfCommand,
    session: FlowSession,
): StepResult {
    val conditionsMet =
        evaluateConditions(
            platform = command.platform,
            visible = command.visible,
            notVisible = command.notVisible,
            policy = WaitPolicy.COMPANION.fromNullableTimeout(command.timeoutMs),
            session = session,
        )
    // No conditions at all means the commands run; any failed condition returns the default result
    // without running them.
    if (!(conditionsMet ?: true)) return DefaultResult.defaults
    val builder = ResultBuilder(session)
    runEachCommand(command.commands, session, builder)
    return builder.build()
}

internal fun runIfElse(
    command: IfCommand,
    session: FlowSession,
): StepResult {
    val trace = mutableListOf<String>()
    val condition = IfConditionEvaluator.evaluate(command.parsedCondition, session, trace)
    val builder = ResultBuilder(session)
    // The log event comes first and records the condition text, its result and the evaluator's
    // trace, ahead of the chosen branch's events.
    builder.add(
        StepResult(
            events =
                listOf(
                    E2eUserLogEvent(
                        runId = session.runId,
                        timestampEpochMs = session.clock(),
                        flowId = session.flow.id,
                        commandId = command.commandId,
                        message = "if (${command.condition}) → $condition [${trace.joinToString(", ")}]",
                    ),
                ),
        ),
    )
    runEachCommand(if (condition) command.commands else command.elseCommands, session, builder)
    return builder.build()
}

internal fun runSkipIf(
    command: SkipIfCommand,
    session: FlowSession,
): StepResult {
    val shouldSkip =
        evaluateConditions(
            platform = command.platform,
            visible = command.visible,
            notVisible = command.notVisible,
            policy = WaitPolicy.COMPANION.fromTimeout(command.timeoutMs),
            session = session,
        )
    // With no conditions nothing is skipped; a met condition throws a skip exception that
    // runCommand and retryBlock rethrow without retrying.
    if (shouldSkip ?: false) {
        throw E2eFlowSkippedException("skipIf condition met")
    }
    return DefaultResult.defaults
}
