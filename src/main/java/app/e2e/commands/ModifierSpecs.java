/*
 * Holds the two visibility keywords and, for each of retry, forEach and skipIf, the argument names
 * it accepts.
 */
package app.e2e.commands;

import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class ModifierSpecs {

    public static final Set<String> visibilityValues;
    public static final Map<String, Set<String>> modifierArguments;

    static {
        visibilityValues = SetsKt.setOf("visible", "notVisible");

        // Each modifier takes CommandRegistry's flag options and only retry adds times; the
        // registry's options are read here, so they must be ready first.
        modifierArguments = MapsKt.mapOf(TuplesKt.to("retry", SetsKt.plus(SetsKt.setOf("times"), CommandRegistry.getFlagOptions())), TuplesKt.to("forEach", CommandRegistry.getFlagOptions()), TuplesKt.to("skipIf", CommandRegistry.getFlagOptions()));
    }

    public static final Map getModifierArguments() {
        return modifierArguments;
    }

    public static final Set getVisibilityValues() {
        return visibilityValues;
    }
}
