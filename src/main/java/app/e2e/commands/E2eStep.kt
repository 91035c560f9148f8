package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eSourceLocation

/**
 * One parsed step: its action, argument, named params, raw text and option keys. [parseDeviceAction] turns it
 * into the [DeviceActionCommand] sent to the device; [params] records the keys read from it.
 */
class E2eStep(
    val name: String,
    val location: E2eSourceLocation,
    val action: String,
    val argument: String,
    params: Map<String, String>,
    val raw: String,
    val optionKeys: Set<String>,
) {
    /**
     * Every get or containsKey on params goes through the tracking map.
     */
    val params: TrackingReadOnlyMap = TrackingReadOnlyMap(params)
}
