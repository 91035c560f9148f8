/*
 * An unchecked RuntimeException that holds just its message string and nothing else.
 */
package ge.devtool.app.e2e.engine

class E2eExpressionParseException(message: String) : RuntimeException(message)
