package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name keeps the engine package path, not this package; changing it changes the serialized
 * descriptor name.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eSwipeDirection")
public enum class SwipeDirection {
  UP,
  DOWN,
  LEFT,
  RIGHT,
  ;

  public companion object {
    /** Parses a direction name (case-insensitive). Returns null on an unrecognised value. */
    public fun parse(value: String): SwipeDirection? =
        when (value.trim().uppercase()) {
          "UP" -> UP
          "DOWN" -> DOWN
          "LEFT" -> LEFT
          "RIGHT" -> RIGHT
          else -> null
        }
  }
}
