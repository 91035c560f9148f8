/*
 * Translates the modifier calls skipIf, retry and forEach, and also if statements, into engine
 * commands built through the shared FlowCompiler, with each nested block compiled under the new
 * step's name. addStatement either builds a flat runIf, whose condition is a parameter map, or an
 * IfCommand holding a parsed condition and an optional else branch, and appends the result to the
 * buffer.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation

class StepTranslator(private val compiler: FlowCompiler) {

    /**
     * Returns null when the name has no entry in modifierArguments; otherwise the first named
     * option outside that entry stops compilation with a list of the allowed ones.
     */
    fun translate(stmt: Statement.Command, call: Expr.CallExpr, name: String): E2eCommand? {
        val known = ModifierSpecs.modifierArguments[call.name] ?: return null
        val unknown = call.named.firstOrNull { it.first !in known }
        if (unknown != null) {
            DsSelectorMapper.fail(call.line, "${call.name} has no option '${unknown.first}'. Its options: ${known.joinToString()}")
        }
        return translateStep(stmt, call, name)
    }

    private fun translateStep(stmt: Statement.Command, call: Expr.CallExpr, name: String): E2eCommand? = when (call.name) {
        "skipIf" -> translateSkipIf(stmt, call, name)
        "retry" -> {
            // A named times wins over a single positional argument; with neither, or with several
            // positional ones, no times parameter is passed.
            val times = call.named.toMap()["times"] ?: call.positional.singleOrNull()
            val params = if (times != null) mapOf("times" to DsSelectorMapper.valueText(times)) else emptyMap()
            (compiler.makeCommand(name, stmt.line, stmt.raw, "retry", "", params + optionArgs(call)) as RetryCommand)
                .copy(commands = compiler.compileNested(blockChildren(stmt, call), name))
        }
        "forEach" -> {
            // Exactly one positional argument is required and becomes the selector map; flag
            // options are added after it and replace equal keys.
            val selector = DsSelectorMapper.toSelectorMap(
                call.positional.singleOrNull() ?: DsSelectorMapper.fail(call.line, "forEach takes an element, e.g. forEach(id(\"row\")) { … }"),
            )
            (compiler.makeCommand(name, stmt.line, stmt.raw, "forEach", "", selector + optionArgs(call)) as ForEachCommand)
                .copy(commands = compiler.compileNested(blockChildren(stmt, call), name))
        }
        else -> null
    }

    fun addStatement(stmt: Statement.IfStatement, buffer: DsCommandBuffer) {
        val call = stmt.condition as? Expr.CallExpr
        if (call == null || !isConditionCall(call)) return addPredicate(stmt, buffer)
        // With no options, an element that isTextLike accepts stays a predicate, as does a param
        // element when lenient; adding a timeout always makes a runIf.
        if (!isRunIfCandidate(call)) return addPredicate(stmt, buffer)
        val params = conditionArgs(call)
        // runIf has no else branch, so any else fails here, after conditionArgs has already
        // checked the call.
        if (stmt.elseBody != null) {
            DsSelectorMapper.fail(
                stmt.line,
                "an else branch needs a condition with a text, e.g. ${call.name}(\"OK\"), and no timeout",
            )
        }
        val name = buffer.nextStepName()
        val command = compiler.makeCommand(name, stmt.line, stmt.raw, "runIf", "", params) as RunIfCommand
        buffer.commands.add(command.copy(commands = compiler.compileNested(stmt.body, name)))
    }

    private fun addPredicate(stmt: Statement.IfStatement, buffer: DsCommandBuffer) {
        val condition = compiler.newStepContext(buffer, stmt.line, stmt.raw).toCondition(stmt.condition)
        val name = buffer.nextStepName()
        // Each equality in the flattened condition is checked: a platform must parse as a
        // TargetPlatform or name a param, and visible or notVisible needs non-blank text.
        for (equality in ConditionSupport.flattenEquals(condition)) {
            when (equality.key) {
                "platform" -> equality.value.takeIf {
                    TargetPlatform.fromString(it) == null && !compiler.paramFiller.isParamName(it)
                }?.let { DsSelectorMapper.fail(stmt.line, "unknown platform '$it'; use android or ios") }
                "visible", "notVisible" -> equality.value.takeIf { it.isBlank() }?.let {
                    DsSelectorMapper.fail(stmt.line, "${equality.key} needs the text to look for")
                }
            }
        }
        // The else body compiles under the name plus -else, kept apart from the main body; a
        // missing else gives an empty list.
        val ifCommand = IfCommand(
            commandId = name,
            source = E2eSourceLocation(compiler.lineMapper(stmt.line)),
            condition = ConditionSupport.describe(condition),
            parsedCondition = condition,
            commands = compiler.compileNested(stmt.body, name),
            elseCommands = stmt.elseBody?.let { compiler.compileNested(it, "$name-else") } ?: emptyList(),
        )
        buffer.commands.add(ifCommand)
    }

    /** `skipIf(platform == ios)` — a single filter, or several joined with `&&`. */
    private fun translateSkipIf(stmt: Statement.Command, call: Expr.CallExpr, name: String): E2eCommand? {
        val condition = call.positional.singleOrNull() ?: DsSelectorMapper.fail(call.line, "skipIf takes a condition, e.g. skipIf(platform == ios)")
        val params = linkedMapOf<String, String>()
        // All parts fill one ordered map, so a repeated key keeps its last value; for example,
        // platform == android && platform == ios stores the second platform.
        for (part in flattenAnd(condition)) {
            when {
                // A param on the right is resolved through paramFiller; anything else is taken
                // as its literal text.
                part is Expr.BinaryOp && part.op == "==" && (part.left as? Expr.NameRef)?.name == "platform" -> params["platform"] = (part.right as? Expr.ParamRef)?.let(compiler.paramFiller::resolveParam) ?: DsSelectorMapper.valueText(part.right)
                part is Expr.CallExpr && isConditionCall(part) -> params.putAll(conditionArgs(part))
                else -> DsSelectorMapper.fail(call.line, "skipIf takes platform == …, visible(…) or notVisible(…), joined by &&")
            }
        }
        // Flag options are merged last and replace condition keys of the same name.
        return compiler.makeCommand(name, stmt.line, stmt.raw, "skipIf", "", params + optionArgs(call))
    }

    /**
     * Recurses on both sides of &&, so a && b && c yields three parts in source order; any other
     * expression stays a single part.
     */
    private fun flattenAnd(expr: Expr): List<Expr> =
        if (expr is Expr.BinaryOp && expr.op == "&&") flattenAnd(expr.left) + flattenAnd(expr.right) else listOf(expr)

    /**
     * Whether the condition compiles to a `runIf`: it has options, or its element is neither a text
     * nor, when lenient, a param.
     */
    private fun isRunIfCandidate(call: Expr.CallExpr): Boolean =
        call.named.isNotEmpty() || (!DsSelectorMapper.isTextLike(call.positional.singleOrNull()) && !(call.positional.singleOrNull() is Expr.ParamRef && compiler.paramFiller.lenient))

    /** A visibility call of its own, with no receiver. */
    private fun isConditionCall(call: Expr.CallExpr): Boolean = call.receiver == null && call.name in ModifierSpecs.visibilityValues

    /**
     * Needs exactly one element, checks its params, and stores it under the call's own name in
     * DsSelectorMapper's point form; timeout is the only option, kept as its value text.
     */
    private fun conditionArgs(call: Expr.CallExpr): Map<String, String> {
        val probed = call.positional.singleOrNull()
            ?: DsSelectorMapper.fail(call.line, "${call.name} takes an element, e.g. ${call.name}(\"OK\")")
        compiler.paramFiller.checkParams(probed)
        val params = linkedMapOf<String, String>(call.name to DsSelectorMapper.pointOf(probed))
        for ((key, value) in call.named) {
            when (key) {
                "timeout" -> params["timeout"] = DsSelectorMapper.valueText(value)
                else -> DsSelectorMapper.fail(call.line, "${call.name} has no option '$key'. Its options: timeout")
            }
        }
        return params
    }

    /**
     * retry and forEach need a block; without one, compilation stops at the call's line.
     */
    private fun blockChildren(stmt: Statement.Command, call: Expr.CallExpr): List<Statement> =
        stmt.block ?: DsSelectorMapper.fail(call.line, "${call.name} needs a { … } block")

    /**
     * Keeps only the named options listed in CommandRegistry.flagOptions, as text; other named
     * options are not passed on from here.
     */
    private fun optionArgs(call: Expr.CallExpr): Map<String, String> =
        call.named
            .filter { (key, _) -> key in CommandRegistry.flagOptions }
            .associate { (key, value) -> key to DsSelectorMapper.valueText(value) }
}
