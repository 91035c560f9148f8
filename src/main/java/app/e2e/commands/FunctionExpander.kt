package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Expands function calls in place. Each call statement is replaced by the
 * function's body, with the arguments (or the declared defaults)
 * interpolated. The body sits between a `call` marker comment, which carries
 * the first and last line of the call and the qualified name, and an `end`
 * marker comment.
 *
 * A name with no `(` behind it, or one the table does not know, is ordinary
 * text. Calls are found on the tokens of [DsTokenizer] (calls inside strings
 * are not calls), at the start of a line or right after `{`.
 *
 * Nested calls expand in their own line frames, so an error names the line
 * it was written on: `line N`, `line N of 'name'` inside a named unit, or
 * `<file> line N` inside a function.
 */
internal class FunctionExpander(private val table: FunctionTable, private val unitName: String?) {

    fun expand(script: String): String {
        // Skips work only when no functions are known and the text holds neither keyword anywhere,
        // even inside longer words or strings; any such text gets the full scan.
        if (table.isEmpty && !script.contains("fun") && !script.contains("scope")) return script

        // a run unit may not declare functions
        if (StepParser.looksLikeFunction(script)) {
            // Names the unit when it has a name; otherwise the message opens with "This unit".
            val place = unitName?.let { "'$it'" } ?: "This unit"
            throw DsFunctionException("$place declares functions: they run where another unit calls them")
        }

        // No scope here, so unqualified names resolve only to functions without a scope.
        return expandCalls(script, scope = null, callStack = emptyList(), unit = LineLabeler(::describeUnit))
    }

    /**
     * Collects the function-call errors of [text], each with the range of the
     * first token of its statement and without its line prefix. Every call is
     * expanded, so errors in nested calls are found too.
     */
    fun collectErrors(text: String, scope: String?): List<Pair<IntRange, String>> {
        val tokens = DsTokenizer(text, errors = mutableListOf()).tokenize()
        val unit = LineLabeler { line -> "line $line" }
        val errors = mutableListOf<Pair<IntRange, String>>()

        var i = 0
        while (i < tokens.size) {
            if (!isStatementStart(tokens, i)) {
                i++
                continue
            }

            // On an error the scan moves on by a single token, so it resumes inside the broken
            // statement rather than skipping past it.
            i = try {
                // Keyword misuse is not reported here; only call errors are collected.
                val call = matchCall(text, tokens, i, scope, checkKeywords = false, unit)
                if (call != null) {
                    // The expansion is thrown away; rendering runs only so errors from nested
                    // calls surface.
                    renderCall(call, expansionStack = emptyList(), unit)
                    call.next
                } else {
                    i + 1
                }
            } catch (err: DsFunctionException) {
                val token = tokens[i]
                // The range covers the statement's first token, so a nested error is reported at
                // the outer call that led to it.
                errors += token.start..<token.end to LinePrefixRegex.getLinePrefixPattern().replaceFirst(err.message ?: "", "")
                i + 1
            }
        }

        return errors
    }

    /** Expands the calls of [script] as seen from [scope], with plain `line N` locations. */
    fun expandInScope(script: String, scope: String?): String =
        expandCalls(script, scope, callStack = emptyList(), unit = LineLabeler { line -> "line $line" })

    /**
     * Replaces every call statement of [text] with its expansion; [callStack]
     * holds the functions being expanded around it.
     */
    private fun expandCalls(
        text: String,
        scope: String?,
        callStack: List<DsFunction>,
        unit: LineLabeler,
    ): String {
        val tokens = DsTokenizer(text).tokenize()
        val out = StringBuilder()
        var last = 0

        var i = 0
        while (i < tokens.size) {
            val call = if (isStatementStart(tokens, i)) {
                // Only top-level text is checked for `fun` and `scope`; function bodies, expanded
                // with a non-empty stack, are not.
                matchCall(text, tokens, i, scope, checkKeywords = callStack.isEmpty(), unit)
            } else null

            if (call == null) {
                i++
                continue
            }

            // Copies the text between the previous call and this one, then puts the expansion
            // where the call was.
            out.append(text, last, call.start)
            out.append(renderCall(call, callStack, unit))
            last = call.end
            i = call.next
        }

        // When nothing was replaced, the original string is returned as it is.
        return if (last == 0) text else out.append(text, last, text.length).toString()
    }

    /** A statement starts with an IDENT at the start of a line or right after `{`. */
    private fun isStatementStart(tokens: List<DsToken>, i: Int) =
        tokens[i].kind == TokenType.IDENT && (i == 0 ||
            tokens[i - 1].kind == TokenType.NEWLINE || tokens[i - 1].kind == TokenType.LBRACE)

    /**
     * Matches `callee(args)` / `namespace.function(args)` at [start]. Returns
     * null when the tokens are not a call of a known function, and throws
     * when they are a broken one: a namespace dot without the `(`, an unknown
     * namespaced function, an unclosed `(`, a `{` block or other tokens after
     * the `)`, or an argument error.
     */
    private fun matchCall(
        text: String,
        tokens: List<DsToken>,
        start: Int,
        scope: String?,
        checkKeywords: Boolean,
        unit: LineLabeler,
    ): CallSite? {
        val name = tokens[start]

        if (checkKeywords) {
            checkKeywordUse(name, tokens[start + 1], unit)
        }

        val (fn, open) = resolveCallee(tokens, start, scope, unit) ?: return null
        val close = findClosingParen(tokens, open, unit)
        val after = tokens[close + 1]

        if (after.kind == TokenType.LBRACE) {
            fail(unit, after, "${fn.qualifiedName}(…) takes no { } block")
        }
        // A closing `}` may follow, so `{ f(a = 1) }` is a valid one-line block.
        if (after.kind != TokenType.NEWLINE && after.kind != TokenType.EOF && after.kind != TokenType.RBRACE) {
            fail(unit, after, "${fn.qualifiedName}(…) is a statement of its own; it takes no modifiers")
        }

        // Newlines inside the parentheses are dropped, so arguments may span lines.
        val args = bindArguments(tokens.subList(open + 1, close).filter { it.kind != TokenType.NEWLINE }, fn, unit, name)
            .mapValues { DsArg.from(it.value, text) }

        // Scanning resumes at the token right after `)`.
        return CallSite(fn, args, name.line, tokens[close].line, name.start, tokens[close].end, next = close + 1)
    }

    /** Rejects `fun` and `scope` declarations among steps. */
    private fun checkKeywordUse(name: DsToken, next: DsToken, unit: LineLabeler) {
        if (name.text == "fun" && next.kind == TokenType.IDENT) {
            fail(unit, name, "fun declarations go in a unit of their own, with no steps")
        }
        if (name.text == "scope" && next.kind == TokenType.LPAREN) {
            fail(unit, name, "scope(…) goes first in a unit of fun declarations")
        }
    }

    /**
     * A call site is `name(` or `namespace.name(` with a known namespace.
     * Returns the function and the index of its `(`, or null for names the
     * table does not know, which stay text.
     */
    private fun resolveCallee(
        tokens: List<DsToken>,
        start: Int,
        scope: String?,
        unit: LineLabeler,
    ): Pair<DsFunction, Int>? {
        val first = tokens[start]
        val second = tokens[start + 1]

        return when {
            // A known namespace followed by a dot is always taken as a call, so mistakes here
            // throw instead of leaving the text alone.
            first.text in table.scopes && second.kind == TokenType.DOT -> {
                val name = tokens[start + 2]
                if (name.kind != TokenType.IDENT || tokens[start + 3].kind != TokenType.LPAREN) {
                    fail(unit, first, "call ${first.text}.<function>(…) with parentheses")
                }
                val fn = table.find(first.text, name.text)
                    ?: fail(unit, name, "unknown function ${first.text}.${name.text}")
                fn to start + 3
            }
            // A name with no `(` after it stays text.
            second.kind != TokenType.LPAREN -> null
            else -> (table.findWithFallback(scope, first.text) ?: return null) to start + 1
        }
    }

    private fun findClosingParen(tokens: List<DsToken>, open: Int, unit: LineLabeler): Int {
        var depth = 0

        // Depth counts `(` and `[` together and starts at the `(` itself, so the first token that
        // brings it back to 0 closes the call.
        for (i in open..<tokens.size) {
            when (tokens[i].kind) {
                TokenType.LPAREN, TokenType.LBRACKET -> depth++
                TokenType.RPAREN, TokenType.RBRACKET -> if (--depth == 0) return i
                // Reaching EOF means the `(` was never closed.
                TokenType.EOF -> break
                else -> {}
            }
        }

        fail(unit, tokens[open], "'(' is not closed")
    }

    /**
     * Binds named arguments `name = value`; each value is a single token.
     * Unknown names, duplicates, missing required parameters and values that
     * do not fit the parameter type fail here.
     */
    private fun bindArguments(
        args: List<DsToken>,
        fn: DsFunction,
        unit: LineLabeler,
        site: DsToken,
    ): Map<String, DsToken> {
        val bound = mutableMapOf<String, DsToken>()

        for (arg in splitArguments(args)) {
            // For `a = 1`, name is `a` and value is `[1]`.
            val name = arg.first()
            val value = arg.drop(2)

            if (arg.size < 3 || name.kind != TokenType.IDENT || arg[1].kind != TokenType.ASSIGN) {
                fail(unit, name, "arguments of ${fn.qualifiedName} are named: name = value")
            }

            // `arg[3]` is the token after the first value token, where the extra value starts.
            val single = DsArgChecks.single(value)
                ?: fail(unit, arg[3], "argument ${name.text}: one value only (a literal, an @param or a variable)")

            val param = fn.params.find { it.name == name.text }
                ?: fail(unit, name, "${fn.qualifiedName} has no parameter ${name.text}; it takes ${describeParams(fn)}")

            // `put` returns the earlier token when the name is already bound.
            if (bound.put(name.text, single) != null) {
                fail(unit, name, "argument ${name.text} is given twice")
            }

            DsArgChecks.checkArg(single, param.type)?.let { fail(unit, single, "argument ${name.text}: $it") }
        }

        // Only the first missing required parameter, in declaration order, is reported; the error
        // points at the call's first token.
        fn.params.find { it.default == null && it.name !in bound }
            ?.let { fail(unit, site, "${fn.qualifiedName} needs ${it.name} (${it.type.label})") }

        return bound
    }

    private fun splitArguments(tokens: List<DsToken>): List<List<DsToken>> {
        val groups = mutableListOf(mutableListOf<DsToken>())
        var depth = 0

        for (token in tokens) {
            when (token.kind) {
                TokenType.LPAREN, TokenType.LBRACKET -> depth++
                TokenType.RPAREN, TokenType.RBRACKET -> depth--
                else -> {}
            }
            // A comma at depth 0 starts a new group and is not kept; commas inside brackets stay
            // in the value.
            if (token.kind == TokenType.COMMA && depth == 0) groups.add(mutableListOf()) else groups.last() += token
        }

        // Empty groups are dropped, so `f()` binds nothing and a trailing comma is accepted.
        return groups.filter { it.isNotEmpty() }
    }

    /**
     * Renders one call: args interpolated into the body, expanded against
     * its own frame; markers frame the region. A function that is already
     * being expanded fails as calling itself.
     */
    private fun renderCall(site: CallSite, expansionStack: List<DsFunction>, unit: LineLabeler): String {
        val fn = site.function

        if (fn in expansionStack) {
            // The chain starts at the first frame of the repeated function; with a stack of [a, b]
            // and a call to a, it reads "a → b → a".
            val chain = expansionStack.subList(expansionStack.indexOf(fn), expansionStack.size) + fn
            throw DsFunctionException(
                "${unit.formatter(site.line)}: ${fn.qualifiedName} calls itself (${chain.joinToString(" → ") { it.qualifiedName }})",
            )
        }

        // Every parameter gets a value: the call's argument, otherwise its default parsed into a
        // token.
        val values = fn.params.associate { param ->
            param.name to (site.args[param.name] ?: parseArgValue(param.default ?: ""))
        }

        // Body lines are counted from 1; with bodyLine 10, body line 3 is reported as line 12 of
        // the file.
        val inCallee = LineLabeler { line -> "${fn.file} line ${line + fn.bodyLine - 1}" }
        // Arguments are interpolated before nested calls expand, so nested calls see the
        // substituted values; those calls resolve in the callee's scope first.
        val body = DsInterpolator(values, inCallee.formatter).interpolate(fn.body)
        val expanded = expandCalls(body, fn.scope, expansionStack + fn, inCallee)

        // the markers frame the expansion with the call's first and last line
        return "//\u2063call ${site.line} ${site.endLine} ${fn.qualifiedName}\n$expanded\n//\u2063end\n"
    }

    private fun parseArgValue(source: String): DsArg {
        val tokens = DsTokenizer(source).tokenize().filter { it.kind != TokenType.NEWLINE && it.kind != TokenType.EOF }
        // A default that does not parse as a single value falls back to its first token.
        val token = DsArgChecks.single(tokens) ?: tokens.first()
        return DsArg(token.kind, token.text, source)
    }

    private fun describeParams(fn: DsFunction) =
        fn.params.joinToString { it.name }.ifEmpty { "no arguments" }

    /**
     * Returning Nothing lets `?: fail(...)` yield a non-null value.
     */
    private fun fail(unit: LineLabeler, token: DsToken, message: String): Nothing =
        throw DsFunctionException("${unit.formatter(token.line)}: $message")

    private fun describeUnit(line: Int) = "line $line" + (unitName?.let { " of '$it'" } ?: "")

    /**
     * A matched call: its function and arguments, its first and last line, the source range
     * [start, end) it replaces, and the index of the token after its `)`.
     */
    private class CallSite(
        val function: DsFunction,
        val args: Map<String, DsArg>,
        val line: Int,
        val endLine: Int,
        val start: Int,
        val end: Int,
        val next: Int,
    )
}
