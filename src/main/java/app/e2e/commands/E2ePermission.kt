package app.e2e.commands

/** Permission name, the platform it applies to, and a short description. */
data class E2ePermission(
    val name: String,
    val platform: Platform,
    val description: String,
)

/**
 * Grouped as BOTH, then iOS-only, then Android-only. Only IOS and ANDROID entries affect
 * isAvailableOn.
 */
val allPermissions = listOf(
    // Both platforms
    E2ePermission("camera", Platform.BOTH, "Camera access"),
    E2ePermission("location", Platform.BOTH, "Location services"),
    E2ePermission("microphone", Platform.BOTH, "Microphone access"),
    E2ePermission("notifications", Platform.BOTH, "Push notifications"),
    E2ePermission("photos", Platform.BOTH, "Photo library"),
    E2ePermission("contacts", Platform.BOTH, "Contacts access"),
    E2ePermission("calendar", Platform.BOTH, "Calendar access"),
    E2ePermission("bluetooth", Platform.BOTH, "Bluetooth access"),

    // iOS only
    E2ePermission("health", Platform.IOS, "HealthKit data"),
    E2ePermission("homekit", Platform.IOS, "HomeKit devices"),
    E2ePermission("medialibrary", Platform.IOS, "Apple Music library"),
    E2ePermission("motion", Platform.IOS, "Motion & Fitness"),
    E2ePermission("reminders", Platform.IOS, "Reminders access"),
    E2ePermission("siri", Platform.IOS, "Siri integration"),
    E2ePermission("speech", Platform.IOS, "Speech recognition"),
    E2ePermission("usertracking", Platform.IOS, "App Tracking (ATT)"),

    // Android only
    E2ePermission("phone", Platform.ANDROID, "Phone calls"),
    E2ePermission("storage", Platform.ANDROID, "External storage"),
    E2ePermission("sms", Platform.ANDROID, "SMS messages"),
)

/**
 * Only platform-exclusive names go in these sets. BOTH entries are in neither.
 */
private val iosNames = allPermissions.filter { it.platform == Platform.IOS }.map { it.name }.toSet()
private val androidNames = allPermissions.filter { it.platform == Platform.ANDROID }.map { it.name }.toSet()

/** True unless the permission is exclusive to the other platform. */
fun isAvailableOn(name: String, platform: TargetPlatform): Boolean = when (platform) {
    // Example: "sms" on iOS gives false; "camera" or a name not in the list gives true.
    TargetPlatform.IOS -> name !in androidNames
    TargetPlatform.ANDROID -> name !in iosNames
}

private val byPlatform = allPermissions.groupBy { it.platform }
