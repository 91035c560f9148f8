package app.e2e.commands

/**
 * One entry of LaunchSettings.settings. The script calls it by name, and its value lands on the
 * launchApp call under option.
 */
internal data class DsLaunchSetting(
    /** The setting's name, as called on a launchApp call. */
    val name: String,
    /** The setting's arguments as a signature, e.g. `permission = Boolean, …`. */
    val arguments: String,
    /** A short description of what the setting does. */
    val description: String,
    /** The named argument the setting sets on the launchApp call. */
    val option: String,
    /** What shape the setting's arguments take. */
    val shape: ArgShape,
    /** A valid argument, used in usage hints. */
    val example: String,
) {
    /** The shape of a setting's arguments. */
    enum class ArgShape { APP_ID, BOOLEAN, PERMISSIONS, EXTRAS, LIST }
}
