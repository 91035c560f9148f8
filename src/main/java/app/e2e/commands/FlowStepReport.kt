package app.e2e.commands

/**
 * The report of a step that timed out: the reason, the diagnostics read from the driver, and the
 * step's duration, timing and command text.
 */
data class FlowStepReport(
    val detail: String,
    val screenshotPath: String?,
    val hierarchyPath: String?,
    val durationMs: Long?,
    val timing: E2eStepTiming,
    val sourceText: String?,
)
