/*
 * Sealed tree of parsed statements, each keeping its raw source text and starting line, with
 * endLine defaulting to line and span defaulting to null.
 */
package app.e2e.commands

sealed class Statement {
    abstract val line: Int
    /**
     * Equals line unless the statement is built with an explicit later end.
     */
    abstract val endLine: Int
    abstract val span: IntRange?  // source span (may be null)

    data class Command(
        val call: Expr,
        val block: List<Statement>?,
        override val line: Int,
        val raw: String,
        override val endLine: Int = line,
        override val span: IntRange? = null
    ) : Statement()

    data class Assign(
        val name: String,
        val value: Expr,
        val declares: Boolean,
        override val line: Int,
        val raw: String,
        override val endLine: Int = line,
        override val span: IntRange? = null
    ) : Statement()

    /**
     * Unlike body, elseBody may be null, so callers must check it before iterating.
     */
    data class IfStatement(
        val condition: Expr,
        val body: List<Statement>,
        val elseBody: List<Statement>?,
        override val line: Int,
        val raw: String,
        override val endLine: Int = line,
        override val span: IntRange? = null
    ) : Statement()
}
