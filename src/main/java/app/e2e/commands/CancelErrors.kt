package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException
import java.util.concurrent.CancellationException

/**
 * True if [e] is a flow cancellation or timeout signal: [E2eFlowCancelledException],
 * [E2eFlowTimeoutException] or a [CancellationException].
 */
fun isCancellation(e: Throwable): Boolean =
    e is E2eFlowCancelledException ||
        e is E2eFlowTimeoutException ||
        e is CancellationException

/**
 * Re-throws [e] if and only if [isCancellation] is true, so callers that count ordinary failures
 * do not swallow a cancellation or timeout.
 */
fun rethrowIfCancelled(e: Throwable) {
    // Throws the same instance, keeping its type and stack; any other throwable returns normally.
    if (isCancellation(e)) throw e
}
