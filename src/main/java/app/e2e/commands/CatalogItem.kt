package app.e2e.commands

/** One selector function or modifier in the docs: shown as `name(params)`, or `.name(params)` when [isMethod]. */
data class CatalogItem(val name: String, val params: String, val description: String, val isMethod: Boolean)
