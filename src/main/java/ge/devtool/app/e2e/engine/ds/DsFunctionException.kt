package ge.devtool.app.e2e.engine.ds

/**
 * Error in a selector function. [line] and [column] give its position, or `null` when
 * it is unknown.
 */
class DsFunctionException(
    message: String,
    val line: Int? = null,
    val column: Int? = null,
) : IllegalArgumentException(message)
