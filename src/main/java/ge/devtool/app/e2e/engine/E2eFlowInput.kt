/*
 * A kotlinx-serializable record of an id, name, source and optional source path.
 */
package ge.devtool.app.e2e.engine

import kotlinx.serialization.Serializable

@Serializable
data class E2eFlowInput(
    val id: String,
    val name: String,
    val source: String,
    val sourcePath: String? = null,
)
