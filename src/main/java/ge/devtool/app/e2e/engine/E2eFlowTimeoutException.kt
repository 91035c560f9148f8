/*
 * A RuntimeException with a message and an optional reason, which defaults to null.
 */
package ge.devtool.app.e2e.engine

class E2eFlowTimeoutException(
    message: String,
    val reason: String? = null,
) : RuntimeException(message)
