/*
 * Names the app file a script command acts on, by exact path or by regex, in one app folder and
 * optionally for a given app id.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eAppFileTarget")
data class E2eAppFileTarget(
    val path: String? = null,
    val regex: String? = null,
    val folder: E2eAppFolder = E2eAppFolder.FILES,
    val appId: String? = null
) {
    init {
        // Exactly one of path and regex must be set; both or neither throws
        // IllegalArgumentException.
        require((path != null) != (regex != null)) {
            "a file command needs a file name or a regex"
        }
    }

    fun describe(): String {
        val p = path
        // A path a.txt gives "a.txt" with quotes; otherwise the regex, which init guarantees is
        // set, gives regex("a.*").
        return if (p != null) "\"" + p + "\"" else "regex(\"" + regex + "\")"
    }

    /** Substitutes variables into the file name / regex / package name. */
    fun withVariables(vars: Map<String, String>): E2eAppFileTarget =
        copy(
            path = path?.let { VariableSubstitutor.substituteString(it, vars) },
            regex = regex?.let { VariableSubstitutor.substituteString(it, vars) },
            appId = appId?.let { VariableSubstitutor.substituteString(it, vars) }
        )
}
