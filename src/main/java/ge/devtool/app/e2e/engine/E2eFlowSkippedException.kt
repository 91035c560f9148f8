/*
 * An unchecked exception whose only state is the message passed in.
 */
package ge.devtool.app.e2e.engine

class E2eFlowSkippedException(message: String) : RuntimeException(message)
