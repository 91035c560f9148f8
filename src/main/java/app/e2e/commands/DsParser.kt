/*
 * Compiles script text into a lowered flow, and when call markers give a lookup, maps error
 * positions back to source lines. Syntax errors and argument errors that name a line are rethrown
 * with the mapped line and the enclosing call's name appended.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsSyntaxException

object DsParser {

    fun parse(
        scriptText: String,
        bindings: Map<String, String>,
        lenient: Boolean,
    ): DsLoweredFlow {
        val parser = DslParser(scriptText, bindings)
        // A null lookup means no markers, so the script compiles without mapping and its errors
        // pass through unchanged.
        val lookup = CallMarkerParser.buildLookup(scriptText, parser.commentRanges)
            ?: return FlowCompiler(lenient).compile(parser.parse())
        return try {
            FlowCompiler(lenient, lookup.sourceLineOf).compile(parser.parse())
        } catch (e: DsSyntaxException) {
            throw DsSyntaxException(
                lookup.sourceLineOf(e.line),
                e.column,
                e.detail + sourceLabel(lookup, e.line),
            )
        } catch (e: IllegalArgumentException) {
            // Messages without a line number are rethrown untouched.
            val match = LineNumberRegex.getLineNumberPattern().find(e.message.orEmpty())
                ?: throw e
            val line = match.groupValues[1].toInt()
            throw IllegalArgumentException(
                LineNumberRegex.getLineNumberPattern().replaceFirst(e.message.orEmpty(), "line ${lookup.sourceLineOf(line)}") +
                    sourceLabel(lookup, line),
                e,
            )
        }
    }

    /**
     * Gives an empty suffix when no call name covers the line.
     */
    private fun sourceLabel(lookup: CallMarkerParser.Lookup, outputLine: Int): String =
        lookup.callNameAt(outputLine)?.let { " (in $it)" }.orEmpty()
}
