/*
 * Turns a device action command into a single DSL call string, or null when no form fits.
 * translate tries the toggle names, then the renamed single-argument commands, then fingerprint
 * and GPS location, and the first non-null result wins.
 */
package app.e2e.commands

internal object CommandTranslator {

    // Device actions rendered as a DSL call with a single quoted argument.
    private val renamedCommands: Map<String, String> =
        mapOf(
            "resetPermissions" to "resetPermissions",
            "clearAppData" to "clearState",
            "screenshot" to "screenshot",
            "recordScreen" to "startRecording",
        )

    // Maps the on/off names of each toggle command to `key(true)` / `key(false)`.
    private val toggleCalls: Map<String, String> =
        buildMap {
            for ((key, names) in CommandRegistry.toggleCommands) {
                // Each toggle adds two entries, and a name repeated across toggles keeps its last
                // mapping.
                putAll(listOf(names.first to "$key(true)", names.second to "$key(false)"))
            }
        }

    fun translate(command: DeviceActionCommand): String? =
        toggleCalls[command.action]
            ?: translateWithArgs(command.action, command.params)
            ?: translateSpecial(command.action, command.params)

    private fun translateWithArgs(name: String, args: Map<String, String>): String? {
        val ds = renamedCommands[name] ?: return null
        // The argument comes from "name", else "value", else "appId".
        val value = args["name"] ?: args["value"] ?: args["appId"]
        val param = value?.let { SelectorFormatter.quote(it) }
        return renderPairCall(ds, null to param)
    }

    private fun translateSpecial(name: String, args: Map<String, String>): String? =
        when (name) {
            "fingerprint" ->
                renderPairCall(
                    "fingerprint",
                    "match" to args["match"],
                    "fingerId" to args["fingerId"],
                )
            "gpsLocation" -> {
                val lat = args["lat"] ?: args["latitude"]
                val lon = args["long"] ?: args["longitude"]
                // Both coordinates must parse as doubles, but the raw strings are emitted: lat
                // "52.5" with lon "13.4" gives setLocation(52.5, 13.4), while lon "abc" gives
                // null.
                if (lat?.toDoubleOrNull() != null && lon?.toDoubleOrNull() != null) {
                    "setLocation($lat, $lon)"
                } else {
                    null
                }
            }
            else -> null
        }
}
