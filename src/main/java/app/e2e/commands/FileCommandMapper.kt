package app.e2e.commands

import app.e2e.commands.Expr.CallExpr

/**
 * Turns read(…) and file(…) calls into the wire params of file steps.
 */
object FileCommandMapper {
    /** Root calls handled here. */
    val rootCommands: Set<String> = setOf("read", "file")

    /** Options that read(…) and file(…) take besides the command options. */
    private val configKeys: Set<String> = setOf("folder", "appId")

    /** True for file(…).exists() where file(…) has no receiver of its own. */
    fun isFileExistsCall(call: CallExpr): Boolean =
        call.name == "exists" && (call.receiver as? CallExpr)?.let { it.name == "file" && it.receiver == null } == true

    /** True for read(…) with no receiver. */
    fun isBareReadCall(call: CallExpr): Boolean = call.name == "read" && call.receiver == null

    /** Builds a fileExists or readFile step that stores its result in [assignTo]. */
    fun buildReadStep(call: CallExpr, assignTo: String): Pair<String, Map<String, String>> {
        // For file(…).exists() the path comes from the inner file(…) call, so any arguments given
        // to exists() are not read.
        val step = if (isFileExistsCall(call)) "fileExists" to parsePathArgs(call.receiver as CallExpr) else "readFile" to parsePathArgs(call)
        // "into" is added last, so it replaces any option of the same name.
        return step.let { (type, params) -> type to (params + ("into" to assignTo)) }
    }

    /**
     * Builds the params of a file(…).<change>(…) step from the file call and its single chained change call.
     */
    fun buildFileCheck(call: CallExpr, checks: List<CallExpr>): Map<String, String> {
        // A bare read(…) statement is refused because only its value is useful.
        if (call.name == "read") {
            DsSelectorMapper.fail(call.line, "read(…) on its own checks nothing: use it in val x = …, assertThat(…) or if (…)")
        }
        val all = FileChange.entries.joinToString { describeStep(it) }
        // Both no chained call and several chained calls end here.
        val change = checks.singleOrNull() ?: DsSelectorMapper.fail(call.line, "file(…) needs one of $all or .exists()")
        if (change.name == "exists") {
            DsSelectorMapper.fail(call.line, "file(…).exists() on its own checks nothing: use it in val x = …, assertThat(…) or if (…)")
        }
        val kind = FileChange.fromWireName(change.name) ?: DsSelectorMapper.fail(change.line, "file(…) has no .${change.name}(…). It has $all and .exists()")
        // On a duplicate key the later map wins: change options override file options, and "text"
        // overrides both.
        return parsePathArgs(call) + ("change" to kind.wireName) + parseOptions(change) + textArgument(change, kind)
    }

    /** Text argument of the change call; required by changes that need content, refused by the others. */
    private fun textArgument(call: CallExpr, kind: FileChange): Map<String, String> {
        // Two or more arguments also give null here, so they get the same error as none.
        val text = call.positional.singleOrNull()
        if (kind.needsContent && text == null) {
            DsSelectorMapper.fail(call.line, ".${call.name} takes the text, e.g. .${call.name}(\"text\")")
        }
        // fail does not return, so text!! is reached only when a text was given.
        return if (kind.needsContent) mapOf("text" to DsSelectorMapper.valueText(text!!)) else {
            if (call.positional.isNotEmpty()) DsSelectorMapper.fail(call.line, ".${call.name}() takes no text")
            emptyMap()
        }
    }

    /** Named options of the change call; only command options are allowed. */
    private fun parseOptions(call: CallExpr): Map<String, String> = buildMap {
        for ((arg, value) in call.named) {
            if (arg !in CommandRegistry.flagOptions) {
                DsSelectorMapper.fail(
                    call.line,
                    ".${call.name} has no option '$arg'. Its options: ${CommandRegistry.flagOptions.joinToString()}",
                )
            }
            this[arg] = DsSelectorMapper.valueText(value)
        }
    }

    /** Path or regex(…) target plus the named options of a read or file call. */
    private fun parsePathArgs(
        call: CallExpr,
    ): Map<String, String> = buildMap {
        // Also null when there are two or more arguments.
        when (val target = call.positional.singleOrNull()) {
            null -> DsSelectorMapper.fail(call.line, "${call.name} takes a file name or regex(\"…\"), e.g. ${call.name}(\"log.txt\")")
            is CallExpr -> {
                val regexArg = target.positional.singleOrNull()
                // Only an unqualified regex(…) with exactly one argument is accepted.
                if (target.name != "regex" || target.receiver != null || regexArg == null) {
                    DsSelectorMapper.fail(target.line, "${call.name} takes a file name or regex(\"…\"), not ${target.name}(…)")
                }
                this["regex"] = DsSelectorMapper.valueText(regexArg)
            }
            else -> this["path"] = DsSelectorMapper.valueText(target)
        }
        // read(…) and file(…) also take folder and appId, which the change call refuses.
        val allowed = configKeys + CommandRegistry.flagOptions
        for ((arg, value) in call.named) {
            if (arg !in allowed) {
                DsSelectorMapper.fail(call.line, "${call.name} has no option '$arg'. Its options: ${allowed.joinToString()}")
            }
            this[arg] = DsSelectorMapper.valueText(value)
        }
    }

    private fun describeStep(kind: FileChange): String = ".${kind.wireName}(…)"
}
