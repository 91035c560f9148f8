package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsFunctionException
import ge.devtool.app.e2e.engine.ds.DsSyntaxException

/**
 * Diagnostics for DS source: whether a command's call resolves, lint of
 * expanded function calls, and a full analysis with tokens, comments and
 * per-function body checks using the interpreter's own parser ([StepParser]),
 * interpolation ([DsInterpolator]) and lint ([DsAnalyzer]).
 */
object DsDiagnostics {

    /**
     * Whether the innermost call of [command] names something [table] can
     * resolve: a known function for a bare name, or a known name as the
     * receiver of a dotted call.
     */
    fun isResolvable(
        command: Statement.Command,
        table: FunctionTable,
        scope: String?,
    ): Boolean {
        val call = command.call as? Expr.CallExpr ?: return false
        // Walk down the receiver chain to the innermost call.
        val innermost = generateSequence(call) { it.receiverCall() }.last()
        return when (val receiver = innermost.receiver) {
            // Bare name like `doSomething()`, resolved against known functions.
            null -> table.findWithFallback(scope, innermost.name) != null
            // Dotted call on a plain name: the name must be known to the table.
            is Expr.NameRef -> receiver.name in table.scopes
            else -> false
        }
    }

    /**
     * Expansion errors for [body], each extended to at least the end of the
     * line it starts on. Empty when [table] has no functions.
     */
    fun lintLines(body: String, table: FunctionTable, scope: String?): List<Diagnostic> {
        if (table.isEmpty) return emptyList()
        val lines = SourceLines(body)
        return FunctionExpander(table, null).collectErrors(body, scope).map { (range, message) ->
            val lineEnd = body.indexOf('\n', range.first).let { if (it == -1) body.length else it }
            // range.last is inclusive, so +1 gives an exclusive end. The squiggle runs at least to
            // the newline after range.first, or to the end of body if there is none. A longer
            // range keeps its own end.
            lines.makeDiagnostic(range.first, maxOf(lineEnd, range.last + 1), message)
        }
    }

    /**
     * Tokens, comments and diagnostics for [body]. Each parsed function's body
     * is checked with its parameters replaced by literal values; a parse
     * failure becomes a single diagnostic at the reported position.
     */
    fun analyze(
        body: String,
        table: FunctionTable,
        translations: Map<String, List<String>>,
    ): DsAnalysisResult {
        val tokenizerErrors = mutableListOf<DsSyntaxException>()
        val tokenizer = DsTokenizer(body, errors = tokenizerErrors)
        val tokens = tokenizer.tokenize()
            .filter { it.kind != TokenType.NEWLINE && it.kind != TokenType.EOF }
            .map { DsTokenInfo(it.kind, it.text, it.start, it.end, it.line, it.column) }
        val lines = SourceLines(body)

        val diagnostics = try {
            val parsed = StepParser.parseSource(body, "")
            // Parsed functions take the place of same-scoped, same-named ones from the table.
            val all = FunctionTable(parsed + table.all.filter { f ->
                !parsed.any { it.scope == f.scope && it.name == f.name }
            })
            parsed.flatMap { fn -> checkFunction(fn, all, translations, lines) }
        } catch (e: DsFunctionException) {
            // A missing line or column defaults to 1, which is the start of that line or of the
            // source.
            val offset = lines.toOffset(e.line ?: 1, e.column ?: 1)
            val message = (e.message ?: "")
                .let { ErrorPrefixRegex.getErrorLinePrefixPattern().replaceFirst(it, "") }
            listOf(lines.makeDiagnostic(offset, lines.findTokenEnd(offset), message))
        }

        return DsAnalysisResult(
            tokens = tokens,
            comments = tokenizer.comments,
            diagnostics = diagnostics.sortedWith(compareBy { it.start }),
            emptyList(),
        )
    }

    private fun checkFunction(
        f: DsFunction,
        table: FunctionTable,
        translations: Map<String, List<String>>,
        lines: SourceLines,
    ): List<Diagnostic> {
        // Each parameter is replaced by a literal of its type, so the body can be analyzed without
        // a real call.
        val literals = f.params.associate { it.name to literalToken(it) }
        val interpolated = try {
            DsInterpolator(literals, ::lineLabel).interpolate(f.body)
        } catch (e: DsFunctionException) {
            // An interpolation failure has no position inside the body, so the diagnostic marks
            // the first token of the function's line.
            val offset = lines.toOffset(f.line, 1)
            val end = lines.findTokenEnd(offset)
            return listOf(lines.makeDiagnostic(offset, end,
                (e.message ?: "").let { ErrorPrefixRegex.getErrorLinePrefixPattern().replaceFirst(it, "") }))
        }
        val linesOriginal = f.body.split("\n")
        val linesExpanded = interpolated.split("\n")
        val allDiagnostics = DsAnalyzer.analyzeWithSource(interpolated, translations, table, f.scope).diagnostics
        // Keep every error; other issues only on lines that substitution left unchanged.
        val diagnostics = allDiagnostics.filter { d ->
            d.severity == Severity.ERROR || linesOriginal.getOrNull(d.line - 1) == linesExpanded.getOrNull(d.line - 1)
        }
        return diagnostics.map { d ->
            val idx = d.line - 1
            val bodyLineStart = f.bodyOffset + lineOffset(linesOriginal, idx)
            // Unchanged lines map offsets directly; substituted lines flag the whole original line.
            if (linesOriginal.getOrNull(idx) == linesExpanded.getOrNull(idx)) {
                val offset = lineOffset(linesExpanded, idx)
                // This line is identical in both texts, so a column in the expanded text is the
                // same column in the original. Subtract the expanded line's start and add the
                // original line's start.
                lines.makeDiagnostic(bodyLineStart + d.start - offset, bodyLineStart + d.end - offset, d.message, d.severity, d.code)
            } else {
                // Columns on a substituted line don't match the original, so the whole original
                // line is flagged.
                lines.makeDiagnostic(bodyLineStart, bodyLineStart + linesOriginal[idx].length, d.message, d.severity, d.code)
            }
        }
    }

    /**
     * Each earlier line counts its length plus one for its newline. For ["ab", "cde"] and index 2,
     * that is 3 + 4 = 7.
     */
    private fun lineOffset(lines: List<String>, lineIndex: Int): Int =
        lines.take(lineIndex).sumOf { it.length + 1 }

    /** A value for a dummy call argument matching the parameter's declared type. */
    fun literalToken(param: FunctionParam): DsArg = when (param.type) {
        // A string parameter becomes its own name in quotes, so a parameter named user becomes
        // "user".
        ValueKind.STRING -> DsArg(TokenType.STRING, param.name, "\"${param.name}\"")
        ValueKind.NUMBER -> DsArg(TokenType.NUMBER, "1", "1")
        ValueKind.BOOLEAN -> DsArg(TokenType.IDENT, "true", "true")
        ValueKind.DURATION -> DsArg(TokenType.DURATION, "1000", "1s")
    }

    /** The call this call is made on, if its receiver is itself a call. */
    private fun Expr.CallExpr.receiverCall(): Expr.CallExpr? = receiver as? Expr.CallExpr

    /** Label for a body line in interpolation errors. */
    private fun lineLabel(i: Int): String = "line $i"

    private class SourceLines(private val source: String) {
        /**
         * Holds the offset of each line's first character. For "ab\ncd" this is [0, 3].
         */
        private val lineStarts: List<Int> = listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }

        fun toOffset(line: Int, column: Int): Int {
            val start = lineStarts.getOrNull(line - 1) ?: source.length
            // A line past the last one falls back to source.length, and the result is clamped to
            // the source.
            return (start + column - 1).coerceIn(0, source.length)
        }

        /** End offset for squiggles when a diagnostic carries no explicit length. */
        fun findTokenEnd(offset: Int): Int {
            var end = offset
            // A token ends at whitespace, a parenthesis or a comma. The result covers at least one
            // character unless offset is already at the end.
            while (end < source.length && !source[end].isWhitespace() && source[end] !in "(),") end++
            return end.coerceAtLeast(minOf(offset + 1, source.length))
        }

        fun makeDiagnostic(
            start: Int,
            end: Int,
            message: String,
            severity: Severity = Severity.ERROR,
            code: String? = null,
        ): Diagnostic {
            // Finds the last line that starts at or before start. A negative start falls back to
            // the first line.
            val lineIdx = lineStarts.indexOfLast { it <= start }.coerceAtLeast(0)
            return Diagnostic(
                line = lineIdx + 1,
                column = start - lineStarts[lineIdx] + 1,
                start = start,
                end = end,
                message = message,
                severity = severity,
                code = code,
            )
        }
    }
}
