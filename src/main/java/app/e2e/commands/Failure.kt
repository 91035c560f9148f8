package app.e2e.commands

import kotlinx.serialization.Serializable

/**
 * Optional failure, made of an error type and a message.
 */
@Serializable
data class Failure(val errorType: String, val message: String)
