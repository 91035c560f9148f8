package app.e2e.commands

/** Param keys forwarded to the device per action; actions not listed forward none. */
private val ACTION_PARAMS: Map<String, List<String>> = mapOf(
    "fingerprint" to listOf("fingerId", "match"),
    "clearAppData" to listOf("appId"),
    "resetPermissions" to listOf("appId"),
    "screenshot" to listOf("name"),
    "recordScreen" to listOf("name"),
    "gpsLocation" to listOf("lat", "long", "latitude", "longitude"),
)

/**
 * Converts a parsed [E2eStep] into the [DeviceActionCommand] sent to the device: the params
 * listed for its action, plus its argument without quotes as `value` when the argument is
 * neither blank nor a map.
 */
internal fun parseDeviceAction(step: E2eStep): DeviceActionCommand {
    // An argument that parses to a non-empty map is not sent as value; a map notation with no
    // valid pairs still is.
    val inlineArg = step.argument.takeIf { parseMap(it).isEmpty() }
    return DeviceActionCommand(
        commandId = step.name,
        source = step.location,
        action = step.action,
        params = step.params.filterParams(ACTION_PARAMS[step.action]) +
            (inlineArg?.ifNotBlank()?.stripQuotes()?.let { mapOf("value" to it) } ?: emptyMap()),
    )
}

/**
 * Reads through get, so forwarded keys are recorded; absent keys are skipped and an unlisted
 * action forwards nothing.
 */
private fun TrackingReadOnlyMap.filterParams(keys: List<String>?): Map<String, String> =
    keys.orEmpty().mapNotNull { key -> get(key)?.let { key to it } }.toMap()
