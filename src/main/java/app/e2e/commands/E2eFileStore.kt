package app.e2e.commands

/**
 * Reads and writes one app's files from a script.
 */
interface E2eFileStore {
    /** Files in [folder]. */
    fun listFiles(appId: String, folder: E2eAppFolder): List<E2eAppFileEntry>

    /** Full text of the file at [relativePath], or null. */
    fun readFile(appId: String, folder: E2eAppFolder, relativePath: String): String?

    /** Writes [text] to the file at [relativePath]. */
    fun writeFile(appId: String, folder: E2eAppFolder, relativePath: String, text: String)

    /** Delete the file at [relativePath]. */
    fun deleteFile(appId: String, folder: E2eAppFolder, relativePath: String)

    /** Add [text] as a new line at the end of the file at [relativePath]. */
    fun appendFile(appId: String, folder: E2eAppFolder, relativePath: String, text: String) {
        // A missing file reads as empty, so appending creates it.
        val existing = readFile(appId, folder, relativePath).orEmpty()
        // A newline is added only when the old text lacks one: "a" plus "b" gives "a\nb\n".
        val separator = if (existing.isEmpty() || existing.endsWith("\n")) "" else "\n"
        writeFile(appId, folder, relativePath, existing + separator + text + "\n")
    }

    companion object {
        /** True when [relativePath] is a plain path that stays inside the app's folders. */
        fun isSafeRelativePath(relativePath: String): Boolean {
            if (relativePath.isBlank()) return false
            if (relativePath.startsWith("/")) return false
            if (relativePath.endsWith("/")) return false
            if (relativePath.contains('\\')) return false
            if (relativePath.any { it.isISOControl() }) return false
            // Splitting on '/' rejects empty segments ("a//b"), "." and "..", so the path cannot
            // climb out.
            return relativePath.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
        }

        /** The error reported when a file is too large to read into a variable. */
        fun tooLargeMessage(relativePath: String): String =
            "'$relativePath' is over 5 MB, too large to read into a variable"
    }
}
