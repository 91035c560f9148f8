/*
 * Runs an E2eFlow's commands one by one against a driver and collects every event it emits into a
 * list, also passing each one to an optional callback. executeFlow builds a FlowSession through
 * createFlowState and attaches a watcher if one is given. It then hands off to runFlow and,
 * whatever the outcome, detaches the watcher and closes the session. The session's dispatch lambda
 * checks for cancellation and the flow deadline before each command, and substitutes parameters
 * into it. runCommandWithRetry wraps dispatch with retries, and runEachCommand runs the completion
 * and error hook lists with the deadline cleared.
 */
package ge.devtool.app.e2e.engine

import app.e2e.commands.CommandCompletedEvent
import app.e2e.commands.CommandDispatcher
import app.e2e.commands.CommandListener
import app.e2e.commands.CommandSupport
import app.e2e.commands.CommandWatcher
import app.e2e.commands.E2eCommandFailedEvent
import app.e2e.commands.E2eCommandStartedEvent
import app.e2e.commands.E2eDriver
import app.e2e.commands.E2eEvent
import app.e2e.commands.E2eFlow
import app.e2e.commands.E2eFlowStartedEvent
import app.e2e.commands.E2eFlowStatus
import app.e2e.commands.E2eRunSession
import app.e2e.commands.E2eStepTiming
import app.e2e.commands.Failure
import app.e2e.commands.FlowExecutionResult
import app.e2e.commands.FlowReportBuilder
import app.e2e.commands.FlowRunner
import app.e2e.commands.FlowSession
import app.e2e.commands.FilePathResolver
import app.e2e.commands.ResultReader
import app.e2e.commands.StepResult
import app.e2e.commands.VariableSubstitutor
import app.e2e.commands.TargetPlatform
import app.e2e.commands.WatcherState
import app.e2e.commands.cancelCurrentFlow
import app.e2e.commands.DefaultResult
import app.e2e.commands.errorInfoOf
import app.e2e.commands.mapCommandText
import app.e2e.commands.sleepOrCancel

/**
 * The clock may return null, and then no deadline is set and every event timestamp is null.
 * cancelCheck is polled before each command and again inside dispatch.
 */
class E2eFlowExecutor(
    private val clock: () -> Long? = { null },
    private val cancelCheck: () -> Boolean = { false },
    private val context: ResultReader? = null,
    private val eventSink: (Collection<String>) -> Unit = { },
    private val valueResolver: (String) -> String = { it },
    private val registry: FilePathResolver = FilePathResolver.resolver,
) {
    // The params map is given to the session as its variables and is also read for substitution on
    // every dispatch. A caller that keeps the map sees any changes made to it during the run.
    fun executeFlow(
        flowName: String,
        flow: E2eFlow,
        session: E2eRunSession,
        driver: E2eDriver,
        watcherState: WatcherState? = null,
        params: MutableMap<String, String> = mutableMapOf(),
        listener: CommandListener? = null,
        onEvent: ((E2eEvent) -> Unit)? = null,
    ): FlowExecutionResult {
        val flowState = createFlowState(
            flow = flow,
            platform = session.platform,
            driver = driver,
            flowName = flowName,
            params = params,
        )
        flowState.listener = listener
        // A watcher is built only for a non-null, non-empty state, and it is installed as the
        // driver's event listener for the whole run.
        val watcher = watcherState
            ?.takeIf { !it.isEmpty }
            ?.let { state -> CommandWatcher(state, flowState).also { driver.eventListener = it } }
        flowState.watcher = watcher
        try {
            return runFlow(
                flowName = flowName,
                flow = flow,
                session = session,
                driver = driver,
                flowState = flowState,
                onEvent = onEvent,
            )
        } finally {
            // This runs on a normal return and on a thrown exception alike, so the driver never
            // keeps a listener tied to a finished session.
            if (flowState.watcher != null) {
                driver.eventListener = null
            }
            closeFlowState(flowState)
        }
    }

    private fun runFlow(
        flowName: String,
        flow: E2eFlow,
        session: E2eRunSession,
        driver: E2eDriver,
        flowState: FlowSession,
        onEvent: ((E2eEvent) -> Unit)?,
    ): FlowExecutionResult {
        val events = ArrayList<E2eEvent>()
        // Events raised by commands through the session go into the same list and callback as the
        // executor's own events, so their order is kept.
        flowState.onEvent = { emitEvent(events, onEvent, it) }
        val startedMs = clock()
        // For example, a start of 1000 and a timeout of 5000 give a deadline of 6000, and dispatch
        // throws once the clock reads more than 6000. If either value is null, there is no
        // deadline.
        flowState.deadline = startedMs?.let { started -> flow.timeoutMs?.let { timeout -> started + timeout } }
        // This snapshot is the baseline the runner measures step timing against. Without driver
        // timings it uses E2eStepTiming.EMPTY.
        val timingSnapshot = driver.timings?.snapshot() ?: E2eStepTiming.EMPTY
        // A set, so an id shared by a completion step and a cleanup step is stored once.
        val hookCommandIds = HashSet<String>()
        for (hook in flow.onFlowComplete + flow.onFlowError) {
            hookCommandIds += hook.commandId
        }
        emitEvent(
            events,
            onEvent,
            E2eFlowStartedEvent(
                runId = flowName,
                timestampEpochMs = startedMs,
                flow = flow,
                sessionId = session.sessionId,
                deviceSerial = session.device?.serial,
            ),
        )
        // On timeout, the runner runs the onFlowError hooks through runEachCommand, which clears
        // the deadline first so the hooks are not cut short by the same timeout.
        val runner = FlowRunner(
            runId = flowName,
            flow = flow,
            session = session,
            clock = clock,
            startedMs = startedMs,
            baseTiming = timingSnapshot,
            hookCommandIds = hookCommandIds,
            events = events,
            onEvent = { emitEvent(events, onEvent, it) },
            onTimeout = { runEachCommand(flow.onFlowError, flowState) { emitEvent(events, onEvent, it) } },
        )
        flow.commands.forEachIndexed { index, command ->
            // True unless the next step sits on the same source line.
            val endsLine = command.source.line?.let { line ->
                flow.commands.getOrNull(index + 1)?.source?.line != line
            } ?: true
            // This check comes before the timeout check, so a flow that is both cancelled and past
            // its deadline ends as cancelled.
            if (cancelCheck()) {
                return runner.cancel()
            }
            // A non-null result from runner.timeout ends the flow with that result before this
            // command's started event is emitted.
            runner.timeout(command.commandId)?.let { return it }
            val commandStartedMs = clock()
            emitEvent(
                events,
                onEvent,
                E2eCommandStartedEvent(
                    runId = flowName,
                    timestampEpochMs = commandStartedMs,
                    flowId = flow.id,
                    commandId = command.commandId,
                    commandType = command.commandType,
                    sourceLine = command.source.line,
                ),
            )
            try {
                // Reset before each command so that stepTiming() covers only this command's
                // timings and counts.
                flowState.reset()
                // The watcher is told the current command before it runs and is reset in finally,
                // even when every attempt throws. The elvis branch is taken only when there is no
                // watcher.
                val commandResult = flowState.watcher?.let { watcher ->
                    watcher.setCommand(command)
                    try {
                        runCommandWithRetry(command, flowState)
                    } finally {
                        watcher.reset()
                    }
                } ?: runCommandWithRetry(command, flowState)
                val stepTiming = flowState.stepTiming()
                // The command's own events are emitted before its completion event, so listeners
                // see them inside the command's started/completed pair.
                emitAll(events, onEvent, commandResult.events)
                val completedAtMs = clock()
                emitEvent(
                    events,
                    onEvent,
                    CommandCompletedEvent(
                        runId = flowName,
                        timestampEpochMs = completedAtMs,
                        flowId = flow.id,
                        commandId = command.commandId,
                        durationMs = FlowReportBuilder.elapsedMillis(commandStartedMs, completedAtMs),
                        artifacts = commandResult.artifacts,
                        phases = stepTiming.phases,
                        counts = stepTiming.counts,
                        retryReasons = stepTiming.retryReasons,
                        attempt = commandResult.attempt,
                        sourceText = command.mapCommandText(flowState.valueResolver),
                        endsLine = endsLine,
                        optionalFailure = commandResult.warning,
                        waitMisses = stepTiming.waitMisses,
                    ),
                )
            } catch (_: E2eFlowSkippedException) {
                // A skipped flow ends as SKIPPED straight away, and neither hook list runs.
                flowState.stepTiming()
                return runner.finish(E2eFlowStatus.SKIPPED)
            } catch (_: E2eFlowCancelledException) {
                // Cancellation ends the flow without running any hooks.
                flowState.stepTiming()
                return runner.cancel()
            } catch (timeout: E2eFlowTimeoutException) {
                // The report uses this command's start time. The true argument makes
                // runner.timeout return a result, which the !! asserts is not null.
                val report = FlowReportBuilder.buildFlowReport(flowState, timeout, flow.id, command, commandStartedMs)
                return runner.timeout(command.commandId, true, report)!!
            } catch (error: Throwable) {
                // Only RetryAwareException carries an attempt count. Any other throwable counts as
                // one attempt and is reported as it is.
                val attempts = (error as? RetryAwareException)?.attempts ?: 1
                val commandError = (error as? RetryAwareException)?.cause ?: error
                // An optional step that still fails is reported as completed with a warning, and
                // the flow moves on to the next step.
                if (command.source.optional) {
                    // Artifacts are reported as empty here, because the failed step produced no
                    // result to take them from.
                    CommandSupport.recordMissingElement(command, commandError, flowState)
                    val stepTiming = flowState.stepTiming()
                    val completedAtMs = clock()
                    emitEvent(
                        events,
                        onEvent,
                        CommandCompletedEvent(
                            runId = flowName,
                            timestampEpochMs = completedAtMs,
                            flowId = flow.id,
                            commandId = command.commandId,
                            durationMs = FlowReportBuilder.elapsedMillis(commandStartedMs, completedAtMs),
                            artifacts = emptyList(),
                            phases = stepTiming.phases,
                            counts = stepTiming.counts,
                            retryReasons = stepTiming.retryReasons,
                            attempt = attempts,
                            sourceText = command.mapCommandText(flowState.valueResolver),
                            endsLine = endsLine,
                            optionalFailure = commandError.errorInfoOf(),
                            waitMisses = stepTiming.waitMisses,
                        ),
                    )
                    return@forEachIndexed
                }
                // Each diagnostic read is wrapped on its own, so a failure while reading one
                // leaves that path null without hiding the command's error.
                val diagnosticKey = FlowReportBuilder.composeKey(flow.id, command.commandId)
                val recoveryUiDump = runCatching { driver.readLog(diagnosticKey) }.getOrNull()
                val recoveryScreenshot = runCatching { driver.logOutput(diagnosticKey) }.getOrNull()
                val stepTiming = flowState.stepTiming()
                val completedAtMs = clock()
                emitEvent(
                    events,
                    onEvent,
                    E2eCommandFailedEvent(
                        runId = flowName,
                        timestampEpochMs = completedAtMs,
                        flowId = flow.id,
                        commandId = command.commandId,
                        errorType = CommandSupport.errorName(commandError),
                        message = commandError.message ?: "Command failed",
                        hierarchyPath = recoveryUiDump,
                        screenshotPath = recoveryScreenshot,
                        durationMs = FlowReportBuilder.elapsedMillis(commandStartedMs, completedAtMs),
                        phases = stepTiming.phases,
                        counts = stepTiming.counts,
                        retryReasons = stepTiming.retryReasons,
                        attempt = attempts,
                        sourceText = command.mapCommandText(flowState.valueResolver),
                        waitMisses = stepTiming.waitMisses,
                    ),
                )
                // The error hooks run after the failed event is emitted and before the flow is
                // finished as FAILED.
                runEachCommand(flow.onFlowError, flowState) { emitEvent(events, onEvent, it) }
                return runner.finish(E2eFlowStatus.FAILED)
            }
        }
        // A last timeout check covers time spent in the final command. It is skipped when the flow
        // has no commands.
        flow.commands.lastOrNull()?.let { command ->
            runner.timeout(command.commandId)?.let { return it }
        }
        // Completion hooks run only on this path, after every command has passed or failed as
        // optional.
        runEachCommand(flow.onFlowComplete, flowState) { emitEvent(events, onEvent, it) }
        return runner.finish(E2eFlowStatus.PASSED)
    }

    private fun createFlowState(
        flow: E2eFlow,
        platform: TargetPlatform,
        driver: E2eDriver,
        flowName: String,
        params: MutableMap<String, String>,
    ): FlowSession {
        // lateinit lets the dispatch lambda refer to the session it is passed into. The lambda
        // only runs after the assignment below.
        lateinit var flowState: FlowSession
        flowState = FlowSession(
            flow = flow,
            driver = driver,
            runId = flowName,
            variables = params,
            clock = clock,
            dispatch = { command ->
                if (cancelCheck()) {
                    throw E2eFlowCancelledException()
                }
                val now = clock()
                flowState.deadline?.let { deadline ->
                    if (now != null && now > deadline) {
                        throw E2eFlowTimeoutException("Flow timed out")
                    }
                }
                CommandDispatcher.execute(
                    command = VariableSubstitutor.substituteCommand(command, params),
                    session = flowState,
                )
            },
            platform = platform,
            cancelCheck = cancelCheck,
            resultReader = context,
            eventSink = eventSink,
            valueResolver = valueResolver,
            fileResolver = registry,
        )
        return flowState
    }

    // The command gets retries + 1 attempts, and the attempt number on the result counts from 1.
    // For example, retryOnFail = 2 gives up to 3 attempts with two 500 ms pauses between them.
    // Skip, cancel and timeout exceptions are rethrown at once without a retry.
    private fun runCommandWithRetry(command: E2eCommand, flowState: FlowSession): StepResult {
        val retries = clampRetries(command.source.retryOnFail)
        val totalAttempts = retries + 1
        var last: Throwable? = null
        repeat(totalAttempts) { attempt ->
            val attemptStart = CommandSupport.snapshotWait(flowState)
            try {
                return flowState.dispatch(command).copy(attempt = attempt + 1)
            } catch (skipped: E2eFlowSkippedException) {
                throw skipped
            } catch (cancelled: E2eFlowCancelledException) {
                throw cancelled
            } catch (timeout: E2eFlowTimeoutException) {
                throw timeout
            } catch (_: InterruptedException) {
                // An interrupt is passed to cancelCurrentFlow. It is not stored as the last error.
                cancelCurrentFlow()
            } catch (error: Throwable) {
                last = error
                // No pause follows the final attempt, so a failing command costs only the pauses
                // between attempts.
                if (attempt < retries) {
                    flowState.timings.recordFailure("retryOnFail: ${error.message ?: error::class.simpleName}")
                    val timings = flowState.timings
                    val backoffStart = timings.mark()
                    try {
                        // The pause is timed in finally, so retryBackoffMs is recorded even when
                        // sleepOrCancel ends early with an exception.
                        sleepOrCancel(500L)
                    } finally {
                        timings.recordElapsed(
                            "retryBackoffMs",
                            backoffStart,
                        )
                    }
                    CommandSupport.recordRetryWaste(flowState, attemptStart, error)
                }
            }
        }
        // If no attempt stored an error, which happens only when every attempt ended through the
        // interrupt branch, an E2eExecutionException takes its place as the cause.
        throw RetryAwareException(totalAttempts, last ?: E2eExecutionException("Command did not run"))
    }

    // Each hook command runs once, with no retry. A failure is recorded as the completion event's
    // optionalFailure, and the next hook still runs. Only cancellation stops the list, and it does
    // so after that command's completion event has been emitted.
    private fun runEachCommand(
        commands: List<E2eCommand>,
        flowState: FlowSession,
        emit: (E2eEvent) -> Unit,
    ) {
        // Clearing the deadline keeps dispatch from throwing the flow timeout while hooks run.
        // This matters most when the hooks run because of that timeout.
        flowState.deadline = null
        commands.forEach { command ->
            if (cancelCheck()) {
                return
            }
            val startedMs = clock()
            emit(
                E2eCommandStartedEvent(
                    runId = flowState.runId,
                    timestampEpochMs = startedMs,
                    flowId = flowState.flow.id,
                    commandId = command.commandId,
                    commandType = command.commandType,
                    sourceLine = command.source.line,
                ),
            )
            flowState.reset()
            // This default is kept as the result when dispatch throws, so the completion event can
            // still be built.
            var commandResult = DefaultResult.getDefaults()
            var failure: Failure? = null
            var stopAfterCommand = false
            try {
                commandResult = flowState.dispatch(command)
            } catch (_: E2eFlowSkippedException) {
                // A skipped command reports an empty result.
            } catch (cancelled: E2eFlowCancelledException) {
                failure = cancelled.errorInfoOf()
                stopAfterCommand = true
            } catch (_: InterruptedException) {
                // The thread's interrupt status is set again so code further up the call stack can
                // still see the interruption.
                Thread.currentThread().interrupt()
                failure = E2eFlowCancelledException().errorInfoOf()
                stopAfterCommand = true
            } catch (error: Throwable) {
                failure = error.errorInfoOf()
            }
            val stepTiming = flowState.stepTiming()
            commandResult.events.forEach(emit)
            val completedAtMs = clock()
            emit(
                CommandCompletedEvent(
                    runId = flowState.runId,
                    timestampEpochMs = completedAtMs,
                    flowId = flowState.flow.id,
                    commandId = command.commandId,
                    durationMs = FlowReportBuilder.elapsedMillis(startedMs, completedAtMs),
                    artifacts = commandResult.artifacts,
                    phases = stepTiming.phases,
                    counts = stepTiming.counts,
                    retryReasons = stepTiming.retryReasons,
                    sourceText = command.mapCommandText(flowState.valueResolver),
                    optionalFailure = failure ?: commandResult.warning,
                    waitMisses = stepTiming.waitMisses,
                ),
            )
            if (stopAfterCommand) {
                return
            }
        }
    }

    private fun closeFlowState(flowState: FlowSession) {
        // The driver is closed only when the session is recording. The flag is cleared first, so a
        // second call does not close it again.
        if (!flowState.recording) {
            return
        }
        flowState.recording = false
        // Errors from close are swallowed, so they cannot replace the flow's result or an
        // exception already leaving executeFlow.
        runCatching { flowState.driver.close() }
    }

    private fun emitEvent(
        events: MutableList<E2eEvent>,
        onEvent: ((E2eEvent) -> Unit)?,
        event: E2eEvent,
    ) {
        // The event is added to the list before the callback runs, so the list still holds it if
        // the callback throws.
        events += event
        onEvent?.invoke(event)
    }

    private fun emitAll(
        events: MutableList<E2eEvent>,
        onEvent: ((E2eEvent) -> Unit)?,
        collection: List<E2eEvent>,
    ) {
        collection.forEach { emitEvent(events, onEvent, it) }
    }

    // Carries the number of attempts made, along with the last underlying error, out of
    // runCommandWithRetry. It takes its message from that error.
    private class RetryAwareException(
        val attempts: Int,
        override val cause: Throwable,
    ) : RuntimeException(cause.message, cause)

    companion object {
        fun clampRetries(value: Int?): Int {
            // Null and negative values become 0, and the top is capped at Int.MAX_VALUE - 1 so
            // that retries + 1 cannot overflow. For example, -3 becomes 0, which gives one
            // attempt.
            return (value ?: 0).coerceIn(0, Int.MAX_VALUE - 1)
        }
    }
}
