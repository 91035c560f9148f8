/*
 * Holds one command's poll sleep time, located by flow, command and step.
 */
package app.e2e.commands

data class SlowPoll(
    val flowId: String,
    val commandId: String,
    val step: String,
    val line: Int?,
    val pollMs: Long,
    val unit: String? = null,
)
