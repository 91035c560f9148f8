package app.e2e.commands

import app.e2e.commands.Expr.CallExpr
import app.e2e.commands.Expr.NameRef
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation

/**
 * Compiles parsed flow statements into engine commands.
 */
class FlowCompiler(
    lenient: Boolean,
    /** Maps a statement's line to the line reported in its source location. */
    val lineMapper: (Int) -> Int = { it },
    /** Commands for which this returns true are left out. */
    private val skipPredicate: (Statement.Command) -> Boolean = { false },
) {

    val paramFiller: ParamFiller = ParamFiller(lenient)

    fun compile(statements: List<Statement>): DsLoweredFlow {
        val main = DsCommandBuffer { "cmd-$it" }
        // There is one buffer per engine callback, in alias order, and its step names are prefixed
        // with the callback, e.g. hook-onFlowError-1.
        val hooks = CallbackAliases.callbackAliases.values.associateWithTo(LinkedHashMap()) { alias -> DsCommandBuffer { "hook-$alias-$it" } }
        for (statement in statements) {
            val cmd = statement as? Statement.Command
            val hook = cmd?.hookPair()
            when {
                // Only a top-level hook is routed here. A hook nested inside a block reaches
                // checkBlockUsage and fails there.
                cmd != null && hook != null -> {
                    val block = cmd.block
                        ?: DsSelectorMapper.fail(cmd.line, "${hook.first} needs a { … } block")
                    for (inner in block) compileStep(inner, hooks.getValue(hook.second))
                }
                else -> compileStep(statement, main)
            }
        }
        // getValue throws unless the callback alias values include onFlowComplete and onFlowError.
        return DsLoweredFlow(
            commands = main.commands,
            onComplete = hooks.getValue("onFlowComplete").commands,
            onError = hooks.getValue("onFlowError").commands,
        )
    }

    /** The hook name of this statement and its engine callback, or null. */
    private fun Statement.Command.hookPair(): Pair<String, String>? {
        // A call with a receiver is never a hook, so x.onComplete { … } is compiled as an ordinary
        // step.
        val name = when (val e = call) {
            is CallExpr -> e.name.takeIf { e.receiver == null }
            is NameRef -> e.name
            else -> null
        } ?: return null
        return CallbackAliases.callbackAliases[name]?.let { name to it }
    }

    /** Compiles the statements of a block; their step names carry [label]. */
    fun compileNested(statements: List<Statement>, label: String): List<E2eCommand> {
        val buf = DsCommandBuffer { "$label-nested-$it" }
        for (statement in statements) compileStep(statement, buf)
        return buf.commands
    }

    fun compileStep(statement: Statement, buffer: DsCommandBuffer) {
        // Each read call found in a condition, value or call is emitted as its own step into the
        // same buffer before the statement's command is added, so reads always run first.
        val readRewriter = DsRewriter { emitRead(it, buffer, statement.line, statement.raw) }
        when (statement) {
            is Statement.IfStatement -> blockHandler.addStatement(statement.copy(condition = readRewriter.simplifyRecursive(statement.condition)), buffer)
            is Statement.Assign -> compileAssignment(statement.copy(value = readRewriter.simplifyRecursive(statement.value)), buffer)
            is Statement.Command -> if (!skipPredicate(statement)) compileCall(
                statement.copy(call = readRewriter.simplify(statement.call)),
                buffer
            )
        }
    }

    // Property initializers run in declaration order, so both handlers receive this before later
    // properties are set; fallbackHandler is assigned last of all.
    private val blockHandler: StepTranslator = StepTranslator(this)

    /**
     * `val count = numberOf(id("counter"))`: a read call becomes one step that stores into the variable;
     * any other value becomes a set-variable command.
     */
    private fun compileAssignment(statement: Statement.Assign, buffer: DsCommandBuffer) {
        // This check runs before the read shortcut, so read assignments are rejected too.
        if (statement.name in ConditionSupport.specialKeys) {
            DsSelectorMapper.fail(statement.line, "`${statement.name}` is a device check in an if: give the variable another name")
        }
        val value = statement.value
        if (value is CallExpr && value.isSimpleRead()) {
            buffer.commands.add(
                buildCommand(value, statement.name, buffer.nextStepName(), statement.line, statement.raw)
            )
            // The read stores into the variable itself, so no set-variable step follows.
            return
        }
        // user.name passes, while 1x and a-b fail.
        if (!statement.name.matches(variablePattern)) {
            DsSelectorMapper.fail(statement.line, "'${statement.name}' is not a variable name (letters, digits, _ and .)")
        }
        val expr = newStepContext(buffer, statement.line, statement.raw).toValue(value)
        buffer.commands.add(
            E2eSetVariableCommand(
                commandId = buffer.nextStepName(),
                source = E2eSourceLocation(line = lineMapper(statement.line)),
                values = mapOf(statement.name to expr),
            )
        )
    }

    /** A file read or file-exists call. */
    private fun CallExpr.isStoredRead(): Boolean = FileCommandMapper.isBareReadCall(this) || FileCommandMapper.isFileExistsCall(this)

    /** A read that compiles to its own step instead of a value expression. */
    private fun CallExpr.isSimpleRead(): Boolean = Operators.isValueCall(this) || FileCommandMapper.isFileExistsCall(this)

    private fun buildCommand(call: CallExpr, variable: String, id: String, line: Int, raw: String): E2eCommand {
        val (type, args) = when {
            // Date calls are checked before stored reads, while readKind checks stored reads
            // first; a call matching both gets a date step under a fileRead name.
            DateFunction.isDateCall(call) -> "dateValue" to DateFunction.dateArgs(call, variable)
            // The return skips makeCommand below, because buildExtractText builds its own command.
            !call.isStoredRead() -> return buildExtractText(call, variable, id, line, raw)
            else -> FileCommandMapper.buildReadStep(call, variable)
        }
        return makeCommand(id, line, raw, type, "", args)
    }

    /**
     * `val total = numberOf(id("total"))`: one command that reads the element and stores it.
     *
     * numberOf stores a number; the other reads store text.
     */
    private fun buildExtractText(call: CallExpr, variable: String, id: String, line: Int, raw: String): E2eCommand {
        // Exactly one unnamed argument is required, so both zero and two fail.
        val element = call.positional.singleOrNull()
            ?: DsSelectorMapper.fail(call.line, "${call.name} takes an element, e.g. ${call.name}(id(\"total\"))")
        val options = DsSelectorMapper.toSelectorMap(element)
        options["into"] = variable
        options["as"] = if (call.name == "numberOf") "number" else "text"
        for ((key, value) in call.named) {
            if (key !in CommandRegistry.flagOptions) {
                DsSelectorMapper.fail(call.line, "${call.name} has no option '$key'. Its options: ${CommandRegistry.flagOptions.joinToString()}")
            }
            options[key] = DsSelectorMapper.valueText(value)
        }
        return makeCommand(id, line, raw, "extractText", "", options)
    }

    /**
     * One command statement: a file change, a `.type(…)` chain, a block or fallback translation,
     * or a schema command. Every option of a schema command must come from its schema or be a flag option.
     */
    private fun compileCall(cmd: Statement.Command, buffer: DsCommandBuffer) {
        val (call, suffixes) = splitCall(cmd.call)
        val (full, chained) = LaunchSettings.expandLaunchOptions(call, suffixes)
        val name = full.name

        // File commands and type chains return before checkBlockUsage runs. A type chain with a
        // block falls through to the normal path.
        if (name in FileCommandMapper.rootCommands) return compileChangeFile(cmd, full, chained, buffer)
        if (chained.lastOrNull()?.name == "type" && cmd.block == null) return compileType(cmd, full, chained, buffer)
        // meta produces no step.
        if (name == "meta") return

        checkBlockUsage(cmd, name, chained)
        // Each tier either returns a command or null; the schema branch adds its own command
        // inside run and yields null, so the add below never adds it a second time.
        val command = blockHandler.translate(cmd, full, buffer.nextStepName())
            ?: fallbackHandler.translate(cmd, full, buffer)
            ?: run {
                val spec = CommandRegistry.commandSpecs[name] ?: failUnknownCommand(cmd.line, name)
                val options = buildOptions(full, spec, chained)
                buffer.commands.add(
                    makeCommand(
                        id = buffer.nextStepName(),
                        line = cmd.line,
                        raw = cmd.raw,
                        type = spec.engineName,
                        locator = selectorValue(full, spec, chained),
                        params = options,
                    )
                )
                null
            }
        if (command != null) buffer.commands.add(command)
    }

    /** A file command: one changeFile step, without a block. */
    private fun compileChangeFile(cmd: Statement.Command, call: CallExpr, chain: List<CallExpr>, buffer: DsCommandBuffer) {
        if (cmd.block != null) {
            DsSelectorMapper.fail(cmd.line, "${call.name} doesn't take a { … } block")
        }
        val options = FileCommandMapper.buildFileCheck(call, chain)
        buffer.commands.add(makeCommand(buffer.nextStepName(), cmd.line, cmd.raw, "changeFile", "", options))
    }

    /** `.type(…)` after a tap becomes two engine commands: the tap, then the type command. */
    private fun compileType(cmd: Statement.Command, first: CallExpr, chain: List<CallExpr>, buffer: DsCommandBuffer) {
        if (first.name != "tap") {
            DsSelectorMapper.fail(cmd.line, ".type(…) follows a tap: tap(\"Field\").type(\"text\")")
        }
        val text = chain.last()
        if (text.named.any { it.first == "into" }) {
            DsSelectorMapper.fail(cmd.line, ".type(…) types into the tapped element: leave out into")
        }
        // For tap(id("f")).type("hi"), the tap keeps every chained call except the last and is
        // compiled first; "hi" becomes a standalone type call, and each gets its own step name.
        compileCall(cmd.copy(call = attachChain(first, chain.dropLast(1))), buffer)
        compileCall(cmd.copy(call = text.copy(receiver = null)), buffer)
    }

    /** Rejects hooks below the top level, blocks on commands that take none, and chains on commands without an element. */
    private fun checkBlockUsage(cmd: Statement.Command, name: String, chained: List<CallExpr>) {
        if (name in CallbackAliases.callbackAliases) {
            DsSelectorMapper.fail(cmd.line, "onComplete and onError go at the top level of a flow")
        }
        if (cmd.block != null && name !in blockMethods) {
            DsSelectorMapper.fail(cmd.line, "$name doesn't take a { … } block")
        }
        // An unknown command has no spec, and null is not in selectorKinds, so a chain on an
        // unknown name fails here before the unknown-command error.
        if (chained.isNotEmpty() && CommandRegistry.commandSpecs[name]?.subject !in selectorKinds) {
            DsSelectorMapper.fail(cmd.line, "$name doesn't take .${chained.first().name}(…): put the element in its options")
        }
    }

    /**
     * The locator from the first unnamed argument: a quoted text for an element command without a chain,
     * the plain value for a value command without a value key, else empty.
     */
    private fun selectorValue(call: CallExpr, spec: DsCommandSpec, chained: List<CallExpr>): String {
        val arg = call.positional.firstOrNull() ?: return ""
        return when {
            spec.subject in selectorKinds -> when {
                // tap("Login") gives the locator "\"Login\"" and no element options, which matches
                // the empty map elementOptions returns for it.
                chained.isEmpty() && DsSelectorMapper.isTextual(arg) -> DsSelectorMapper.valueText(arg).quote()
                else -> ""
            }
            spec.subject == ArgumentKind.VALUE && spec.valueKey == null -> argValue(arg, spec.upper)
            else -> ""
        }
    }

    /**
     * Splits a command call into its own engine options. Strict: every option must come from either the command's schema or a flag option.
     */
    private fun buildOptions(call: CallExpr, spec: DsCommandSpec, chained: List<CallExpr>): LinkedHashMap<String, String> {
        val options = baseOptions(call, spec, chained)
        for ((key, value) in call.named) {
            val option = when {
                // A flag option keeps its own key. A schema option is renamed to its engine key
                // from spec.options.
                key in CommandRegistry.flagOptions -> key
                else -> spec.options[key] ?: failUnknownOption(call, key, spec)
            }
            options[option] = when {
                // Anchor options become points and direction is uppercased; everything else goes
                // in as plain text.
                key in spec.anchors -> DsSelectorMapper.pointOf(value)
                key == "direction" -> argValue(value, upper = true)
                else -> DsSelectorMapper.valueText(value)
            }
        }
        return options
    }


    private fun baseOptions(
        call: CallExpr,
        spec: DsCommandSpec,
        chained: List<CallExpr>,
    ): LinkedHashMap<String, String> {
        val options = LinkedHashMap<String, String>()
        val positional = call.positional
        val maxUnnamed = when {
            // assertCount takes the element and then a count, which the selector branch stores.
            spec.engineName == "assertCount" -> 2
            spec.subject == ArgumentKind.NONE -> 0
            else -> 1
        }
        if (positional.size > maxUnnamed) {
            DsSelectorMapper.fail(call.line, "${call.name} takes ${describeArgCount(maxUnnamed)}")
        }
        val first = positional.firstOrNull()
        when (spec.subject) {
            ArgumentKind.SELECTOR, ArgumentKind.TARGET -> {
                options += elementOptions(call, spec, first, chained)
                positional.getOrNull(1)?.let { options["count"] = DsSelectorMapper.valueText(it) }
            }
            ArgumentKind.VALUE -> {
                val key = spec.valueKey
                if (first != null && key != null) {
                    val value = if (key in spec.anchors) DsSelectorMapper.pointOf(first) else argValue(first, spec.upper)
                    options[key] = value
                }
            }
            ArgumentKind.NONE -> Unit
        }
        return options
    }

    private fun elementOptions(call: CallExpr, spec: DsCommandSpec, arg: Expr?, chained: List<CallExpr>): Map<String, String> {
        arg ?: DsSelectorMapper.fail(call.line, "${call.name} needs an element, e.g. ${call.name}(\"Login\")")
        // Textual arguments without a chain go to the locator instead. Anything else, including a
        // chained element, becomes selector options.
        if (chained.isEmpty() && DsSelectorMapper.isTextual(arg)) return emptyMap()
        val options = DsSelectorMapper.toSelectorMap(attachChain(arg, chained))
        if (spec.subject == ArgumentKind.SELECTOR && options.containsKey("point")) {
            DsSelectorMapper.fail(call.line, "${call.name} takes an element, not a point")
        }
        return options
    }

    private fun argValue(arg: Expr, upper: Boolean): String {
        val v = DsSelectorMapper.valueText(arg)
        return if (upper) v.uppercase() else v
    }

    /** The source location for a step: its mapped line, retry count and optional marker. */
    fun sourceLocation(line: Int, params: Map<String, String>): E2eSourceLocation = E2eSourceLocation(
        line = lineMapper(line),
        retryOnFail = params["retryOnFail"]?.toIntOrNull()?.coerceAtLeast(0),
        optional = params["optional"].equals("true", ignoreCase = true),
    )

    /** Renders `args(…)` as the engine's name/value pairs, mapping each value through [map] (identity by default). */
    fun renderArgs(expr: Expr, map: (String) -> String = { it }): String {
        // Only named arguments are accepted. Any unnamed argument, or any other call, fails.
        if (expr is CallExpr && expr.name == "args" && expr.positional.isEmpty()) {
            return StepArgs.joinPairs(expr.named.associate { (n, v) -> n to map(DsSelectorMapper.valueText(v)) })
        }
        DsSelectorMapper.fail(expr.line, "expected args(name = value, …)")
    }

    companion object {
        /** A variable name: letters, digits, _ and ., not starting with a digit. */
        private val variablePattern = Regex("[A-Za-z_][A-Za-z0-9_.]*")
        private val selectorKinds = setOf(ArgumentKind.SELECTOR, ArgumentKind.TARGET)
        private val blockMethods = setOf("retry", "forEach")

        /** A command takes zero, one, or a few unnamed arguments: say which, and how to name more. */
        private fun describeArgCount(count: Int): String = when (count) {
            0 -> "no unnamed argument"
            1 -> "one unnamed argument; name the others, e.g. timeout = 10s"
            else -> "$count unnamed arguments"
        }

        private fun String.quote(): String = "\"$this\""

        /** Splits `a(…).b(…).c(…)` into its innermost call and the chained calls in source order. */
        fun splitCall(expr: Expr): Pair<CallExpr, List<CallExpr>> {
            val chain = ArrayList<CallExpr>()
            var current = expr
            while (current is CallExpr) {
                // The loop stops at the first call without a receiver. The chain is collected
                // outermost first and then reversed, so tap(x).a().b() gives tap(x) and [a, b].
                val receiver = current.receiver ?: break
                chain.add(current)
                current = receiver
            }
            val head = when (current) {
                is CallExpr -> current
                is NameRef -> CallExpr(current.name, emptyList(), emptyList(), current.line)
                else -> DsSelectorMapper.fail(expr.line, "expected a command, e.g. tap(\"Login\")")
            }
            return head to chain.reversed()
        }

        /** Puts [expr] back in front of the chained calls. */
        fun attachChain(expr: Expr, chain: List<CallExpr>): Expr =
            chain.fold(expr) { receiver, call -> call.copy(receiver = receiver) }

        fun failUnknownCommand(line: Int, name: String): Nothing {
            // The checks run in order from the most specific hint to the generic message; each
            // fail call stops there.
            if (name in DateFunction.dateKeywords) {
                DsSelectorMapper.fail(line, "$name gives a value: write val x = $name()")
            }
            CommandRegistry.aliasMap[name]?.let { DsSelectorMapper.fail(line, "`$name` is now `$it`") }
            DsSelectorMapper.fail(line, "unknown command `$name`")
        }
    }

    private fun failUnknownOption(call: CallExpr, key: String, spec: DsCommandSpec): Nothing {
        val accepted = (spec.options.keys + CommandRegistry.flagOptions).joinToString()
        DsSelectorMapper.fail(call.line, "${call.name} has no option '$key'. Its options: $accepted")
    }

    /** Builds the engine command; if it rejects the options, retries once with the options the argument fixer substitutes. */
    fun makeCommand(id: String, line: Int, raw: String, type: String, locator: String, params: Map<String, String>): E2eCommand = try {
        createCommand(id, line, type, locator, params, raw)
    } catch (e: IllegalArgumentException) {
        // Only an IllegalArgumentException is retried. When the fixer changes nothing, the
        // original error is rethrown, and a failure on the second attempt propagates, so there is
        // at most one retry.
        val filled = paramFiller.substituteAll(type, params)
        // Comparing the maps tells whether the fixer substituted anything.
        if (filled == params) throw e
        createCommand(id, line, type, locator, filled, raw)
    }

    private fun emitRead(call: CallExpr, buffer: DsCommandBuffer, line: Int, raw: String): String {
        // The counter is shared across every compile call on this instance and is never reset, so
        // names stay unique, e.g. dsRead1, then fileRead2.
        val variable = "${call.readKind}${++nameCounter}"
        buffer.commands.add(buildCommand(call, variable, buffer.nextStepName(), line, raw))
        return variable
    }

    /** A value compiler for one step: each read call becomes its own preceding step, sharing names with the rest of the flow. */
    fun newStepContext(buffer: DsCommandBuffer, line: Int, raw: String): ConditionParser =
        ConditionParser(paramFiller) { emitRead(it, buffer, line, raw) }

    private var nameCounter = 0

    private val CallExpr.readKind: String get() = when {
        isStoredRead() -> "fileRead"
        DateFunction.isDateCall(this) -> "dateRead"
        else -> "dsRead"
    }

    private val Statement.raw: String get() = when (this) {
        is Statement.IfStatement -> raw
        is Statement.Assign -> raw
        is Statement.Command -> raw
    }

    private fun createCommand(id: String, line: Int, type: String, locator: String, params: Map<String, String>, raw: String): E2eCommand =
        E2eCommandRegistry.parse(E2eStep(id, sourceLocation(line, params), type, locator, params, raw, params.keys))

    private val fallbackHandler: CommandCallTranslator = CommandCallTranslator(this)
}
