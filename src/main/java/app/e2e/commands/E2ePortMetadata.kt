package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Driver port, server URL and extra named ports.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2ePortMetadata")
data class PortMetadata(
    val driverPort: Int? = null,
    val serverUrl: String = "http://localhost:27080",
    val extraPorts: Map<String, Int> = emptyMap(),
)
