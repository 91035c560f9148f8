/*
 * Builds a PushFileCommand from a parsed step. The file comes either from inline content or from a
 * host path, given as the path parameter or as the unquoted positional argument. The device file
 * name is either given or taken from the path, and must pass PushFile.isValidFileName.
 */
package app.e2e.commands

import app.e2e.commands.StepArgs.ifNotBlank as blankToNull
import app.e2e.commands.stripQuotes as unquoted

fun parsePushFile(step: E2eStep): PushFileCommand {
    val parameters = step.params
    val argument = blankToNull(step.argument)
    val positional = argument?.unquoted()
    val parameterContent = parameters["content"]
    // A blank path parameter falls back to the positional argument.
    val pathText = parameters["path"]?.let { blankToNull(it) } ?: positional

    // The content parameter is not blank-checked, so an empty content value still counts as given.
    // Giving both sources, or neither, fails.
    val bothOrNeither = (parameterContent == null) == (pathText == null)
    require(!bothOrNeither) { "pushFile needs exactly one of content (text for the file) or path (a host file)" }

    val explicitName = parameters["name"]?.let { blankToNull(it) }
    // Without an explicit name, the last segment after / or \ is used, so "C:\data/log.txt" gives
    // "log.txt". Content with no name throws.
    val fileName = explicitName
        ?: pathText?.substringAfterLast('/')?.substringAfterLast('\\')?.let { blankToNull(it) }
        ?: throw IllegalArgumentException("pushFile with content needs a name (the file name on the device)")
    require(PushFile.isValidFileName(fileName)) {
        "pushFile name must be a plain file name without folders, got '$fileName'"
    }

    val targetApp = parameters["appId"]?.let { blankToNull(it) }
    return PushFileCommand(
        step.name,
        step.location,
        name = fileName,
        content = parameterContent,
        path = pathText,
        appId = targetApp,
    )
}
