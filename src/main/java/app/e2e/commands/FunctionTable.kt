package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsFunctionException

class FunctionTable(val all: List<DsFunction>) {

    /**
     * The key is (scope, name), so the same name may exist in several scopes and once without one.
     */
    private val byName = mutableMapOf<Pair<String?, String>, DsFunction>()

    /** Namespaces that can appear as `namespace.` at a call site. */
    val scopes: Set<String>

    init {
        for (fn in all) {
            // A second declaration with the same scope and name fails and names both places.
            byName.put(fn.scope to fn.name, fn)?.let { previous -> throw DsFunctionException(
                "${fn.file} line ${fn.line}: ${fn.qualifiedName} is already declared in ${previous.file} line ${previous.line}",
            ) }
        }
        // Every scope that declares a function can be used as `namespace.`.
        scopes = all.mapNotNull { it.scope }.toSet()
    }

    fun find(scope: String?, name: String) = byName[scope to name]

    /** Looks [name] up in [scope] first, then among the functions with no scope. */
    fun findWithFallback(scope: String?, name: String) =
        scope?.let { find(it, name) } ?: find(null, name)

    val isEmpty get() = all.isEmpty()

    companion object {
        val EMPTY = FunctionTable(emptyList())
    }
}
