/*
 * Keeps a requested delay between maxMs minus skewAllowanceMs and maxMs, e.g. max 1000, skew 200,
 * requested 100 gives 800.
 */
package app.e2e.commands;

public final class DelayClamp {

    private DelayClamp() {
    }

    public static final DelayClamp INSTANCE = new DelayClamp();

    public final long clampWithin(long maxMs, long skewAllowanceMs, long requestedMs) {
        return Math.max(maxMs - skewAllowanceMs, Math.min(maxMs, requestedMs));
    }

}
