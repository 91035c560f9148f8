package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed apart from the package, so moving this enum leaves serialized data
 * readable.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2ePermissionAction")
enum class E2ePermissionAction {
    GRANT,
    REVOKE;

    companion object {
        // Maps a textual permission value to an action; unknown values yield null.
        fun parseAction(s: String): E2ePermissionAction? = when (s.trim().lowercase()) {
            "allow", "allowed", "true", "grant", "granted" -> GRANT
            "deny", "denied", "false", "revoke", "revoked", "reset", "unset" -> REVOKE
            else -> null
        }
    }
}
