/*
 * Holds the fixed set of the three key names that carry an app id, read through a raw-typed
 * getter.
 */
package app.e2e.commands;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class AppIdKeys {

    private static final Set<String> appIdKeys;

    static {
        appIdKeys = SetsKt.setOf("appId", "androidAppId", "iosAppId");
    }

    public static final Set getAppIdKeys() {
        return appIdKeys;
    }
}
