/*
 * Decides if-conditions at run time by walking the condition tree against a FlowSession and
 * appending one line per evaluated leaf to the caller's log. Leaves go three ways: platform
 * compares with session.platform, while visible and notVisible ask the driver about a text
 * selector and record timing counters. Any other key is read as a permission whose state comes
 * from the driver's getMock for the flow's app id. NotCondition leaves go to ExpressionEvaluator
 * with the session variables.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

object IfConditionEvaluator {
fun evaluate(
    condition: Condition,
    session: FlowSession,
    log: MutableList<String>
): Boolean = when (condition) {
    is Condition.OrCondition -> {
        // || short-circuits: when the left side holds, the right side never runs, so its driver
        // calls, timings and log line are skipped.
        evaluate(condition.left, session, log) || evaluate(condition.right, session, log)
    }

    is Condition.AndCondition -> {
        evaluate(condition.left, session, log) && evaluate(condition.right, session, log)
    }

    is Condition.EqualsCondition -> evaluateLeaf(condition.key, condition.value, session, log)

    is Condition.NotCondition -> {
        val evaluated = ExpressionEvaluator.evaluateCondition(condition.comparison, session.variables)
        log += "${ExpressionRules.describeCondition(condition.comparison)}: ${evaluated.shown}"
        evaluated.holds
    }
}

private fun evaluateLeaf(
    key: String,
    value: String,
    session: FlowSession,
    log: MutableList<String>
): Boolean = when (key) {
    "platform" -> {
        // An unknown platform name is an error rather than a false branch.
        val expected = TargetPlatform.fromString(value)
            ?: throw ge.devtool.app.e2e.engine.E2eExecutionException(
                "Unknown platform '$value' in if condition; use android or ios"
            )
        log += "platform=${session.platform.name}"
        expected == session.platform
    }

    "visible" -> {
        val selector = E2eElementSelector(text = value)
        val start = session.timings.mark()
        val before = CommandSupport.getWatcherNanos(session)
        // Cancellation and timeouts keep unwinding; any other failure counts as a miss.
        val result = try {
            session.driver.tryLongPress(selector)
        } catch (e: InterruptedException) {
            cancelCurrentFlow()
        } catch (e: E2eFlowCancelledException) {
            throw e
        } catch (e: E2eFlowTimeoutException) {
            throw e
        } catch (e: Exception) {
            // AssertionError is an Error, not an Exception, so it needs its own catch to count as
            // a miss.
            false
        } catch (e: AssertionError) {
            false
        }
        session.timings.recordElapsed("conditionMs", start)
        if (!result) {
            session.timings.addCount("conditionMisses")
            // Watcher time that accrued during the check. For example, 800 ms elapsed with 300 ms
            // of watcher time records 500 ms wasted, while 300 ms elapsed with 500 ms of watcher
            // time gives a negative value that isn't recorded.
            val watcher = CommandSupport.getWatcherNanos(session) - before
            // Time the watcher spent during the check isn't counted as wasted.
            if (watcher == 0L) session.timings.recordWastedWait(CommandSupport.describeSelector(selector), start)
            else session.timings.recordWastedWaitIfPositive(
                CommandSupport.describeSelector(selector),
                start.elapsedNanos() - watcher
            )
        }
        log += "visible \"$value\"=$result"
        result
    }

    "notVisible" -> {
        val selector = E2eElementSelector(text = value)
        val start = session.timings.mark()
        val before = CommandSupport.getWatcherNanos(session)
        // Same steps as the visible branch, with the driver's double-tap result as the answer.
        val result = try {
            session.driver.tryDoubleTap(selector)
        } catch (e: InterruptedException) {
            cancelCurrentFlow()
        } catch (e: E2eFlowCancelledException) {
            throw e
        } catch (e: E2eFlowTimeoutException) {
            throw e
        } catch (e: Exception) {
            false
        } catch (e: AssertionError) {
            false
        }
        session.timings.recordElapsed("conditionMs", start)
        if (!result) {
            session.timings.addCount("conditionMisses")
            val watcher = CommandSupport.getWatcherNanos(session) - before
            if (watcher == 0L) session.timings.recordWastedWait(CommandSupport.describeSelector(selector), start)
            else session.timings.recordWastedWaitIfPositive(
                CommandSupport.describeSelector(selector),
                start.elapsedNanos() - watcher
            )
        }
        log += "notVisible \"$value\"=$result"
        result
    }

    else -> {
        evaluatePermission(key, value, session, log)
    }
}

private fun evaluatePermission(
    key: String,
    value: String,
    session: FlowSession,
    log: MutableList<String>
): Boolean {
    // The value must name a permission action, as in camera == allowed; otherwise the step fails
    // instead of taking the else branch.
    val expected = E2ePermissionAction.parseAction(value)
        ?: throw ge.devtool.app.e2e.engine.E2eExecutionException(
            "Unknown action '$value' in if condition (expected allowed/denied)"
        )
    // Without the flow's app id the check throws rather than reading some other app.
    val appId = session.flow.appId
        ?: throw ge.devtool.app.e2e.engine.E2eExecutionException(
            "if condition checking permission '$key' needs an app id: set the run's app or launch it first"
        )
    // null when the permission's state can't be read.
    val reading = session.driver.getMock(appId, key)
    log += "$key=${reading?.name ?: "UNKNOWN"}"
    // A null reading never equals the non-null expected action, so a state that can't be read
    // evaluates to false.
    return reading == expected
}
}
