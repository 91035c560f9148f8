package ge.devtool.app.e2e.engine

import kotlinx.serialization.Serializable

/**
 * Optional failure, made of an error type and a message.
 */
@Serializable
data class E2eOptionalFailure(val errorType: String, val message: String)
