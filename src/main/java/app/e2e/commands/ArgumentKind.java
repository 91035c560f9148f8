/*
 * Lists the four kinds of argument a command can take, NONE included.
 */
package app.e2e.commands;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ArgumentKind {
    NONE,
    SELECTOR,
    TARGET,
    VALUE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
