/*
 * Turns a list of E2E commands into indented script text, with optional onComplete and onError
 * blocks after the main list. generate resets the shared buffer and label queue, then walks the
 * commands recursively through writeCommand. writeCommand writes blocks for retry, forEach and
 * conditions, and uses CommandScriptWriter for every other command, adding each command's optional
 * and retryOnFail settings as call arguments. Because out and pendingLabels are instance state,
 * one writer must not run two generate calls at the same time.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import kotlin.reflect.KClass

/**
 * Renders E2E commands as script text. Line labels are written as comments
 * before the first command that follows their line.
 */
class E2eScriptWriter(
    private val lineLabels: Map<Int, String> = emptyMap(),
) {
    private val out = StringBuilder()
    /**
     * Labels not yet written, ordered by line; each is removed once printed, so it appears only
     * once.
     */
    private var pendingLabels = linkedMapOf<Int, String>()

    fun generate(
        commands: List<E2eCommand>,
        onComplete: List<E2eCommand> = emptyList(),
        onError: List<E2eCommand> = emptyList(),
    ): String {
        out.clear()
        // Sorting by line keeps labels in source order, and rebuilding the queue here lets the
        // same writer run generate again.
        pendingLabels = lineLabels.entries
            .sortedBy { it.key }
            .associateTo(linkedMapOf()) { it.key to it.value }

        for (command in commands) {
            writeCommand(command, indent = 0)
        }

        writeNamedBlock("onComplete", onComplete)
        writeNamedBlock("onError", onError)
        // Labels whose line is not below any command's source line were never printed, so they are
        // written at the end, unindented.
        pendingLabels.values.forEach { writeLine(0, "// $it") }

        return out.toString()
    }

    // ── Commands ─────────────────────────────────────────────

    private fun writeNamedBlock(name: String, commands: List<E2eCommand>) {
        if (commands.isEmpty()) return
        writeLine(0, "$name {")
        for (command in commands) writeCommand(command, indent = 1)
        writeLine(0, "}")
    }

    private fun writeCommand(command: E2eCommand, indent: Int) {
        // A command with no source line prints no labels, so pending labels wait for the next
        // command that has one.
        command.source.line?.let { writeLabels(it, indent) }
        val options = sourceOptions(command)

        when (command) {
            is RetryCommand -> {
                // 3 is the default retry count and is left out
                val times = command.times.takeIf { it != 3 }
                writeBlockWithHeader(
                    indent,
                    renderCall(
                        "retry",
                        listOf("times" to times?.toString()) + options,
                    ),
                    command.commands,
                )
            }

            is ForEachCommand -> {
                writeBlockWithHeader(
                    indent,
                    renderCall(
                        "forEach",
                        listOf(null to SelectorFormatter.formatMatcher(command.selector)) + options,
                    ),
                    command.commands,
                )
            }

            is RunIfCommand -> {
                when (val condition = ConditionFormatter.formatCondition(command)) {
                    null -> writeUnsupported(indent, command)
                    else -> writeBlockWithHeader(indent, "if ($condition)", command.commands)
                }
            }

            is IfCommand -> writeIfChain(command, indent, keyword = "if")

            else -> {
                // One command may render to several lines, and the options are merged into each of
                // them.
                val rendered = CommandScriptWriter.toScript(command)
                if (rendered == null) {
                    writeUnsupported(indent, command)
                } else {
                    for (line in rendered) {
                        writeLine(indent, withArgs(line, options, command))
                    }
                }
            }
        }

        if (options.isNotEmpty() && command::class in UNRENDERED_OPTION_TYPES) {
            writeLine(indent, "// TODO(ds): optional / retryOnFail of the ${command.commandType} above")
        }
    }

    private fun writeIfChain(command: IfCommand, indent: Int, keyword: String) {
        writeLine(indent, "$keyword (${ConditionFormatter.formatIfCondition(command)}) {")
        for (child in command.commands) writeCommand(child, indent + 1)
        // An else branch holding exactly one IfCommand is written as "} else if", and the
        // recursive call closes the braces.
        val nestedIf = command.elseCommands.singleOrNull() as? IfCommand
        when {
            nestedIf != null -> {
                writeIfChain(nestedIf, indent, "} else if")
                // The nested if never passes through writeCommand, so its options are checked
                // here.
                if (sourceOptions(nestedIf).isNotEmpty()) {
                    writeLine(indent, "// TODO(ds): optional / retryOnFail of the else if above")
                }
            }

            command.elseCommands.isNotEmpty() -> {
                writeLine(indent, "} else {")
                for (child in command.elseCommands) writeCommand(child, indent + 1)
                writeLine(indent, "}")
            }

            else -> writeLine(indent, "}")
        }
    }

    private fun writeBlockWithHeader(indent: Int, header: String, body: List<E2eCommand>) {
        writeLine(indent, "$header {")
        for (statement in body) writeCommand(statement, indent + 1)
        writeLine(indent, "}")
    }

    private fun writeUnsupported(indent: Int, command: E2eCommand) {
        // Unsupported commands show their raw text, and any other command without a rendering
        // shows its commandType.
        val raw = (command as? E2eUnsupportedCommand)?.raw
        val text = raw ?: command.commandType
        writeLine(indent, "// TODO(ds): $text")
    }

    // ── Helpers ──────────────────────────────────────────────

    private fun writeLabels(line: Int, indent: Int) {
        val labelLines = pendingLabels.keys.filter { it < line }
        for (labelLine in labelLines) {
            writeLine(indent, "// ${pendingLabels.remove(labelLine)}")
        }
    }

    private fun writeLine(indent: Int, text: String) {
        // Each indent level adds four spaces.
        out.append("    ".repeat(indent)).append(text).append('\n')
    }

    private companion object {
        val UNRENDERED_OPTION_TYPES: Set<KClass<out E2eCommand>> = setOf(
            IfCommand::class,
            RunIfCommand::class,
            E2eSetVariableCommand::class,
        )

        /** The `optional` and `retryOnFail` settings of the command's source, if set. */
        fun sourceOptions(command: E2eCommand): List<Pair<String, String>> = listOfNotNull(
            ("optional" to "true").takeIf { command.source.optional },
            command.source.retryOnFail?.let { "retryOnFail" to it.toString() },
        )

        /** Appends the options as named arguments to the first call in the line. */
        fun withArgs(line: String, options: List<Pair<String, String>>, command: E2eCommand): String {
            // For example, with optional = true, tap("OK") becomes tap("OK", optional = true), val
            // x = read() becomes val x = read(optional = true), and back becomes back(optional =
            // true).
            if (options.isEmpty() || command is E2eSetVariableCommand) return line
            val args = options.joinToString { "${it.first} = ${it.second}" }
            // A leading "val name = " is split off at the first "= " so that the arguments go into
            // the call on the right side.
            val assignment = if (line.startsWith("val ")) line.substringBefore("= ") + "= " else ""
            val call = line.removePrefix(assignment)
            val open = call.indexOf('(')
            if (open < 0) {
                return assignment + call + "(" + args + ")"
            }
            // Searching for the matching parenthesis, and not just the first ")", keeps arguments
            // like tap("a)") whole.
            val close = findClosingParen(call, open)
            val inner = call.substring(open + 1, close)
            val merged = if (inner.isBlank()) args else "$inner, $args"
            return assignment + call.substring(0, open + 1) + merged + call.substring(close)
        }

        /** Index of the parenthesis closing the one at [start], skipping string literals. */
        private fun findClosingParen(text: String, start: Int): Int {
            // Depth rises to 1 on the opening parenthesis at start, and the matching ")" brings it
            // back to 0.
            var depth = 0
            var inString = false
            var i = start
            while (i < text.length) {
                val ch = text[i]
                // A backslash inside a string skips the next character, so an escaped quote does
                // not end the string.
                if (inString && ch == '\\') {
                    i++
                } else if (ch == '"') {
                    inString = !inString
                } else if (!inString && ch == '(') {
                    depth++
                } else if (!inString && ch == ')' && --depth == 0) {
                    return i
                }
                i++
            }
            // If no matching parenthesis is found, the last index is used, so the line's final
            // character is kept after the merged arguments.
            return text.lastIndex
        }
    }
}
