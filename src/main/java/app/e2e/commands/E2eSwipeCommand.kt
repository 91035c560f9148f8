/*
 * Defines the serializable "swipe" command, whose direction, start selector and duration default
 * to null, so decoding accepts input that omits any of them; the code here supplies no fallback
 * values.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Swipe command; direction, start and duration are all optional. */
@Serializable
@SerialName("swipe")
public data class SwipeCommand(
  override val commandId: String,
  override val source: E2eSourceLocation = E2eSourceLocation(),
  val direction: SwipeDirection? = null,
  val from: E2eElementSelector? = null,
  val durationMs: Long? = null,
) : E2eCommand() {
  /**
   * Repeats the "swipe" serial name, which must be kept in step by hand if either is renamed.
   */
  override val commandType: String = "swipe"
}
