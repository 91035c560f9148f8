package app.e2e.commands

/**
 * Resolves `@param` references in expressions and substitutes default values for step params.
 *
 * @property lenient whether `@name` references may stand as values and be substituted.
 */
class ParamFiller(
    val lenient: Boolean,
) {
    /** Set once [resolveOr] has replaced a param reference. */
    var substituted: Boolean = false
        /**
         * Only resolveOr sets this, and nothing resets it.
         */
        private set

    /**
     * The reference text of [ref]; fails with the reference's own error, or when params can't be
     * used as values here.
     */
    fun resolveParam(ref: Expr.ParamRef): String {
        // A reference's own fill error takes priority over the leniency check.
        ref.notFilled?.let { DsSelectorMapper.fail(ref.line, it) }
        if (!lenient) {
            DsSelectorMapper.fail(ref.line, "${ref.ref} has no value here: params in an expression are filled in when the flow runs")
        }
        // The reference text itself, such as "@name", is returned, not a value for it.
        return ref.ref
    }

    /** Checks every param reference in [expr], including call receivers, arguments and named options. */
    fun checkParams(expr: Expr) {
        // Any bad reference fails through resolveParam. Only call receivers, arguments and named
        // options are searched.
        when (expr) {
            is Expr.ParamRef -> resolveParam(expr)
            is Expr.CallExpr -> {
                expr.receiver?.let(::checkParams)
                expr.positional.forEach(::checkParams)
                expr.named.forEach { (_, value) -> checkParams(value) }
            }
            else -> Unit
        }
    }

    /** True for a well-formed `@name` reference while [lenient]. */
    fun isParamName(ref: String): Boolean = lenient && ref.startsWith('@') &&
        DsSourceScanner.validateReference(ref, 0, ref.length) == null

    /** [template] when [ref] is a param name, else [ref]. */
    fun resolveOr(
        ref: String,
        template: String,
    ): String {
        // When not lenient, nothing is ever a param name, so values pass unchanged.
        if (!isParamName(ref)) return ref
        substituted = true
        return template
    }

    /**
     * Replaces param references among the values of [clauses] with a default fitting the step's
     * param of that key, or `allowed` for a key the step has no param for but accepts as another key.
     */
    fun substituteAll(
        stepName: String,
        clauses: Map<String, String>,
    ): Map<String, String> {
        // Clauses of an unknown step are returned untouched.
        val step = StepRegistry.findStep(stepName) ?: return clauses
        return clauses.mapValues { (key, value) ->
            val param = step.params.find { key == it.name || key in it.aliases }
            // A key matches a param by its name or any alias. An unmatched key gets "allowed" only
            // when the step accepts other keys.
            val template = if (param != null) defaultValue(param) else "allowed".takeIf { step.otherKeys != null }
            // Without a template, the value is kept even if it is a param reference.
            if (template != null) resolveOr(value, template) else value
        }
    }

    private fun defaultValue(param: ParamDescriptor): String? =
        when (param.type) {
            ParamType.Int, ParamType.Number, ParamType.DurationMs -> "1"
            ParamType.Bool -> "true"
            // Null when the enum lists no values, which leaves the reference in place.
            ParamType.Enum -> param.allowedValues.firstOrNull()
            else -> null
        }

    companion object
}
