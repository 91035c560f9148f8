/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package ge.devtool.app.e2e.engine

class E2eUnsupportedCommandException(message: String) : RuntimeException(message)
