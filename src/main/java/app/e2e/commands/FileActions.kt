/*
 * Builds the read, exists and change commands of the `file` DSL, all of which share one target
 * parser for the path, regex, folder and appId params. Every check runs while the step is parsed
 * and throws IllegalArgumentException, with messages that name the accepted choices where there is
 * a fixed set. A change command also checks its change name against FileChange and requires its
 * text exactly when that change needs content.
 */
package app.e2e.commands

// Validation and build-time parsing for the `file` DSL.

/** The `path` / `regex` / `folder` / `appId` params every file command shares. */
private fun parseFileTarget(step: E2eStep): E2eAppFileTarget {
    val path = step.params["path"]?.ifNotBlank()
    // When both are given, the path wins and the regex is dropped.
    val regex = step.params["regex"]?.ifNotBlank()?.takeIf { path == null }

    require(path != null || regex != null) {
        "a file command needs a file name or a regex, e.g. file(\"log.txt\")"
    }
    // Only a literal path can be checked here; files matched by a regex are not checked by this
    // function.
    path?.checkRelativePath()
    // A `${var}`-templated regex can only be checked once its variables are substituted.
    if (regex != null && !regex.contains("\${")) {
        // The compiled Regex is discarded; this call exists only to fail early on bad syntax.
        regex.compileRegex()
    }

    // A missing folder means FILES, while an unknown name throws and lists every valid folder
    // name.
    val folder = step.params["folder"]?.ifNotBlank()?.let { name ->
        E2eAppFolder.fromFolderName(name) ?: throw IllegalArgumentException(
            "unknown folder '$name'; use ${E2eAppFolder.entries.joinToString { it.folderName() }}"
        )
    } ?: E2eAppFolder.FILES

    val appId = step.params["appId"]?.ifNotBlank()
    return E2eAppFileTarget(path, regex, folder, appId)
}

/** Rejects a path that would leave the app's folder. */
fun String.checkRelativePath() {
    require(E2eFileStore.isSafeRelativePath(this)) {
        "'$this' isn't a path inside the app's folder: use a relative path, without . or .. parts"
    }
}

/** A malformed regex fails here with a readable message. */
fun String.compileRegex(): Regex = try {
    toRegex()
} catch (e: Throwable) {
    // Any failure from toRegex is rewrapped, so callers see one exception type that names the
    // pattern.
    throw IllegalArgumentException("'$this' isn't a valid regex: ${e.message}")
}

/**
 * Both read and exists need `into`; the verb only changes the error message.
 */
private fun readIntoVariable(step: E2eStep, verb: String): String =
    step.params["into"]?.ifNotBlank()
        ?: throw IllegalArgumentException("$verb needs a variable to store its result in")

fun parseReadFile(step: E2eStep) = ReadFileCommand(
    commandId = step.name,
    source = step.location,
    target = parseFileTarget(step),
    into = readIntoVariable(step, "read")
)

fun parseFileExists(step: E2eStep) = FileExistsCommand(
    commandId = step.name,
    source = step.location,
    target = parseFileTarget(step),
    into = readIntoVariable(step, "file(…).exists()")
)

fun parseChangeFile(step: E2eStep): E2eChangeFileCommand {
    val changeName = step.params["change"].orEmpty()
    // An unmatched change name throws and lists every accepted wire name.
    val change = FileChange.fromWireName(changeName) ?: throw IllegalArgumentException(
        "unknown file change '$changeName'; use ${FileChange.entries.joinToString { it.wireName }}"
    )

    val target = parseFileTarget(step)
    // Only CREATE is held to this rule; other changes may target files by regex.
    require(change != FileChange.CREATE || target.path != null) {
        "createIfNotExists needs a file name: a regex can't name a new file"
    }

    val text = step.params["text"]
    // Text must be present exactly when the change needs content: the first check rejects missing
    // text, and the second rejects text given to a change that takes none.
    require(!change.needsContent || text != null) {
        "file(…).${change.wireName} needs the text, e.g. file(\"log.txt\").${change.wireName}(\"text\")"
    }
    require(change.needsContent || text == null) {
        "file(…).${change.wireName} takes no text"
    }

    return E2eChangeFileCommand(
        commandId = step.name,
        source = step.location,
        target = target,
        change = change,
        text = text
    )
}
