package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsSyntaxException

/**
 * Resolution and search of references to functions in the project.
 *
 * No dependencies on the View/UI: operates on maps path -> content and on the
 * [FunctionTable]. All the token positions are offsets in the characters of the text.
 *
 * Convention of the patterns (loose approximation of the grammar DS):
 * - concrete declaration: in the file with the matching `scope`, the tokens
 *   `fun name(`;
 * - reference: an IDENT at statement start (at the beginning of a line, possibly after `{`)
 *   followed by `(`. The qualified target `Scope.name` is the token chain
 *   IDENT `.` IDENT `(`;
 * - `fun name(` is NOT a reference.
 */
object ReferenceFinder {

    /** The function whose name is under the cursor; `null` if it is not on a name. */
    fun resolveAt(content: String, offset: Int, table: FunctionTable): DsFunction? {
        val tokens = tokenize(content)
        val i = tokens.indexOfFirst {
            // The end is exclusive (start until end), so a cursor just after the name's last
            // character still selects it; when two tokens touch, the earlier one wins.
            it.kind == TokenType.IDENT && offset >= it.start && offset <= it.end
        }
        if (i < 0) return null
        val cur = tokens[i]
        val prev = tokens.getOrNull(i - 1)
        val next = tokens.getOrNull(i + 1)

        // Scope.name( — the cursor is on the scope or on the qualified name
        if (prev?.kind == TokenType.DOT || next?.kind == TokenType.DOT)
            return resolveMember(tokens, i, table)

        // A name not followed by '(' is neither a call nor a declaration.
        if (next?.kind != TokenType.LPAREN) return null
        // A declaration resolves exactly in the file's scope, with no fallback to globals.
        if (prev?.isIdent("fun") == true) {
            // fun <name>( — cursor on the name of a declaration
            return table.find(readScope(tokens), cur.text)
        }
        // A bare call resolves only at statement start, where the file's scope is tried before
        // globals.
        return if (isIdentAtStatementStart(tokens, i))
            table.findWithFallback(readScope(tokens), cur.text) else null
    }

    /**
     * Resolution when the cursor is on one side of a `Scope.name` pair.
     * Intervenes only when the IDENT on the left of the dot is a declared scope;
     * with the cursor on the name, that name must also be followed by `(`.
     */
    private fun resolveMember(tokens: List<DsToken>, i: Int, table: FunctionTable): DsFunction? {
        val cur = tokens[i]
        val prev = tokens.getOrNull(i - 1)
        if (prev?.kind == TokenType.DOT) {
            // cursor on the name after the dot: Scope.name(
            if (tokens.getOrNull(i + 1)?.kind != TokenType.LPAREN) return null
            // The scope token sits two places back, before the dot.
            val scopeTok = tokens.getOrNull(i - 2)
            val scope = scopeTok?.takeIf { it.kind == TokenType.IDENT && it.text in table.scopes }
                ?: return null
            return table.find(scope.text, cur.text)
        }
        if (cur.text !in table.scopes) return null
        // cursor on the scope: Scope.name
        val fnTok = tokens.getOrNull(i + 2) ?: return null
        return table.find(cur.text, fnTok.text)
    }

    /** The function called by the statement starting at [i]: bare `name(` or qualified `Scope.name(`. */
    private fun qualifiedTargetAt(tokens: List<DsToken>, i: Int, scope: String?, table: FunctionTable): DsFunction? {
        val cur = tokens[i]
        val next = tokens.getOrNull(i + 1) ?: return null
        // A qualified chain resolves exactly in that scope, with no fallback, and needs '(' after
        // the name.
        if (next.kind == TokenType.DOT && cur.text in table.scopes) {
            val fn = tokens.getOrNull(i + 2)?.takeIf { it.kind == TokenType.IDENT } ?: return null
            return if (tokens.getOrNull(i + 3)?.kind == TokenType.LPAREN)
                table.find(cur.text, fn.text) else null
        }
        if (next.kind != TokenType.LPAREN || cur.isIdent("fun")) return null
        return table.findWithFallback(scope, cur.text)
    }

    /** All the references to [fn] in the project. */
    fun findReferences(fn: DsFunction, files: Map<String, String>, table: FunctionTable): List<DsUsage> =
        files.flatMap { (path, content) -> referencesInText(path, content, fn, table) }

    private fun referencesInText(path: String, content: String, fn: DsFunction, table: FunctionTable): List<DsUsage> {
        // A substring miss rules out any reference; a hit is still confirmed on tokens.
        if (!content.contains(fn.name)) return emptyList()  // prefilter
        val tokens = tokenize(content)
        val lines = content.lines()
        return indicesOfTarget(tokens, fn, table).map { i ->
            val line = tokens[i].line
            // Token lines are 1-based, and a line that is not found yields empty text.
            val text = lines.getOrNull(line - 1)?.trim() ?: ""
            DsUsage(path, line, text)
        }
    }

    /**
     * Range of the name declared by `fun name(` in [content], if the scope of the
     * file is the one of [fn]; the first match.
     */
    fun declarationRange(content: String, fn: DsFunction): IntRange? {
        val tokens = tokenize(content)
        // A global fn (null scope) is matched only in files that declare no scope.
        if (readScope(tokens) != fn.scope) return null
        val i = tokens.indices.firstOrNull { idx ->
            tokens[idx].isIdent(fn.name)
                && tokens.getOrNull(idx - 1)?.let { it.isIdent("fun") } == true
                && tokens.getOrNull(idx + 1)?.kind == TokenType.LPAREN
        } ?: return null
        return tokens[i].start until tokens[i].end
    }

    /** Ranges of the references to [fn] in [content]: the name token,
     * bare or after `Scope.`. */
    fun referenceRanges(content: String, fn: DsFunction, table: FunctionTable): List<IntRange> {
        if (!content.contains(fn.name)) return emptyList()  // prefilter
        val tokens = tokenize(content)
        return indicesOfTarget(tokens, fn, table).map { i ->
            val nameTok = if (tokens[i + 1].kind == TokenType.DOT) tokens[i + 2] else tokens[i]
            nameTok.start until nameTok.end
        }
    }

    /** Whether [content] contains a bare call of [name] that does not
     * resolve to [fn]. */
    fun isReferencedIn(content: String, name: String, fn: DsFunction?, table: FunctionTable): Boolean {
        if (!content.contains(name)) return false
        val tokens = tokenize(content)
        val scope = readScope(tokens)
        return tokens.indices.any { i ->
            isIdentAtStatementStart(tokens, i) && tokens[i].text == name
                && tokens.getOrNull(i + 1)?.kind == TokenType.LPAREN
                && table.findWithFallback(scope, name) != fn
        }
    }

    /**
     * Indices of the statement-start tokens whose call resolves to [fn] in the
     * table; shared by [referencesInText] and [referenceRanges].
     */
    private fun indicesOfTarget(tokens: List<DsToken>, fn: DsFunction, table: FunctionTable): List<Int> {
        val scope = readScope(tokens)
        return tokens.indices.filter { i ->
            isIdentAtStatementStart(tokens, i) && qualifiedTargetAt(tokens, i, scope, table) == fn
        }
    }

    /** IDENT at statement start (file start, previous `\n`, body `{`). */
    private fun isIdentAtStatementStart(tokens: List<DsToken>, i: Int): Boolean =
        tokens[i].kind == TokenType.IDENT &&
            (i == 0 || tokens[i - 1].kind == TokenType.NEWLINE || tokens[i - 1].kind == TokenType.LBRACE)

    /**
     * The scope declared at the top of [content] as `scope(Name`, or `null`.
     */
    fun enclosingScope(content: String): String? = readScope(tokenize(content))

    private fun readScope(tokens: List<DsToken>): String? {
        // Newlines are skipped, so a header after blank lines is still read.
        val significant = tokens.filter { it.kind != TokenType.NEWLINE }
        val head = significant.take(3)
        if (head.size < 3 || !head[0].isIdent("scope")) return null
        // For `scope(Shop` the scope is "Shop"; only the first three significant tokens are read.
        val name = head[2].text
        return name.takeIf { head[1].kind == TokenType.LPAREN && head[2].kind == TokenType.IDENT }
    }

    private fun tokenize(content: String): List<DsToken> {
        // Lex errors are collected but never inspected; the tokens of malformed text are still
        // used.
        val errors = ArrayList<DsSyntaxException>()
        return DsTokenizer(content, errors = errors).tokenize()
    }
}
