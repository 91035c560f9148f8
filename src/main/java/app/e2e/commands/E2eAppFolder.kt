/*
 * Lists the app folders a file command can target and maps each to and from its lowercase name.
 */
package app.e2e.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eAppFolder")
enum class E2eAppFolder {
    FILES,
    CACHE,
    DATA,
    EXTERNAL;

    /** The lowercase name of this folder. */
    fun folderName(): String = name.lowercase()

    companion object {
        // Matching is exact, so "Files" returns null.
        fun fromFolderName(name: String): E2eAppFolder? = entries.find { it.folderName() == name }
    }
}
