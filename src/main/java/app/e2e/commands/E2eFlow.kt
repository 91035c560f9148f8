/*
 * Serializable description of one end-to-end test flow: its target platform, metadata, commands to
 * run, the flows it depends on, an optional timeout, and commands for completion and error.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name differs from this class's own package path, so renaming it breaks reading data
 * saved earlier; id, displayName, platform and metadata have no defaults and must be present when
 * decoding.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eFlowUnit")
data class E2eFlow(
    val id: String,
    val displayName: String,
    val sourcePath: String? = null,
    val platform: TargetPlatform,
    val appId: String? = null,
    val metadata: E2eFlowMetadata,
    val commands: List<E2eCommand> = emptyList(),
    val dependsOn: List<String> = emptyList(),
    val timeoutMs: Long? = null,
    val onFlowComplete: List<E2eCommand> = emptyList(),
    val onFlowError: List<E2eCommand> = emptyList(),
)
