/*
 * Declares the flow-control commands as static data, with nothing here running a command. Each
 * CommandDescriptor pairs a command name and the shared "Flow Control" category with help text, a
 * CallShape, its ParamDescriptor list and an example call. Callers read the list through
 * getFlowCommands, which hands back the single list built when the class initializes. Some
 * parameter lists are taken from SelectorParams, so that class is read while this one initializes.
 */
package app.e2e.commands;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Holds no instance state. The one static list is its only data, and its ten entries keep the
 * order in which they are written below.
 */
public final class FlowCommands {

  /**
   * Returns the field itself, so every call gets the same list object rather than a new one. The
   * getter is written above the field, but that order does not matter: invoking a static method
   * first runs the class's static initializer, so the list is already set when the return line
   * executes.
   */
  public static List<CommandDescriptor> getFlowCommands() {
    return flowCommands;
  }

  /**
   * Each entry sets the later slot that holds a short value hint, such as "true or false",
   * according to its CallShape. All Either entries and the one Scalar entry fill it, while the
   * Block and Bare entries leave it null. The parameter lists follow fixed patterns. Every
   * Commands-typed parameter is marked required. The fourth ParamDescriptor argument is non-null
   * only for the Enum-typed platform parameters, which take their allowed values from
   * SelectorParams.getPlatforms(). The forEach list is the text selector parameters followed by
   * its commands parameter, because CollectionsKt.plus appends the second list to the first. The
   * "import" and "if" entries pass null instead of a parameter list.
   */
  private static final List<CommandDescriptor> flowCommands =
      CollectionsKt.listOf(
          new CommandDescriptor(
              "retry",
              "Flow Control",
              "Run commands again until they pass",
              CallShape.Block,
              CollectionsKt.listOf(
                  new ParamDescriptor(
                      "times",
                      ParamType.Int,
                      false,
                      null,
                      "Max attempts",
                      null,
                      "3",
                      null,
                      172,
                      null),
                  new ParamDescriptor(
                      "commands",
                      ParamType.Commands,
                      true,
                      null,
                      "Commands to run, one per line, indented under `commands:`",
                      null,
                      null,
                      null,
                      232,
                      null)),
              null,
              null,
              "retry {\n    tap(\"Submit\")\n}",
              false,
              null,
              null,
              1888,
              null),
          new CommandDescriptor(
              "forEach",
              "Flow Control",
              "Run commands once for each element a selector matches",
              CallShape.Block,
              CollectionsKt.plus(
                  SelectorParams.getTextSelectorParams(),
                  CollectionsKt.listOf(
                      new ParamDescriptor(
                          "commands",
                          ParamType.Commands,
                          true,
                          null,
                          "Commands to run for each element, indented under `commands:`;"
                              + " ${item.text} is its text",
                          null,
                          null,
                          null,
                          232,
                          null))),
              null,
              null,
              "forEach(regex(\"Item.*\")) {\n    log(\"${item.text}\")\n}",
              false,
              null,
              null,
              1888,
              null),
          new CommandDescriptor(
              "setLanguage",
              "Flow Control",
              "Resolve @prefix.key translations in another language for the rest of the run,"
                  + " including later units and scenarios. Only Acme Runner's lookup changes, not"
                  + " the device or app language",
              CallShape.Either,
              CollectionsKt.listOf(
                  new ParamDescriptor(
                      "app",
                      ParamType.String,
                      false,
                      null,
                      "Translation app name, id or prefix; omit for every app",
                      null,
                      null,
                      null,
                      236,
                      null),
                  new ParamDescriptor(
                      "language",
                      ParamType.String,
                      true,
                      null,
                      "Language name or code (e.g. Spanish, es)",
                      null,
                      null,
                      null,
                      232,
                      null)),
              null,
              null,
              "setLanguage(\"Spanish\")",
              false,
              "Language name or code",
              null,
              1376,
              null),
          new CommandDescriptor(
              "dismissInterruptingDialogs",
              "Flow Control",
              "From this line on (true) or off (false): a tap that a dialog or sheet intercepts"
                  + " closes it (Back on Android, the in-app SDK's dismiss on iOS) and taps again."
                  + " Off: the tap fails. Off by default; carries into later units of the run."
                  + " Assertions never close anything. Android and iOS in-app SDK drivers only",
              CallShape.Either,
              CollectionsKt.listOf(
                  new ParamDescriptor(
                      "enabled",
                      ParamType.Bool,
                      true,
                      null,
                      "true closes an intercepting dialog and taps again, false fails the tap",
                      null,
                      null,
                      null,
                      232,
                      null)),
              null,
              null,
              "dismissInterruptingDialogs(true)",
              false,
              "true or false",
              null,
              1376,
              null),
          new CommandDescriptor(
              "import",
              "Flow Control",
              "From this line on, bare @key reads this param profile, also in the later steps and"
                  + " scenarios of the run; another use(...) switches profiles."
                  + " @profile.<profile>.<key> reads one key of any profile",
              CallShape.Scalar,
              null,
              null,
              null,
              "use(@profile.staging)",
              false,
              "@profile.<profile>",
              null,
              1392,
              null),
          new CommandDescriptor(
              "log",
              "Flow Control",
              "Write a message to the run log",
              CallShape.Either,
              CollectionsKt.listOf(
                  new ParamDescriptor(
                      "message",
                      ParamType.String,
                      true,
                      null,
                      "Message",
                      null,
                      null,
                      null,
                      232,
                      null)),
              null,
              null,
              "log(\"About to submit\")",
              false,
              "The message",
              null,
              1376,
              null),
          new CommandDescriptor(
              "shell",
              "Flow Control",
              "Run an adb shell (Android) or allowed simctl (iOS simulator) command on the run's"
                  + " device",
              CallShape.Either,
              CollectionsKt.listOf(
                  new ParamDescriptor(
                      "command",
                      ParamType.String,
                      true,
                      null,
                      "Command line",
                      null,
                      null,
                      null,
                      232,
                      null)),
              null,
              null,
              "shell(\"settings get system screen_brightness\")",
              false,
              "The command",
              null,
              1376,
              null),
          new CommandDescriptor(
              "skipIf",
              "Flow Control",
              "Skip the rest of the flow when a condition holds",
              CallShape.Block,
              CollectionsKt.listOf(
                  new ParamDescriptor(
                      "visible",
                      ParamType.Selector,
                      false,
                      null,
                      "Skip if this element is on screen: its text, or a nested selector",
                      null,
                      null,
                      null,
                      236,
                      null),
                  new ParamDescriptor(
                      "notVisible",
                      ParamType.Selector,
                      false,
                      null,
                      "Skip if this element is not on screen: its text, or a nested selector",
                      null,
                      null,
                      null,
                      236,
                      null),
                  new ParamDescriptor(
                      "platform",
                      ParamType.Enum,
                      false,
                      SelectorParams.getPlatforms(),
                      "Skip only on this platform",
                      null,
                      null,
                      null,
                      228,
                      null),
                  new ParamDescriptor(
                      "timeout",
                      ParamType.DurationMs,
                      false,
                      null,
                      "Max wait in ms for visible / notVisible to hold; 0 checks once (default:"
                          + " the run's wait timeout)",
                      null,
                      null,
                      null,
                      236,
                      null)),
              null,
              CollectionsKt.listOf(SetsKt.setOf("visible", "notVisible")),
              "skipIf(visible(\"Already logged in\"))",
              false,
              null,
              null,
              1824,
              null),
          new CommandDescriptor(
              "runIf",
              "Flow Control",
              "Run commands only when a condition holds. visible / notVisible is checked once,"
                  + " right away, unless `timeout` is set",
              CallShape.Block,
              CollectionsKt.listOf(
                  new ParamDescriptor(
                      "visible",
                      ParamType.Selector,
                      false,
                      null,
                      "Run if this element is on screen: its text, or a nested selector",
                      null,
                      null,
                      null,
                      236,
                      null),
                  new ParamDescriptor(
                      "notVisible",
                      ParamType.Selector,
                      false,
                      null,
                      "Run if this element is not on screen: its text, or a nested selector",
                      null,
                      null,
                      null,
                      236,
                      null),
                  new ParamDescriptor(
                      "platform",
                      ParamType.Enum,
                      false,
                      SelectorParams.getPlatforms(),
                      "Run only on this platform",
                      null,
                      null,
                      null,
                      228,
                      null),
                  new ParamDescriptor(
                      "timeout",
                      ParamType.DurationMs,
                      false,
                      null,
                      "Max wait in ms for visible / notVisible to hold. Without it, or 0, one"
                          + " immediate check",
                      null,
                      null,
                      null,
                      236,
                      null),
                  new ParamDescriptor(
                      "commands",
                      ParamType.Commands,
                      true,
                      null,
                      "Commands to run, one per line, indented under `commands:`",
                      null,
                      null,
                      null,
                      232,
                      null)),
              null,
              CollectionsKt.listOf(SetsKt.setOf("visible", "notVisible")),
              "if (visible(\"Welcome\")) {\n    tap(\"Continue\")\n}",
              false,
              null,
              null,
              1824,
              null),
          new CommandDescriptor(
              "if",
              "Flow Control",
              "Run the indented commands when a condition holds (`if (cond):`), else the `else:`"
                  + " branch; conditions: platform, visible, permissions, or comparisons of"
                  + " variables (`BALANCE < 100`)",
              CallShape.Bare,
              null,
              null,
              null,
              "if (platform == ios) {\n    tap(\"Allow\")\n} else {\n    tap(\"OK\")\n}",
              false,
              null,
              null,
              1904,
              null));
}
