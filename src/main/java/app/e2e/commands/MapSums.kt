package app.e2e.commands

/** Sum two string→long maps key by key, returning a new map. Returns [a] unchanged when [b] empty. */
fun sumLongsWith(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
    // The result can be the caller's own map [a], not a copy, so callers must not rely on getting
    // a new map.
    if (b.isEmpty()) return a
    val result = a.toMutableMap()
    // A key missing from a counts as zero: {x=2} plus {x=3, y=1} gives {x=5, y=1}.
    for ((key, value) in b) result[key] = (result[key] ?: 0L) + value
    return result
}

/** Sum two string→int maps key by key, returning a new map. Returns [a] unchanged when [b] empty. */
@JvmName("sumIntsWith")
fun sumIntsWith(a: Map<String, Int>, b: Map<String, Int>): Map<String, Int> {
    if (b.isEmpty()) return a
    val result = a.toMutableMap()
    // Same merge for Int values. A key only in b keeps its value from b.
    for ((key, value) in b) result[key] = (result[key] ?: 0) + value
    return result
}

/** Sum two time splits field by field. */
operator fun E2eTimeSplit.plus(other: E2eTimeSplit): E2eTimeSplit {
    return E2eTimeSplit(
        setupMs = setupMs + other.setupMs,
        deviceMs = deviceMs + other.deviceMs,
        gateWaitMs = gateWaitMs + other.gateWaitMs,
        waitMs = waitMs + other.waitMs,
        otherMs = otherMs + other.otherMs,
    )
}
