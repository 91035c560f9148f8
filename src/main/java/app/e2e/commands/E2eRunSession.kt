/*
 * Serializable record of one run session: its id and target platform, plus optional device
 * metadata and artifact directory, and default PortMetadata().
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed here, so it need not follow the Kotlin package.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eRunSession")
data class E2eRunSession(
    val sessionId: String,
    val platform: TargetPlatform,
    val device: E2eDeviceMetadata? = null,
    val ports: PortMetadata = PortMetadata(),
    val artifactDir: String? = null,
)
