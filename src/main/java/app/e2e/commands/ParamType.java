package app.e2e.commands;

/** Type of a command parameter. */
public enum ParamType {
  /**
   * Inside this enum, a bare String means this constant, not java.lang.String.
   */
  String,

  Int,

  Number,

  Bool,

  Enum,

  Selector,

  DurationMs,

  Commands
}
