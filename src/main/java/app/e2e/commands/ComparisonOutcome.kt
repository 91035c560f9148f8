package app.e2e.commands

/**
 * Outcome of a comparison: whether it [holds], the text [shown] for it, and an optional
 * [detail].
 */
data class ComparisonOutcome(
    val holds: Boolean,
    val shown: String,
    val detail: String? = null,
)
