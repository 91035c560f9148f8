package app.e2e.commands;

/** How a command's value is written: name only, a scalar value, a block of parameters, or either. */
public enum CallShape {
  Bare,
  Scalar,
  Block,
  /**
   * Either entries here carry both a parameter list and value text.
   */
  Either
}
