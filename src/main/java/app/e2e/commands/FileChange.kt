/*
 * Pairs each kind of file change with a wire string and a flag for whether it needs content.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eFileChange")
enum class FileChange(val wireName: String, val needsContent: Boolean = false) {
    CREATE("createIfNotExists"),
    WRITE("write", needsContent = true),
    APPEND("append", needsContent = true),
    CLEAR("clear"),
    DELETE("delete");

    companion object {
        /**
         * Matches wireName exactly, so "write" gives WRITE, but "WRITE" or any unknown text gives
         * null.
         */
        fun fromWireName(s: String): FileChange? = entries.find { it.wireName == s }
    }
}
