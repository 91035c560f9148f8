package app.e2e.commands

/** Which values returned by an app action are worth reporting. */
internal object ValueRules {
    /** A blank value carries nothing to report. */
    fun isMeaningful(value: String): Boolean = value.isNotBlank()
}
