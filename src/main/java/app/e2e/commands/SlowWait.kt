/*
 * Holds one command's wasted wait time and the reasons for each miss.
 */
package app.e2e.commands

data class SlowWait(
    val flowId: String,
    val commandId: String,
    val step: String,
    val line: Int?,
    val wastedMs: Long,
    val misses: List<String>,
    val unit: String? = null,
)
