/*
 * Works out which app a file command targets, builds a FileCommandRunner for that app over the
 * driver's file store, runs the read, exists check or change, and reports the outcome as a single
 * user log event. A read or exists check also stores its result as a string in the session
 * variables under the command's into name, while a change only logs the runner's message.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Reading and changing the test app's files: the thin layer over
 * [FileCommandRunner].
 */
object FileCommands {

    /**
     * The runner for a file command: its own app when named, else the
     * device's, else the flow's.
     */
    private fun runnerFor(target: E2eAppFileTarget, session: FlowSession): FileCommandRunner {
        // The command's own appId wins, then the flow's, then the driver's; with none of them the
        // step fails before any file is touched.
        val appId = target.appId
            ?: session.flow.appId
            ?: session.driver.appId
            ?: throw E2eExecutionException("A file command needs an app: add appId to it or launchApp to the flow")
        return FileCommandRunner(session.driver.readFile(), appId)
    }

    private fun resultFor(session: FlowSession, command: E2eCommand, message: String): StepResult =
        StepResult(events = listOf(E2eUserLogEvent(session.runId, session.clock(), session.flow.id, command.commandId, message)))

    fun readFile(command: ReadFileCommand, session: FlowSession): StepResult {
        val (name, text) = runnerFor(command.target, session).read(command.target)
        // The whole text is stored under the into name, replacing any earlier value there, so
        // later steps can use it.
        session.variables[command.into] = text
        // The size counts UTF-8 bytes, not characters: "é" reports 2 bytes.
        return resultFor(session, command, "read $name (${text.encodeToByteArray().size} bytes) into ${command.into}")
    }

    fun fileExists(command: FileExistsCommand, session: FlowSession): StepResult {
        val exists = runnerFor(command.target, session).exists(command.target)
        // The variable holds the string "true" or "false".
        session.variables[command.into] = exists.toString()
        return resultFor(session, command, "file ${command.target.describe()} exists: $exists")
    }

    fun changeFile(command: E2eChangeFileCommand, session: FlowSession): StepResult =
        resultFor(session, command, runnerFor(command.target, session).apply(command.target, command.change, command.text))
}
