package app.e2e.commands

/** Options for launching the app: arguments, the stopApp setting, flags and environment. */
data class E2eLaunchOptions(
    val arguments: Map<String, String> = emptyMap(),
    val stopApp: Boolean = true,
    val flags: List<String> = emptyList(),
    val environment: Map<String, String> = emptyMap(),
) {
    /**
     * Requires stopApp to be true, since true is its default.
     */
    val isDefault: Boolean
        get() = arguments.isEmpty() && flags.isEmpty() && environment.isEmpty() && stopApp

    /**
     * On a shared key, the value in additional wins.
     */
    fun withArguments(additional: Map<String, String>): E2eLaunchOptions =
        copy(arguments = arguments + additional)

    companion object {
        val Default = E2eLaunchOptions()
    }
}
