/*
 * Holds one step's outcome: artifacts, events, an attempt number from 1, and an optional warning.
 */
package app.e2e.commands

data class StepResult(
  val artifacts: List<String> = emptyList(),
  val events: List<E2eEvent> = emptyList(),
  val attempt: Int = 1,
  val warning: Failure? = null,
)
