/*
 * Immutable value holder grouping run, session, platform, index and server URL; equality compares
 * every field.
 */
package app.e2e.commands

data class PortAllocationRequest(
    val runId: String,
    val sessionId: String,
    val platform: TargetPlatform,
    val sessionIndex: Int,
    val serverUrl: String,
)
