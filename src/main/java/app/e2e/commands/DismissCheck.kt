package app.e2e.commands

/**
 * Only dismissAction must be implemented; dismissError has a generic default.
 */
interface DismissCheck {
    /** The name this check goes by. */
    val commandName: String

    /** What to do to get the popup behind [interception] off the screen. */
    fun dismissAction(interception: TapInterception): String

    /** Defaults to "dismissing didn't close it". */
    fun dismissError(interception: TapInterception): String = "dismissing didn't close it"
}
