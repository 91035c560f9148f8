/*
 * An unchecked RuntimeException that carries only a message and no other fields.
 */
package ge.devtool.app.e2e.engine

class E2eExecutionException(message: String) : RuntimeException(message)
