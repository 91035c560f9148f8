/*
 * Copies a completed or failed command event's phases, counts, retry reasons and wait misses into
 * an E2eStepTiming.
 */
@file:JvmName("StatsMapper")

package app.e2e.commands

fun toStats(event: CommandCompletedEvent): E2eStepTiming = E2eStepTiming(
    phases = event.phases,
    counts = event.counts,
    retryReasons = event.retryReasons,
    waitMisses = event.waitMisses,
)

fun toStats(event: E2eCommandFailedEvent): E2eStepTiming = E2eStepTiming(
    phases = event.phases,
    counts = event.counts,
    retryReasons = event.retryReasons,
    waitMisses = event.waitMisses,
)
