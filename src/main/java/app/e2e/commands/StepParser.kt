package app.e2e.commands

object StepParser {

    /** Parses one source into the definitions it holds. */
    fun parseSource(source: String, fileName: String): List<DsFunction> {
        return FunctionFileParser(source, fileName).parseFile()
    }

    /**
     * Gathers the definitions of all [sources] (path to text). A source that fails to parse adds
     * none; of definitions with the same scope and name only the first is kept.
     */
    fun collectSteps(sources: Map<String, String>): FunctionTable {
        val all = ArrayList<DsFunction>()
        for ((path, text) in sources) {
            // Any parse failure in one source is swallowed, so that source adds no definitions and
            // the rest are still collected.
            val fileFunctions = runCatching { parseSource(text, path) }.getOrNull() ?: continue
            all.addAll(fileFunctions)
        }
        val seen = HashSet<Pair<String?, String>>()
        // seen.add is false for a repeated scope and name pair, so the map's iteration order
        // decides which duplicate is kept.
        return FunctionTable(all.filter { seen.add(it.scope to it.name) })
    }

    /** The vocabulary's completion names. */
    fun reservedWords(): Set<String> = DsVocabulary.getCompletionNames()

    /**
     * Expands each definition in [source]: its parameters are interpolated into its body, which is
     * then expanded against the definitions of [source] and those of [functions] not redefined
     * there. [unit] names the source in line references.
     */
    fun resolveSteps(source: String, functions: FunctionTable, unit: String = "this unit"): List<String> {
        val own = parseSource(source, unit)
        // Definitions from source come first, and table entries with the same scope and name are
        // dropped, so local ones shadow them.
        val merged = FunctionTable(own + functions.all.filterNot { workspace ->
            own.any { it.scope == workspace.scope && it.name == workspace.name }
        })
        return own.map { fn ->
            val params = fn.params.associate { it.name to DsDiagnostics.literalToken(it) }
            // Body lines are reported as lines of unit: with bodyLine 5, index 2 reads "unit line
            // 6".
            val body = DsInterpolator(params) { withLineSuffix(unit, fn, it) }.interpolate(fn.body)
            FunctionExpander(merged, null).expandInScope(body, fn.scope)
        }
    }

    /** Whether [source] starts with a `fun <name>` or a `scope(` header. */
    fun looksLikeFunction(source: String): Boolean {
        // This text check skips tokenizing sources that cannot hold either header.
        if (!source.contains("fun") && !source.contains("scope")) return false
        // Newlines are dropped so a header after blank lines still counts as the first token.
        val toks = DsTokenizer(source, errors = mutableListOf()).tokenize().filter { it.kind != TokenType.NEWLINE }
        val first = toks.firstOrNull() ?: return false
        val next = toks.getOrNull(1)?.kind
        return (first.isIdent("fun") && next == TokenType.IDENT) || (first.isIdent("scope") && next == TokenType.LPAREN)
    }

    /**
     * Maps line [i] back through the call markers of [source]: the nearest marked line at or
     * below `i + 1` is looked up, and the first source line mapping to it is returned, zero-based.
     * [i] itself when there are no markers or none matches.
     */
    fun lineOfCall(source: String, i: Int): Int {
        // Without marker text there is nothing to map back through, so tokenizing is skipped.
        if (!source.contains("//\u2063call ")) return i
        val tok = DsTokenizer(source, errors = mutableListOf()).also { it.tokenize() }
        val lookup = CallMarkerParser.buildLookup(source, tok.comments) ?: return i
        val indexOf = lookup.sourceLineOf ?: return i
        val total = source.count { it == '\n' } + 1
        // Tries i + 1, then i, and so on down to 1, taking the first value some source line maps
        // to. Each try scans every line.
        val marked = (i + 1 downTo 1).firstOrNull { j -> (1..total).any { indexOf(it) == j } }
            ?: return i
        // With i = 4 and indexOf(7) == 5 as the first match, this returns 6.
        return (1..total).first { indexOf(it) == marked } - 1
    }

    /** Expands the step calls in [source] against [functions]. */
    fun render(source: String, functions: FunctionTable, definingFile: String?): String =
        FunctionExpander(functions, definingFile).expand(source)

    /** Names line [i] of [fn]'s body as a line of [def]. */
    private fun withLineSuffix(def: String, fn: DsFunction, i: Int): String =
        "$def line ${i + fn.bodyLine - 1}"
}
