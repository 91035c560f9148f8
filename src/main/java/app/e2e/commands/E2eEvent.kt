/*
 * Declares the sealed base of run events; each event names its run and an optional
 * epoch-millisecond timestamp.
 */
package app.e2e.commands

import kotlinx.serialization.Serializable

/** Base of the run's events; each is tagged in JSON by its `@SerialName`. */
@Serializable
sealed class E2eEvent {
    abstract val runId: String
    abstract val timestampEpochMs: Long?
}
