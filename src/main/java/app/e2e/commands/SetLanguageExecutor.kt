/*
 * Handles SetLanguageCommand by emitting only one user log event, which names the target app (or
 * "all apps" when app is null) and the language; it makes no driver call.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

class SetLanguageExecutor : CommandHandler {
    override fun commandClass() = SetLanguageCommand::class
    override fun execute(command: E2eCommand, session: FlowSession): StepResult {
        val sc = command as SetLanguageCommand
        return StepResult(
            events =
                listOf(
                    E2eUserLogEvent(
                        session.runId,
                        session.clock(),
                        session.flow.id,
                        sc.commandId,
                        "setLanguage → ${sc.app ?: "all apps"}: ${sc.language}",
                    )
                )
        )
    }
}
