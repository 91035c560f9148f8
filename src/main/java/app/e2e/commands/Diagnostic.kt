package app.e2e.commands

/**
 * A diagnostic message for a range of the script.
 */
data class Diagnostic(
    val line: Int,
    val column: Int,
    val start: Int,
    val end: Int,
    val message: String,
    val severity: Severity = Severity.ERROR,
    val code: String? = null,
)
