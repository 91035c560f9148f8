/*
 * Holds a device clock reading as epoch seconds plus a UTC offset string.
 */
package app.e2e.commands

data class E2eDeviceClock(val epochSeconds: Long, val utcOffset: String)
