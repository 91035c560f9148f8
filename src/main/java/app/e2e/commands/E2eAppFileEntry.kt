package app.e2e.commands

/**
 * Modification times are whole seconds, so differences under a second are lost.
 */
data class E2eAppFileEntry(
    val path: String,
    /** Seconds since the epoch. */
    val modifiedEpochSeconds: Long
)
