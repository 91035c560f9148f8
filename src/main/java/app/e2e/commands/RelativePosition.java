/*
 * Lists the relations a selector can use to place one element relative to another, each with the
 * name it is written as and whether it is directional.
 */
package app.e2e.commands;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RelativePosition {
    /**
     * Only below, above, leftOf and rightOf are marked directional; containsChild and siblingOf
     * are not.
     */
    BELOW("below", true),
    ABOVE("above", true),
    LEFT_OF("leftOf", true),
    RIGHT_OF("rightOf", true),
    CONTAINS_CHILD("containsChild", false),
    SIBLING_OF("siblingOf", false);

    private final boolean directional;
    private final String relationName;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    RelativePosition(String relationName, boolean directional) {
        this.relationName = relationName;
        this.directional = directional;
    }

    public final String getRelationName() {
        return this.relationName;
    }

    public final boolean isDirectional() {
        return this.directional;
    }
}
