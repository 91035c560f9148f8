/*
 * Lists three severity levels in order: ERROR, WARNING, HINT.
 */
package app.e2e.commands;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Severity {
    ERROR, WARNING, HINT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
