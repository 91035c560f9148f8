/*
 * Lists iOS, Android and both as platforms, each paired with an emoji and a display label.
 */
package app.e2e.commands;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Platform {
    IOS("🍎", "iOS"),
    ANDROID("🤖", "Android"),
    BOTH("📱", "Both");
    private final String emoji;
    private final String label;

    Platform(String emoji, String label) {
        this.emoji = emoji;
        this.label = label;
    }

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
