package ge.devtool.app.e2e.engine.ds

/** DSL syntax error at the given line and column. */
class DsSyntaxException(
    val line: Int,
    val column: Int,
    val detail: String,
) : IllegalArgumentException("line $line:$column $detail")
