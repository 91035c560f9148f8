/*
 * Describes one file to push, with its text given inline or read from a local path, and rejects
 * bad input when it is constructed. Equality and hashing cover all four fields and handle nulls,
 * as a data class would.
 */
package app.e2e.commands

/**
 * Exactly one of [content] and [localPath] must be set.
 *
 * [name] is a bare file name (no path separators, no control characters, no `.` / `..`).
 */
class PushFile(
    val name: String,
    val content: String?,
    val localPath: String?,
    val appId: String? = null,
) {
    init {
        // Compares nullness: setting both or neither throws IllegalArgumentException.
        require((content == null) != (localPath == null)) {
            "pushFile needs exactly one of content or path"
        }
        require(isValidFileName(name)) {
            "pushFile name must be a plain file name, got '$name'"
        }
    }

    override fun equals(other: Any?): Boolean =
        other is PushFile && name == other.name && content == other.content && localPath == other.localPath && appId == other.appId

    override fun hashCode(): Int =
        ((name.hashCode() * 31 + (content?.hashCode() ?: 0)) * 31 + (localPath?.hashCode() ?: 0)) * 31 +
            (appId?.hashCode() ?: 0)

    override fun toString(): String = "E2ePushFile(name=$name, content=$content, localPath=$localPath, appId=$appId)"

    companion object {
        /**
         * Public on the companion so callers can check a name before constructing; for example
         * "a/b", " " and ".." fail, while "..x" passes.
         */
        fun isValidFileName(value: String): Boolean =
            value.isNotBlank() &&
                value != "." &&
                value != ".." &&
                value.none { it == '/' || it == '\\' || it.isISOControl() }
    }
}
