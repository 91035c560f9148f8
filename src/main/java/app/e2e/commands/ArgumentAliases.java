/*
 * Holds fixed lookup tables for step arguments: short names mapped to prefixed names for random
 * input and crop selectors, the app-related keys, and the named argument keys. All four are built
 * once in the static initializer and returned by raw-typed getters.
 */
package app.e2e.commands;

import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class ArgumentAliases {

    public static final Map<String, String> randomInputAliases;
    public static final Map<String, String> cropAliases;
    public static final Set<String> appKeys;
    public static final Set<String> namedArgumentKeys;

    public static final Map getRandomInputAliases() {
        return randomInputAliases;
    }

    public static final Map getCropAliases() {
        return cropAliases;
    }

    public static final Set getAppKeys() {
        return appKeys;
    }

    public static final Set getNamedArgumentKeys() {
        return namedArgumentKeys;
    }

    static {
        // Maps each short random-input name to its input-prefixed form, e.g. randomEmail to
        // inputRandomEmail.
        randomInputAliases = MapsKt.mapOf(TuplesKt.to("randomEmail", "inputRandomEmail"), TuplesKt.to("randomNumber", "inputRandomNumber"), TuplesKt.to("randomText", "inputRandomText"), TuplesKt.to("randomName", "inputRandomName"));

        cropAliases = MapsKt.mapOf(TuplesKt.to("text", "cropText"), TuplesKt.to("containsText", "cropContainsText"), TuplesKt.to("textRegex", "cropTextRegex"), TuplesKt.to("id", "cropId"), TuplesKt.to("testTag", "cropTestTag"), TuplesKt.to("className", "cropClassName"), TuplesKt.to("index", "cropIndex"));

        // Holds the three app id keys plus clearState, keepFiles and stopApp.
        appKeys = SetsKt.setOf("appId", "androidAppId", "iosAppId", "clearState", "keepFiles", "stopApp");

        // CommandRegistry's flag options are read here, so they must be ready when this class
        // loads; a flag named name or timeout would collapse into one entry, since the result is a
        // set.
        namedArgumentKeys = SetsKt.plus(SetsKt.setOf("name", "timeout"), CommandRegistry.getFlagOptions());
    }
}
