package app.e2e.commands

/**
 * Reads the call markers among a flow's comments and maps each line of the flow to a section
 * number and a label.
 *
 * Only the outermost pair of markers counts; pairs nested inside it only track the depth.
 * `null` comes out when the source holds no marker or no comment parses as one.
 */
object CallMarkerParser {

    /**
     * An invisible character sits between the slashes and the word, so a hand-typed //call comment
     * never counts as a marker.
     */
    private const val CALL_MARKER = "//\u2063call"
    private const val CALL_END_MARKER = "//\u2063end"

    /**
     * @property sourceLineOf line (1-based) → its section number; a line outside the source maps to itself.
     * @property callNameAt line → the label of the section open on that line, else `null`.
     */
    class Lookup(val sourceLineOf: (runLine: Int) -> Int, val callNameAt: (runLine: Int) -> String?)

    // One pass over the lines: a line takes the open section's number or a fresh one, then its
    // markers open or close the outermost section.
    fun buildLookup(source: String, comments: List<IntRange>): Lookup? {
        /**
         * This is a cheap check before any parsing. The trailing space is required, so a source
         * holding only closers gives null.
         */
        if ("$CALL_MARKER " !in source) return null
        val newlines = source.indices.filter { source[it] == '\n' }

        val byLine = comments
            .mapNotNull { parseCall(source, it, newlines) }
            .groupBy { it.line }
        if (byLine.isEmpty()) return null

        /**
         * Index 0 stays unused. Lines run from 1 to newlines.size + 1, since the last line has no
         * newline after it.
         */
        val lines = IntArray(newlines.size + 2)
        val texts = arrayOfNulls<String>(newlines.size + 2)
        var nextId = 1
        var openDepth = 0
        var (startId, startedAt, pending) = Triple(0, 0, null as String?)
        for (line in 1..newlines.size + 1) {
            val sectionId = if (openDepth > 0) startId else nextId++
            lines[line] = sectionId
            for (marker in byLine[line].orEmpty()) {
                val markerId = marker.callId
                // A closer with nothing open matches neither branch and is ignored.
                when {
                    // The outermost opening marker names the section, its label and where
                    // numbering resumes once it closes.
                    markerId != null -> {
                        openDepth++
                        if (openDepth == 1) {
                            startId = markerId
                            startedAt = marker.endLine
                            pending = marker.label
                        }
                        if (openDepth == 1) lines[line] = markerId
                    }

                    // Closing the outermost section keeps its line in it and resumes numbering.
                    openDepth > 0 -> {
                        openDepth--
                        if (openDepth == 0) {
                            lines[line] = startId
                            // Numbering resumes at the opener's second number, or at 1 when it
                            // gave none.
                            nextId = startedAt
                        }
                    }
                }
            }
            // Lines inside an open section carry its label.
            texts[line] = if (openDepth > 0) pending else null
        }
        return Lookup(
            sourceLineOf = { runLine -> if (runLine in lines.indices) lines[runLine] else runLine },
            callNameAt = { runLine -> texts.getOrNull(runLine) },
        )
    }

    private class CallMarker(
        val line: Int,
        /** null for a closer. */
        val callId: Int?,
        /** Where numbering resumes once the section closes; for a closer, unused. */
        val endLine: Int = callId ?: 0,
        val label: String? = null,
    )

    private fun parseCall(source: String, range: IntRange, newlines: List<Int>): CallMarker? {
        val text = source.substring(range.first, range.last + 1).trimEnd()
        val line = 1 + newlines.count { it < range.first }
        return when {
            text.startsWith("$CALL_MARKER ") -> {
                // Words that are not whole numbers are skipped. The first number is the id and the
                // second is the resume number.
                val numbers = text.removePrefix("$CALL_MARKER ").split(' ').mapNotNull { it.toIntOrNull() }
                // The last word is the label unless it is a number.
                val label = text.substringAfterLast(' ').takeIf { it.toIntOrNull() == null }
                val id = numbers.firstOrNull() ?: return null
                CallMarker(line = line, callId = id, endLine = numbers.getOrElse(1) { 1 }, label = label)
            }
            // Once trailing blanks are trimmed, nothing may follow the end marker.
            text == CALL_END_MARKER -> CallMarker(line = line, callId = null)
            else -> null
        }
    }
}
