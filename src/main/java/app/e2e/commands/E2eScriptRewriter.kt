package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Reads and rewrites the single-command statements of a script.
 *
 * The script is parsed into statements; each command statement that has a source span
 * and compiles to exactly one command is kept together with that span. Statements that
 * fail to compile, or compile with argument errors, are left alone.
 */
object E2eScriptRewriter {
    /** One statement that holds exactly one command: what it is, and where it sits. */
    private class CommandSpan(val command: E2eCommand, val range: IntRange)

    /** The single-command statements of the script, in order, with their source ranges. */
    private fun findCommandSpans(script: String): List<CommandSpan> {
        val statements = parseScript(script).filterIsInstance<Statement.Command>()
        val spans = mutableListOf<CommandSpan>()
        for (statement in statements) {
            // A statement without a span cannot be cut or replaced, so it is skipped.
            val range = statement.span ?: continue
            // A fresh compiler per statement, so the argument error check below sees only this
            // statement's errors.
            val compiler = FlowCompiler(lenient = true)
            val commands = try {
                compiler.compile(listOf(statement)).commands
            } catch (e: IllegalArgumentException) {
                continue // not compilable on its own: left alone
            }
            if (compiler.paramFiller.substituted) continue
            // Statements compiling to zero or several commands are skipped, so each span maps to
            // exactly one command.
            val command = commands.singleOrNull() ?: continue
            spans += CommandSpan(command, range)
        }
        return spans
    }

    /** The single-command statements of the script as commands, in file order. */
    fun toCommands(script: String): List<E2eCommand> {
        return findCommandSpans(script).map { it.command }
    }

    /**
     * App ids declared by the template's [LaunchAppCommand] commands, keyed by
     * `appId`, `androidAppId` and `iOSAppId`. A launch with no ids declares nothing;
     * when [keys] is not empty, only launches declaring at least one of them count.
     * Of the remaining declarations, the first is returned, or the last when
     * [preferLast] is set; an empty map when there is none.
     */
    fun requiredAppIds(
        templateScript: String,
        preferLast: Boolean = false,
        keys: Collection<String> = emptyList(),
    ): Map<String, String> =
        toCommands(templateScript)
            .filterIsInstance<LaunchAppCommand>()
            .map { launch ->
                listOfNotNull(
                    launch.appId?.let { "appId" to it },
                    launch.androidAppId?.let { "androidAppId" to it },
                    launch.iosAppId?.let { "iOSAppId" to it },
                ).toMap()
            }
            .filter { declared -> declared.isNotEmpty() && (keys.isEmpty() || keys.any(declared::containsKey)) }
            .let { (if (preferLast) it.lastOrNull() else it.firstOrNull()) ?: emptyMap() }

    /** [value] with every `$` in its escaped form, which the script writer emits as `\$`. */
    fun escapeString(value: String): String = value.replace('$', '\uFDD0')

    /** The text form of a locator. */
    fun serialize(descriptor: E2eElementSelector): String = descriptor.mapLocatorText()

    /** The setup statements of [script]. */
    fun tokenize(script: String, flowFile: Int): List<DsSetupStatement> {
        return DsSetupParser.parseSetup(script, flowFile)
    }

    /**
     * Only the first statement of [source] when it holds more than one; otherwise,
     * or when that statement has no span, [source] unchanged.
     */
    fun firstStatement(source: String): String {
        val statements = parseScript(source)
        // Covers empty and unparsable sources, which both give no statements.
        if (statements.size <= 1) return source
        val span = statements.first().span ?: return source
        // Spans are inclusive ranges, hence the +1 for substring's exclusive end.
        return source.substring(span.first, span.last + 1)
    }

    /** A standalone flow script holding one `launch` command for [appId]. */
    fun buildLaunchScript(appId: String): String {
        return E2eScriptWriter().generate(listOf(LaunchAppCommand("launch", appId = appId))).trimEnd()
    }

    /**
     * Rewrite every command statement in [script]. [transform] returns a replacement
     * command, the same command instance to keep it, or null to remove it.
     * Descending so each replacement leaves the text before it at its offsets.
     */
    fun rewriteCommands(script: String, transform: (E2eCommand) -> E2eCommand?): String {
        var result = script
        // Spans are found once on the original text and stay valid only because later edits never
        // shift earlier offsets.
        for (span in findCommandSpans(script).asReversed()) {
            val command = transform(span.command)
            // An equal but different instance is still written out again.
            if (command === span.command) continue
            result = if (command == null) {
                removeSpan(result, span.range)
            } else {
                // Trimmed so the statement's own line break, which lies outside the span, is not
                // doubled.
                val replacement = E2eScriptWriter().generate(listOf(command)).trimEnd()
                result.replaceRange(span.range, replacement)
            }
        }
        return result
    }

    /**
     * Cut [range] together with one adjacent `;` separator and its spaces. When the
     * line is left blank, the whole line and its newline go as well.
     */
    private fun removeSpan(text: String, range: IntRange): String {
        var start = range.first
        // Exclusive end: for "a; b", removing `a` (0..0) gives end 1, then the `;` and space make
        // it 3, leaving "b".
        var end = range.last + 1
        // a following `;` separator goes with its command, else a preceding one
        while (end < text.length && text[end] == ' ') end++
        if (end < text.length && text[end] == ';') {
            end++
            while (end < text.length && text[end] == ' ') end++
        } else {
            // No following `;`, so for "a; b", removing `b` moves start back to the `;` at 1,
            // leaving "a".
            var before = start
            while (before > 0 && text[before - 1] == ' ') before--
            if (before > 0 && text[before - 1] == ';') start = before - 1
        }
        val withoutCommand = text.removeRange(start, end)
        // a now-blank line goes entirely
        val lineStart = withoutCommand.lastIndexOf('\n', start - 1) + 1
        val lineEnd = withoutCommand.indexOf('\n', start).let { if (it < 0) withoutCommand.length else it }
        val remainingLine = withoutCommand.substring(lineStart, lineEnd)
        return if (remainingLine.isNotBlank()) {
            withoutCommand
        } else {
            // On a last line without a newline, minOf keeps the range in bounds.
            withoutCommand.removeRange(lineStart, minOf(lineEnd + 1, withoutCommand.length))
        }
    }

    /**
     * A script that fails to parse yields no statements, so rewriteCommands returns it unchanged
     * and toCommands returns an empty list.
     */
    private fun parseScript(script: String): List<Statement> {
        return try {
            DslParser(script).parse()
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }
}
