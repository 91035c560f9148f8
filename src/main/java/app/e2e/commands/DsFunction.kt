package app.e2e.commands

/**
 * A named function: its optional [scope], [name], [params] and [body], together with
 * the [file] and [line] it was declared at and where its body starts.
 */
data class DsFunction(
    val scope: String?,
    val name: String,
    val params: List<FunctionParam>,
    val body: String,
    val file: String,
    val line: Int,
    val bodyLine: Int,
    val bodyOffset: Int,
) {
    /**
     * For scope "ui" and name "tap", this gives "ui.tap".
     */
    val qualifiedName: String get() = if (scope != null) "$scope.$name" else name
}
