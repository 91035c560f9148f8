package app.e2e.commands;

/** Checking that the screen is in the expected state. */
public final class AssertionCommands {
  /**
   * Built once when the class loads. Every selector-based assertion reuses
   * SelectorParams.getTextSelectorParams(), so a parameter added there also appears on all of
   * them. assertTextEquals and assertCount put their own parameter after the shared selector ones
   * with CollectionsKt.plus. That call builds a new list and leaves the shared one unchanged.
   * These two are Block entries and carry no value text. assertContainsText's example is written
   * as assertVisible with contains(...), not under its own name. assertThat takes the whole
   * comparison as one string. Its tolerance only loosens == and != between numbers.
   */
  private static final java.util.List<CommandDescriptor> assertionCommands =
      kotlin.collections.CollectionsKt.listOf(
          new CommandDescriptor(
              "assertVisible",
              "Assertions",
              "Check that an element is on screen",
              CallShape.Either,
              SelectorParams.getTextSelectorParams(),
              null,
              null,
              "assertVisible(\"Text\")",
              false,
              "Element text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertNotVisible",
              "Assertions",
              "Check that an element is not on screen",
              CallShape.Either,
              SelectorParams.getTextSelectorParams(),
              null,
              null,
              "assertNotVisible(\"Text\")",
              false,
              "Element text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertChecked",
              "Assertions",
              "Check that a checkbox or switch is checked",
              CallShape.Either,
              SelectorParams.getTextSelectorParams(),
              null,
              null,
              "assertChecked(id(\"rememberMe\"))",
              false,
              "Element text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertNotChecked",
              "Assertions",
              "Check that a checkbox or switch is not checked",
              CallShape.Either,
              SelectorParams.getTextSelectorParams(),
              null,
              null,
              "assertNotChecked(id(\"rememberMe\"))",
              false,
              "Element text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertEnabled",
              "Assertions",
              "Check that an element is enabled",
              CallShape.Either,
              SelectorParams.getTextSelectorParams(),
              null,
              null,
              "assertEnabled(id(\"submit_btn\"))",
              false,
              "Element text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertDisabled",
              "Assertions",
              "Check that an element is disabled",
              CallShape.Either,
              SelectorParams.getTextSelectorParams(),
              null,
              null,
              "assertDisabled(id(\"submit_btn\"))",
              false,
              "Element text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertFocused",
              "Assertions",
              "Check that a field or control has input focus",
              CallShape.Either,
              SelectorParams.getTextSelectorParams(),
              null,
              null,
              "assertFocused(id(\"search_field\"))",
              false,
              "Element text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertContainsText",
              "Assertions",
              "Check that text appears anywhere on screen",
              CallShape.Either,
              kotlin.collections.CollectionsKt.listOf(
                  new ParamDescriptor(
                      "text",
                      ParamType.String,
                      true,
                      null,
                      "Text to find",
                      null,
                      null,
                      null,
                      232,
                      null)),
              null,
              null,
              "assertVisible(contains(\"Expected text\"))",
              false,
              "The text",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertTextEquals",
              "Assertions",
              "Check that an element's text equals a value",
              CallShape.Block,
              kotlin.collections.CollectionsKt.plus(
                  SelectorParams.getTextSelectorParams(),
                  (Iterable<ParamDescriptor>)
                      kotlin.collections.CollectionsKt.listOf(
                          new ParamDescriptor(
                              "expected",
                              ParamType.String,
                              true,
                              null,
                              "Expected text",
                              kotlin.collections.CollectionsKt.listOf("equals"),
                              null,
                              null,
                              200,
                              null))),
              null,
              null,
              "assertText(id(\"price_label\"), equals = \"$9.99\")",
              false,
              null,
              null,
              1888,
              null),
          new CommandDescriptor(
              "assertThat",
              "Assertions",
              "Check a comparison of variables and values, e.g. a balance after a transfer",
              CallShape.Either,
              kotlin.collections.CollectionsKt.listOf(
                  new ParamDescriptor(
                      "that",
                      ParamType.String,
                      true,
                      null,
                      "The comparison, e.g. TOTAL == PRICE * 2",
                      null,
                      null,
                      "TOTAL == PRICE * 2",
                      104,
                      null),
                  new ParamDescriptor(
                      "tolerance",
                      ParamType.Number,
                      false,
                      null,
                      "Numbers this close count as equal for == and !=",
                      null,
                      null,
                      null,
                      236,
                      null)),
              null,
              null,
              "assertThat(BALANCE_AFTER == BALANCE_BEFORE - 100)",
              false,
              "Comparison: ==, !=, <, <=, >, >= between values with + - * /",
              null,
              1376,
              null),
          new CommandDescriptor(
              "assertCount",
              "Assertions",
              "Check how many elements match a selector",
              CallShape.Block,
              kotlin.collections.CollectionsKt.plus(
                  SelectorParams.getTextSelectorParams(),
                  (Iterable<ParamDescriptor>)
                      kotlin.collections.CollectionsKt.listOf(
                          new ParamDescriptor(
                              "count",
                              ParamType.Int,
                              true,
                              null,
                              "Expected number of matches",
                              null,
                              null,
                              null,
                              232,
                              null))),
              null,
              null,
              "assertCount(\"Item\", 3)",
              false,
              null,
              null,
              1888,
              null));

  /**
   * Returns the list built above; every call yields the same instance.
   */
  public static final java.util.List<CommandDescriptor> getAssertionCommands() {
    return assertionCommands;
  }
}
