/*
 * Splits one step's measured duration into time buckets using named phase timings. calculate sums
 * the attach, transport, gate-wait and backoff phase times and caps each bucket at the time still
 * left.
 */
package app.e2e.commands

object TimeSplitCalculator {
    private val appKeys = setOf("appLaunchMs", "appStopMs", "clearStateMs", "appInstallMs")

    private val transportKeys = setOf(
        "adbShellMs",
        "adbExecMs",
        "sdkRpcMs",
        "wdaHttpMs",
        "simctlMs",
    )

    private val backoffKeys =
        setOf(
            "pollSleepMs",
            "sleepMs",
            "retryBackoffMs",
        )

    private val attachKeys =
        setOf(
            "wdaEnsureMs",
            "sdkAttachMs",
        )

    // Buckets claim the step duration in order; whatever none of them claims is reported as other time.
    fun calculate(
        stepDurationMs: Long,
        phases: Map<String, Long>,
    ): E2eTimeSplit {
        // A negative duration counts as zero, so every bucket then gets at most zero.
        var remaining = stepDurationMs.coerceAtLeast(0L)

        fun drain(keys: Set<String>): Long {
            // Absent keys count as 0. Example: duration 100, sdkAttachMs 30, adbShellMs 50,
            // sleepMs 40 gives setup 30, device 50, gate 0, wait 20, other 0.
            val take = keys.sumOf { key -> phases[key] ?: 0L }.coerceAtMost(remaining)
            remaining -= take
            return take
        }

        val setupMs = drain(attachKeys)
        val deviceMs = drain(transportKeys)
        val gateWaitMs = drain(setOf("wdaGateWaitMs"))
        val waitMs = drain(backoffKeys)

        return E2eTimeSplit(
            setupMs = setupMs,
            deviceMs = deviceMs,
            gateWaitMs = gateWaitMs,
            waitMs = waitMs,
            otherMs = remaining,
        )
    }

    /**
     * calculate never drains these app keys, so launch, stop, clear-state or install time there
     * ends up in otherMs.
     */
    fun getAppKeys(): Set<String> = appKeys

    fun sumOf(
        meta: Map<String, Long>,
        keys: Set<String>,
    ): Long = keys.sumOf { meta[it] ?: 0L }
}
