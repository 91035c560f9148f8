/*
 * Builds fixed tables of parameter descriptors that commands share for picking a UI element,
 * starting a swipe, cropping a screenshot and handling failure, along with the allowed direction
 * and platform strings. The larger tables are assembled from smaller ones with plus, so the
 * general selector set ends with the relative-position entries, the text set puts "text" in front
 * of it, and the point set appends "point" after that. Every table is built once, during static
 * initialization in declaration order, and the getters return those same list objects on every
 * call. Some entries carry a list of extra key names, such as "nth" beside "index".
 */
package app.e2e.commands;

/**
 * Only static fields and getters, so callers use the class without creating an instance.
 */
public final class SelectorParams {
  /**
   * Two failure-handling entries, "optional" and "retryOnFail", kept apart from the selector
   * tables so that a command can add them whether or not it targets an element. "optional" is the
   * only entry in this class with a non-null seventh argument, the string "false".
   */
  private static final java.util.List<ParamDescriptor> optionalParams =
      kotlin.collections.CollectionsKt.listOf(
          new ParamDescriptor(
              "optional",
              ParamType.Bool,
              false,
              null,
              "A failure is reported as a warning and the flow continues",
              null,
              "false",
              null,
              172,
              null),
          new ParamDescriptor(
              "retryOnFail",
              ParamType.Int,
              false,
              null,
              "Run the command again up to this many times when it fails",
              null,
              null,
              null,
              236,
              null));
  /**
   * Directions are plain upper-case strings rather than an enum. A value written in another case,
   * such as "up", is not among these four entries.
   */
  private static final java.util.List<String> directions =
      kotlin.collections.CollectionsKt.listOf("UP", "DOWN", "LEFT", "RIGHT");
  /**
   * Exactly two platform names. The selector descriptions below refer to the same pair when they
   * say what "id" means on each side.
   */
  private static final java.util.List<String> platforms =
      kotlin.collections.CollectionsKt.listOf("Android", "iOS");
  /**
   * The six relative-position entries take nested selectors (ParamType.Selector) rather than plain
   * strings, so an anchor can be described with the full selector set, recursively. This field
   * must stay declared above selectorParams, because that initializer reads it and static fields
   * are initialized top to bottom.
   */
  private static final java.util.List<ParamDescriptor> relativeSelectorParams =
      kotlin.collections.CollectionsKt.listOf(
          new ParamDescriptor(
              "below",
              ParamType.Selector,
              false,
              null,
              "Element lies below this anchor; nearest first",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "above",
              ParamType.Selector,
              false,
              null,
              "Element lies above this anchor; nearest first",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "leftOf",
              ParamType.Selector,
              false,
              null,
              "Element lies left of this anchor; nearest first",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "rightOf",
              ParamType.Selector,
              false,
              null,
              "Element lies right of this anchor; nearest first",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "containsChild",
              ParamType.Selector,
              false,
              null,
              "Element has a direct child matching this selector",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "siblingOf",
              ParamType.Selector,
              false,
              null,
              "Element shares a parent with an element matching this selector",
              null,
              null,
              null,
              236,
              null));
  /**
   * General selector set: the 15 entries listed here followed by the 6 relative entries, 21 in
   * all, in that order. It has no "text" entry; the variant with "text" is textSelectorParams.
   * Only label, index, childOf, childOfId, childOfTestTag and childOfClassName carry extra names
   * here; for example childOf also lists childOfText, ancestor and ancestorText. childOf is a
   * Selector while its siblings childOfId, childOfTestTag and childOfClassName are plain strings
   * for the common single-attribute case.
   */
  private static final java.util.List<ParamDescriptor> selectorParams =
      kotlin.collections.CollectionsKt.plus(
          kotlin.collections.CollectionsKt.listOf(
              new ParamDescriptor(
                  "id",
                  ParamType.String,
                  false,
                  null,
                  "Resource id (Android) or accessibility identifier (iOS)",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "testTag",
                  ParamType.String,
                  false,
                  null,
                  "Compose test tag",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "containsText",
                  ParamType.String,
                  false,
                  null,
                  "Text the element contains",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "textRegex",
                  ParamType.String,
                  false,
                  null,
                  "Regex the element text matches",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "label",
                  ParamType.String,
                  false,
                  null,
                  "Accessibility label (content description) or a text field's label, placeholder or hint",
                  kotlin.collections.CollectionsKt.listOf("placeholder", "hint"),
                  null,
                  null,
                  204,
                  null),
              new ParamDescriptor(
                  "className",
                  ParamType.String,
                  false,
                  null,
                  "Element class name",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "index",
                  ParamType.Int,
                  false,
                  null,
                  "0-based index when several elements match",
                  kotlin.collections.CollectionsKt.listOf("nth"),
                  null,
                  null,
                  204,
                  null),
              new ParamDescriptor(
                  "enabled",
                  ParamType.Bool,
                  false,
                  null,
                  "Match only enabled (true) or disabled (false) elements",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "clickable",
                  ParamType.Bool,
                  false,
                  null,
                  "Match only clickable (true) or non-clickable (false) elements",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "visible",
                  ParamType.Bool,
                  false,
                  null,
                  "Match only visible (true) or hidden (false) elements",
                  null,
                  null,
                  null,
                  236,
                  null),
              new ParamDescriptor(
                  "childOf",
                  ParamType.Selector,
                  false,
                  null,
                  "Ancestor the element must be inside: its text, or a nested selector",
                  kotlin.collections.CollectionsKt.listOf(
                      "childOfText", "ancestor", "ancestorText"),
                  null,
                  null,
                  204,
                  null),
              new ParamDescriptor(
                  "childOfId",
                  ParamType.String,
                  false,
                  null,
                  "Id of an ancestor the element must be inside",
                  kotlin.collections.CollectionsKt.listOf("ancestorId"),
                  null,
                  null,
                  204,
                  null),
              new ParamDescriptor(
                  "childOfTestTag",
                  ParamType.String,
                  false,
                  null,
                  "Test tag of an ancestor the element must be inside",
                  kotlin.collections.CollectionsKt.listOf("ancestorTestTag"),
                  null,
                  null,
                  204,
                  null),
              new ParamDescriptor(
                  "childOfClassName",
                  ParamType.String,
                  false,
                  null,
                  "Class name of an ancestor the element must be inside",
                  kotlin.collections.CollectionsKt.listOf("ancestorClassName"),
                  null,
                  null,
                  204,
                  null),
              new ParamDescriptor(
                  "excludeSubtreesUnder",
                  ParamType.String,
                  false,
                  null,
                  "Comma-separated class names whose descendants are ignored",
                  null,
                  null,
                  null,
                  236,
                  null)),
          relativeSelectorParams);
  /**
   * plus returns a new list with "text" first and then the 21 selector entries, 22 in all, so
   * selectorParams itself is left unchanged. Its initializer reads selectorParams, so it has to
   * come after it in the file.
   */
  private static final java.util.List<ParamDescriptor> textSelectorParams =
      kotlin.collections.CollectionsKt.plus(
          kotlin.collections.CollectionsKt.listOf(
              new ParamDescriptor(
                  "text",
                  ParamType.String,
                  false,
                  null,
                  "Element text",
                  kotlin.collections.CollectionsKt.listOf("element"),
                  null,
                  null,
                  204,
                  null)),
          selectorParams);
  /**
   * The text set followed by "point", 23 entries, with "point" last. The point value is a String,
   * not a Selector, and its description allows either pixels such as "120,480" or percentages such
   * as "50%,75%". Declared after textSelectorParams for the same initialization-order reason as
   * the tables above.
   */
  private static final java.util.List<ParamDescriptor> pointSelectorParams =
      kotlin.collections.CollectionsKt.plus(
          textSelectorParams,
              kotlin.collections.CollectionsKt.listOf(
                  new ParamDescriptor(
                      "point",
                      ParamType.String,
                      false,
                      null,
                      "Screen point \"x,y\" in pixels or \"50%,75%\", instead of an element",
                      null,
                      null,
                      null,
                      236,
                      null)));
  /**
   * Six start-element keys for a swipe, each with the "from" prefix so they do not collide with
   * the element keys a command may also accept. None of them carries extra names.
   */
  private static final java.util.List<ParamDescriptor> swipeParams =
      kotlin.collections.CollectionsKt.listOf(
          new ParamDescriptor(
              "from",
              ParamType.Selector,
              false,
              null,
              "Element the gesture starts on: its text, or a nested selector",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromText",
              ParamType.String,
              false,
              null,
              "Text of the element the gesture starts on",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromId",
              ParamType.String,
              false,
              null,
              "Id of the element the gesture starts on",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromTestTag",
              ParamType.String,
              false,
              null,
              "Test tag of the element the gesture starts on",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromTextRegex",
              ParamType.String,
              false,
              null,
              "Regex for the text of the element the gesture starts on",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromIndex",
              ParamType.Int,
              false,
              null,
              "0-based index when several start elements match",
              null,
              null,
              null,
              236,
              null));
  /**
   * The same six keys, in the same order, as swipeParams. The difference is the extra names:
   * fromId also lists "id", fromTestTag lists "testTag", and fromIndex lists "index" and "nth".
   * This lets a swipe's start element be written with the unprefixed keys used elsewhere. Because
   * these overlap with entries in selectorParams, this table and selectorParams would both list
   * "id" if combined.
   */
  private static final java.util.List<ParamDescriptor> swipeIdParams =
      kotlin.collections.CollectionsKt.listOf(
          new ParamDescriptor(
              "from",
              ParamType.Selector,
              false,
              null,
              "Element the gesture starts on: its text, or a nested selector",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromText",
              ParamType.String,
              false,
              null,
              "Text of the element the gesture starts on",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromId",
              ParamType.String,
              false,
              null,
              "Id of the element the gesture starts on",
              kotlin.collections.CollectionsKt.listOf("id"),
              null,
              null,
              204,
              null),
          new ParamDescriptor(
              "fromTestTag",
              ParamType.String,
              false,
              null,
              "Test tag of the element the gesture starts on",
              kotlin.collections.CollectionsKt.listOf("testTag"),
              null,
              null,
              204,
              null),
          new ParamDescriptor(
              "fromTextRegex",
              ParamType.String,
              false,
              null,
              "Regex for the text of the element the gesture starts on",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "fromIndex",
              ParamType.Int,
              false,
              null,
              "0-based index when several start elements match",
              kotlin.collections.CollectionsKt.listOf("index", "nth"),
              null,
              null,
              204,
              null));
  /**
   * Seven crop keys, each with the "crop" prefix, covering text, contained text, regex, id, test
   * tag, class name and a 0-based index. There is no point or relative-position option here,
   * unlike the element selector tables.
   */
  private static final java.util.List<ParamDescriptor> cropParams =
      kotlin.collections.CollectionsKt.listOf(
          new ParamDescriptor(
              "cropText",
              ParamType.String,
              false,
              null,
              "Crop to the element with this text",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "cropContainsText",
              ParamType.String,
              false,
              null,
              "Crop to the element containing this text",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "cropTextRegex",
              ParamType.String,
              false,
              null,
              "Crop to the element whose text matches this regex",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "cropId",
              ParamType.String,
              false,
              null,
              "Crop to the element with this id",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "cropTestTag",
              ParamType.String,
              false,
              null,
              "Crop to the element with this test tag",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "cropClassName",
              ParamType.String,
              false,
              null,
              "Crop to the element with this class name",
              null,
              null,
              null,
              236,
              null),
          new ParamDescriptor(
              "cropIndex",
              ParamType.Int,
              false,
              null,
              "0-based index when several crop elements match",
              null,
              null,
              null,
              236,
              null));

  /**
   * Returns the shared directions list itself, not a copy.
   */
  public static final java.util.List<String> getDirections() {
    return directions;
  }

  /**
   * Returns the same two-element platform list on every call.
   */
  public static final java.util.List<String> getPlatforms() {
    return platforms;
  }

  /**
   * Failure-handling entries for a command to append to its own parameters. The list object is
   * shared, so a change made through one caller would be seen by every other caller.
   */
  public static final java.util.List<ParamDescriptor> getOptionalParams() {
    return optionalParams;
  }

  /**
   * Returns the 21-entry general selector set, without "text" and without "point".
   */
  public static final java.util.List<ParamDescriptor> getSelectorParams() {
    return selectorParams;
  }

  /**
   * Returns the 22-entry set whose first entry is "text".
   */
  public static final java.util.List<ParamDescriptor> getTextSelectorParams() {
    return textSelectorParams;
  }

  /**
   * Returns the 23-entry set whose last entry is "point". Its first 22 entries are, in order, the
   * same descriptor objects as in textSelectorParams, because plus copies references rather than
   * building new descriptors.
   */
  public static final java.util.List<ParamDescriptor> getPointSelectorParams() {
    return pointSelectorParams;
  }

  /**
   * Returns the swipe start keys without any extra names, for commands that must keep "id",
   * "testTag" and "index" free for other uses.
   */
  public static final java.util.List<ParamDescriptor> getSwipeParams() {
    return swipeParams;
  }

  /**
   * Returns the swipe start keys in which "id", "testTag", "index" and "nth" are also listed as
   * extra names.
   */
  public static final java.util.List<ParamDescriptor> getSwipeIdParams() {
    return swipeIdParams;
  }

  /**
   * Returns the seven crop entries; each is a plain String or Int, none a nested selector.
   */
  public static final java.util.List<ParamDescriptor> getCropParams() {
    return cropParams;
  }
}
