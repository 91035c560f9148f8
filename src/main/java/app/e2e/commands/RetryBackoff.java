/*
 * Computes a retry delay that doubles with each attempt and never exceeds the cap.
 */
package app.e2e.commands;

import kotlin.ranges.RangesKt;

public final class RetryBackoff {

    private RetryBackoff() {
    }

    public static final RetryBackoff INSTANCE = new RetryBackoff();

    // Doubles a 50 ms base delay per attempt, capped at maxMs.
    public final long cappedDelay(int attempt, long maxMs) {
        // A cap at or below the 50 ms base is returned as is, with a negative cap raised to 0.
        if (maxMs <= 50L) {
            return Math.max(maxMs, 0L);
        }
        // Capping the attempt at 30 keeps the shift within long range; attempt 3 gives 50 << 3 =
        // 400 ms.
        long backoff = 50L << RangesKt.coerceIn(attempt, 0, 30);
        if (backoff <= 0) {
            return maxMs;
        }
        return Math.min(backoff, maxMs);
    }

}
