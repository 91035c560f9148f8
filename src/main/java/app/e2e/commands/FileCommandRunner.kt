package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Runs the file commands against one app's files: finding the file a
 * target names, reading it and applying changes to it.
 */
class FileCommandRunner(private val store: E2eFileStore, private val appId: String) {

    /** Reads one file and returns its name and text. */
    fun read(target: E2eAppFileTarget): Pair<String, String> {
        // A path that is listed but whose read returns null fails with the same error as a missing
        // file.
        val path = findFile(target)
        return path
            ?.let { name -> store.readFile(appId, target.folder, name)?.let { text -> name to text } }
            ?: throw E2eExecutionException("read: no file ${target.describe()} in $appId's ${target.folder.folderName()} folder. It holds: ${listFolder(target.folder)}")
    }

    fun exists(target: E2eAppFileTarget): Boolean = findFile(target) != null

    /** Applies one change and says what happened. */
    fun apply(target: E2eAppFileTarget, change: FileChange, text: String?): String {
        // The size is checked before any lookup or write, so an oversized text changes nothing.
        // CLEAR and DELETE are checked too if they carry text.
        text?.let { checkSize(it) }
        val existing = findFile(target)
        return when (change) {
            FileChange.CREATE -> {
                // CREATE reports an existing file instead of failing, and leaves its content as
                // is.
                if (existing != null) return "${target.describe()} already exists"
                store.writeFile(appId, target.folder, requireFileName(target), "")
                "created ${target.describe()}"
            }
            // Write replaces the file, creating it where there is none.
            FileChange.WRITE -> {
                // A regex match is overwritten in place. With no match and no exact path,
                // requireFileName throws.
                store.writeFile(appId, target.folder, existing ?: requireFileName(target), text.orEmpty())
                "wrote ${existing ?: target.describe()}"
            }
            // Append works with no file yet: it starts one.
            FileChange.APPEND -> {
                store.appendFile(appId, target.folder, existing ?: requireFileName(target), text.orEmpty())
                "appended to ${existing ?: target.describe()}"
            }
            FileChange.CLEAR -> {
                if (existing == null) return "${target.describe()} doesn't exist, nothing to clear"
                store.writeFile(appId, target.folder, existing, "")
                "cleared $existing"
            }
            FileChange.DELETE -> {
                if (existing == null) return "${target.describe()} doesn't exist, nothing to delete"
                store.deleteFile(appId, target.folder, existing)
                "deleted $existing"
            }
        }
    }

    /**
     * The file the target names: the exact path when there is one, else
     * among the files the regex matches the one modified last.
     */
    private fun findFile(target: E2eAppFileTarget): String? {
        val files = store.listFiles(appId, target.folder)
        target.path?.let { path ->
            path.checkRelativePath()
            // An exact path that isn't listed gives null. The regex is not tried as a fallback.
            return if (files.any { it.path == path }) path else null
        }
        val pattern = target.regex.orEmpty().compileRegex()
        // A regex may match the whole path or only the last segment, so "log.txt" finds
        // "a/b/log.txt". On equal modified times, the greater path wins, so the choice never
        // depends on list order.
        return files
            .filter { pattern.matches(it.path) || pattern.matches(it.path.substringAfterLast('/')) }
            .maxWithOrNull(compareBy({ it.modifiedEpochSeconds }, { it.path }))
            ?.path
    }

    private fun requireFileName(target: E2eAppFileTarget): String = target.path
        ?: throw E2eExecutionException("no file ${target.describe()} in $appId's ${target.folder.folderName()} folder to change. It holds: ${listFolder(target.folder)}")

    private fun checkSize(text: String) {
        // The limit is in UTF-8 bytes, not characters. Exactly 65,536 bytes is allowed.
        if (text.encodeToByteArray().size > 65_536) {
            throw E2eExecutionException("file: the text is over 64 KB; a step writes less than that")
        }
    }

    /** Up to the first twenty file names in the folder, for the error messages. */
    private fun listFolder(folder: E2eAppFolder): String {
        val names = store.listFiles(appId, folder).map { it.path }.sorted()
        if (names.isEmpty()) return "nothing"
        // With 25 names, this shows the first 20 sorted, then "and 5 more".
        val shown = names.take(20).joinToString()
        return if (names.size > 20) "$shown and ${names.size - 20} more" else shown
    }
}
