/*
 * Holds one lint warning and formats it with an optional line prefix.
 */
package ge.devtool.app.e2e.engine

data class FlowLintWarning(
    val line: Int?,
    val message: String,
    val costMs: Long? = null,
    val code: String,
    val subject: String? = null,
) {
    fun describe(): String = (if (line != null) "line $line: " else "") + message
}
