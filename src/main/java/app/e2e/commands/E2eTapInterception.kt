/*
 * Plain, non-serializable holder pairing a texts string with a nullable cancelable flag.
 */
package app.e2e.commands

data class TapInterception(
    val texts: String,
    val cancelable: Boolean?,
)
