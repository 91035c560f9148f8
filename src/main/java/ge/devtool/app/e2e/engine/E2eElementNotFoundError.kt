/*
 * An AssertionError that carries its message plus a timeout in milliseconds.
 */
package ge.devtool.app.e2e.engine

class E2eElementNotFoundError(
    message: String,
    val timeoutMillis: Long,
) : AssertionError(message)
