package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes a single E2E test target device.
 *
 * @property id           Identifier of the device.
 * @property platform     Target platform. See [TargetPlatform].
 * @property serial       Device serial string, if known.
 * @property displayName  Human-readable label of the device, if known.
 * @property isEmulator   `true` when this is an emulator instance.
 * @property isSimulator  `true` when this is a simulator device.
 * @property isRealDevice `true` when this is a physical device.
 * @property screenWidthPx  Screen width in pixels; `null` if unavailable.
 * @property screenHeightPx Screen height in pixels; `null` if unavailable.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eDeviceMetadata")
data class E2eDeviceMetadata(
    val id: String,
    val platform: TargetPlatform,
    val serial: String? = null,
    val displayName: String? = null,
    val isEmulator: Boolean = false,
    val isSimulator: Boolean = false,
    val isRealDevice: Boolean = false,
    val screenWidthPx: Int? = null,
    val screenHeightPx: Int? = null,
)
