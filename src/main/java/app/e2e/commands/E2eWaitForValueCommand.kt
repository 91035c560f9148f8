package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eSourceLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `waitForValue(key = "kt_orderStatus", equals = "Packed")`
 *
 * Polls one `Param.Request` key until its value matches the expectation, then
 * moves on to the next step. It only reads the value, it never changes it.
 *
 * A wait, not an expectation. At most one of `equals` or `contains`; with
 * neither, any non-empty value matches. Bounded by the run deadline and its own
 * `timeoutMs`, polling every `intervalMs`.
 */
@Serializable
@SerialName("waitForValue")
data class E2eWaitForValueCommand(
    override val commandId: String,
    override val source: E2eSourceLocation = E2eSourceLocation(),
    val key: String,
    val equals: String? = null,
    val contains: String? = null,
    val timeoutMs: Long = 60_000L,
    val intervalMs: Long = 3_000L
) : E2eCommand() {

    override val commandType: String = "waitForValue"

    /** The human phrase for the expectation — `= "Packed"` or `contains "Paid"`. */
    fun describeExpectation(): String = when {
        // Checked in the same order as matches, so the phrase always describes the test actually
        // applied.
        equals != null -> "= \"$equals\""
        contains != null -> "contains \"$contains\""
        else -> "has a value"
    }

    /** True when a value read back satisfies the expectation. */
    fun matches(value: String?): Boolean = when {
        // A missing value never matches, even with no expectation. An empty string still satisfies
        // equals = "" or any contains.
        value == null -> false
        equals != null -> value == equals
        // This is a case-sensitive substring test; contains = "" accepts any non-null value.
        contains != null -> value.contains(contains)
        else -> value.isNotEmpty()
    }
}
