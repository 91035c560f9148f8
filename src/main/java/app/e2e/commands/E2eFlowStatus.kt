/*
 * Four serializable flow status values, encoded by their constant names.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eFlowStatus")
enum class E2eFlowStatus {
  PASSED,
  FAILED,
  SKIPPED,
  CANCELLED,
}
