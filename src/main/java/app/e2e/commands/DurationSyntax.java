/*
 * Holds the two-character operators and a table of milliseconds per duration unit.
 */
package app.e2e.commands;

import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class DurationSyntax {

    private static final Set<String> operators;
    private static final Map<String, Long> durationUnits;

    public static final Set getOperators() {
        return operators;
    }

    public static final Map getDurationUnits() {
        return durationUnits;
    }

    static {
        operators = SetsKt.setOf("==", "!=", "<=", ">=", "&&", "||");
        // Each entry is the number of milliseconds in one unit, so 2 with s is 2000 ms and 1 with
        // m is 60000 ms.
        durationUnits = MapsKt.mapOf(TuplesKt.to("ms", 1L), TuplesKt.to("s", 1000L), TuplesKt.to("m", 60000L));
    }
}
