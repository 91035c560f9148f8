/*
 * Optional source position and per-command run settings; every field has a default, so an empty
 * instance is valid.
 */
package ge.devtool.app.e2e.engine

import kotlinx.serialization.Serializable

@Serializable
data class E2eSourceLocation(
    val line: Int? = null,
    val column: Int? = null,
    val retryOnFail: Int? = null,
    val optional: Boolean = false,
)
