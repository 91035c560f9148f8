/*
 * Builds the fixed documentation list for selectors: each entry holds a name, an example and a
 * description, and is made either by primaryDoc or by modifierDoc. The list is built once in the
 * static initializer and returned as is by the getter.
 */
package app.e2e.commands;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SelectorDocs {

    private static final List<CatalogItem> selectorDocs;

    public static final List<CatalogItem> getSelectorDocs() {
        return selectorDocs;
    }

    static {
        // Nine primary entries, text through point, come first, then twelve modifier entries,
        // index through excluding. any, enabled, clickable and visible have an empty example, and
        // the regex example holds its backslash doubled, as written inside a quoted string.
        selectorDocs = CollectionsKt.listOf(new CatalogItem[]{primaryDoc("text", "\"Login\"", "Element with exactly this text (a plain string means the same)"), primaryDoc("contains", "\"Log\"", "Element whose text contains this"), primaryDoc("regex", "\"^Order #\\\\d+$\"", "Element whose text matches the regular expression"), primaryDoc("id", "\"login_btn\"", "Resource id (Android) or accessibility identifier (iOS)"), primaryDoc("testTag", "\"login\"", "Compose test tag"), primaryDoc("label", "\"Email\"", "Accessibility label, or a text field's label, placeholder or hint"), primaryDoc("className", "\"android.widget.Button\"", "Class name"), primaryDoc("any", "", "Any element: only the modifiers after it narrow it"), primaryDoc("point", "540, 1200", "A screen point, in pixels or percent (taps and gestures only)"), modifierDoc("index", "0", "0-based, when several match"), modifierDoc("below", "element", "Nearest element below this one"), modifierDoc("above", "element", "Nearest element above this one"), modifierDoc("leftOf", "element", "Nearest element left of this one"), modifierDoc("rightOf", "element", "Nearest element right of this one"), modifierDoc("childOf", "element", "Inside this element"), modifierDoc("containsChild", "element", "Has this element inside it"), modifierDoc("siblingOf", "element", "Shares a parent with this element"), modifierDoc("enabled", "", "Only enabled elements (enabled(false): only disabled ones)"), modifierDoc("clickable", "", "Only clickable elements"), modifierDoc("visible", "", "Only elements on screen"), modifierDoc("excluding", "\"ClassA\"", "Ignore elements under subtrees of these classes")});
    }

    /**
     * Differs from modifierDoc only in passing false as the fourth CatalogItem argument.
     */
    private static final CatalogItem primaryDoc(String name, String ex, String d) {
        return new CatalogItem(name, ex, d, false);
    }

    /**
     * Differs from primaryDoc only in passing true as the fourth CatalogItem argument.
     */
    private static final CatalogItem modifierDoc(String name, String ex, String d) {
        return new CatalogItem(name, ex, d, true);
    }
}
