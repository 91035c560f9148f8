/*
 * Records one usage as a file name, a line number and its text.
 */
package app.e2e.commands

data class DsUsage(
    val file: String,
    val line: Int,
    val text: String
)
