package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowLint
import ge.devtool.app.e2e.engine.FlowLintWarning
import ge.devtool.app.e2e.engine.ds.DsSyntaxException

/**
 * Analyzes .ds source into a [DsAnalysisResult]: its tokens, comment ranges and diagnostics, and the
 * compiled commands when nothing was reported before lint.
 */
object DsAnalyzer {

    fun analyze(
        source: String,
        pools: Map<String, List<String>> = emptyMap(),
        fns: FunctionTable = FunctionTable.EMPTY,
    ): DsAnalysisResult =
        if (StepParser.looksLikeFunction(source)) DsDiagnostics.analyze(source, fns, pools)
        else analyzeWithSource(source, pools, fns, null)

    /** Analyzes [source] as plain DSL; [fns] and [filePath] go to command resolution and the line lint. */
    fun analyzeWithSource(
        source: String, pools: Map<String, List<String>>, fns: FunctionTable, filePath: String?,
    ): DsAnalysisResult {
        val resolves = { c: Statement.Command -> isResolvable(fns, filePath, c) }
        val parseErrors = mutableListOf<DsSyntaxException>()
        val parser = DslParser(source, errors = parseErrors)
        val statements = parser.parse()
        val index = SourceIndex(source)
        // Parser errors that share a start offset are kept once.
        val syntax = parseErrors.map { index.diagnosticAt(it.line, it.column, it.detail) }.distinctBy { it.start }
        val diagnostics = syntax.toMutableList()

        // Compile, one at a time, each statement that no syntax error already covers.
        val uncovered = statements.filter { s -> syntax.none { d -> d.matches(s) } }
        // Each statement gets its own compiler, so one failing statement does not stop the others
        // being checked.
        for (statement in uncovered) {
            try {
                FlowCompiler(true, skipPredicate = resolves).compile(listOf(statement))
            } catch (e: IllegalArgumentException) {
                diagnostics += index.diagnosticFor(statement, e.message ?: "", parser.tokens)
            }
        }
        diagnostics += DsDiagnostics.lintLines(source, fns, filePath)
        // Lint sees commands only when nothing was reported so far.
        val commands = if (diagnostics.isEmpty()) compileAll(statements, resolves) else emptyList()
        for (warning in FlowLint.lint(commands, pools)) diagnostics += toDiagnostic(warning, index, parser)

        // Sorting is stable, so diagnostics with the same start keep the order they were added.
        return DsAnalysisResult(
            tokens = parser.tokens.filter { it.kind != TokenType.NEWLINE && it.kind != TokenType.EOF }
                .map { DsTokenInfo(it.kind, it.text, it.start, it.end, it.line, it.column) },
            comments = parser.commentRanges,
            diagnostics = diagnostics.sortedWith(compareBy { it.start }),
            commands = commands,
        )
    }

    /** A lint warning placed on the string literal it names, else on its line. Codes in
     *  [TranslationFlags.literalTranslation] become `HINT`s, all other lint a `WARNING`. */
    private fun toDiagnostic(warning: FlowLintWarning, index: SourceIndex, parser: DslParser): Diagnostic {
        // A warning without a line is placed on line 1.
        val line = warning.line ?: 1
        val severity = if (warning.code in TranslationFlags.INSTANCE.literalTranslation) Severity.HINT else Severity.WARNING
        val token = warning.subject?.let { value ->
            parser.tokens.firstOrNull {
                // Takes the first string token on or after the warning's line whose unescaped,
                // trimmed text equals the subject. Earlier lines are never searched.
                it.kind == TokenType.STRING && it.line >= line &&
                    VariableSubstitutor.unescapeDollars(it.text).trim() == value
            }
        }
        return if (token != null) {
            Diagnostic(line, token.column, token.start, token.end, warning.message, severity, warning.code)
        } else {
            index.diagnostic(line, warning.message, severity, warning.code)
        }
    }

    /** Whether diagnostic [this] lands inside statement [s] (offset span, else line fallback). */
    private fun Diagnostic.matches(s: Statement): Boolean {
        // Statements without an offset span are matched by line only.
        val span = s.span
        return if (span != null) start in span else line == s.line
    }

    /**
     * A failed whole-file compile yields no commands, and lint then sees none.
     */
    private fun compileAll(statements: List<Statement>, resolves: (Statement.Command) -> Boolean): List<E2eCommand> = try {
        FlowCompiler(true, skipPredicate = resolves).compile(statements).commands
    } catch (e: IllegalArgumentException) {
        emptyList()
    }

    /** Converts line/column positions in [text] to offsets and builds [Diagnostic]s from them. */
    private class SourceIndex(private val text: String) {
        /**
         * For "ab\ncd" this gives [0, 3].
         */
        private val lineStarts: List<Int> =
            (listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 })

        /**
         * Line and column are 1-based. An unknown line maps to the text's end, and the result is
         * clamped to 0..text.length. In "ab\ncd", line 2 column 2 gives offset 4.
         */
        fun offsetOf(line: Int, column: Int): Int =
            ((lineStarts.getOrNull(line - 1) ?: text.length) + column - 1).coerceIn(0, text.length)

        /**
         * This is the exclusive end before the line's '\n', or text.length on the last line. It
         * never falls below the line start, so spans are never negative.
         */
        private fun lineEnd(line: Int): Int =
            (lineStarts.getOrNull(line)?.let { it - 1 } ?: text.length).coerceAtLeast(offsetOf(line, 1))

        /** The word at [line]:[column], one character wide when nothing follows. */
        fun diagnosticAt(line: Int, column: Int, detail: String): Diagnostic {
            val start = offsetOf(line, column)
            var end = start
            // A word ends at whitespace, a parenthesis or a comma. The span is at least one
            // character unless it sits at the text's end.
            while (end < text.length && !text[end].isWhitespace() && text[end] !in "(),") end++
            return Diagnostic(line, column, start, maxOf(end, minOf(start + 1, text.length)), detail)
        }

        fun diagnostic(
            line: Int,
            message: String,
            severity: Severity = Severity.ERROR,
            code: String? = null,
        ): Diagnostic {
            val start = offsetOf(line, 1)
            // A line that is all whitespace falls back to its start.
            val indent = (start until lineEnd(line)).firstOrNull { !text[it].isWhitespace() } ?: start
            return Diagnostic(line, indent - start + 1, indent, lineEnd(line), message, severity, code)
        }

        /**
         * Places a compiler message: at its embedded `line N`, else the statement's line. On the
         * statement's own line it underlines the quoted string token, else the statement's span;
         * otherwise the whole line.
         */
        fun diagnosticFor(s: Statement, rawMessage: String, tokens: List<DsToken>): Diagnostic {
            // A message such as "Line 4:7: unknown 'x'" gives line 4 and the message "unknown
            // 'x'". A number too large for Int falls back to the statement's line.
            val prefixed = LINE_PREFIX.find(rawMessage)
            val message = prefixed?.let { rawMessage.substring(it.range.last + 1).trim() } ?: rawMessage
            val line = prefixed?.groupValues?.get(1)?.toIntOrNull() ?: s.line
            val span = s.span
            // The statement's span is only used when the message lands on the line where the
            // statement starts.
            if (line == s.line && span != null) {
                findStringToken(message, span, tokens)?.let { tok ->
                    return Diagnostic(tok.line, tok.column, tok.start, tok.end, message)
                }
                // No string to point at: underline where the statement finishes on this line.
                val end = if (s.endLine > line) lineEnd(line) else span.last + 1
                // The column is counted from the line's start offset. A statement that runs onto
                // later lines is underlined only to the end of this line.
                return Diagnostic(line, span.first - offsetOf(line, 1) + 1, span.first, end, message)
            }
            return diagnostic(line, message)
        }

        /** The string token in [span] whose text [message] quotes. */
        private fun findStringToken(message: String, span: IntRange, tokens: List<DsToken>): DsToken? {
            // Only the first quoted value in the message is tried. Group 2 is the text between the
            // quotes.
            val quoted = QUOTED.find(message) ?: return null
            val value = quoted.groupValues[2]
            // Compares the raw token text, without the unescaping used for lint warnings.
            return tokens.firstOrNull { it.kind == TokenType.STRING && it.start in span && it.text == value }
        }

        private companion object {
            /** The `line N` prefix, optionally with a column, with or without a colon. */
            val LINE_PREFIX = Regex("^[Ll]ine (\\d+)(?::\\d+)?:?")

            /** A value in matching single or double quotes that does not touch a letter or digit. */
            val QUOTED = Regex("(?<![\\p{L}\\p{N}])(['\"])([^'\"]+)\\1(?![\\p{L}\\p{N}])")
        }
    }

    /** Whether the engine's resolver knows a command. */
    private fun isResolvable(fns: FunctionTable, filePath: String?, c: Statement.Command): Boolean =
        DsDiagnostics.isResolvable(c, fns, filePath)
}
