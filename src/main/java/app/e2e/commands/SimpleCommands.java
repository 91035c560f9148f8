/*
 * Holds the names of fourteen commands, such as darkMode, wifiOff and screenshot, in a set.
 */
package app.e2e.commands;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SimpleCommands {

    static final Set<String> simpleCommandNames = SetsKt.setOf("darkMode", "lightMode", "wifiOn", "wifiOff", "airplaneOn", "airplaneOff", "fingerprint", "clearAppData", "resetPermissions", "disableAnimations", "enableAnimations", "screenshot", "recordScreen", "gpsLocation");

    public static final Set<String> getSimpleCommandNames() {
        return simpleCommandNames;
    }
}
