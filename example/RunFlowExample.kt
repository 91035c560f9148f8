package app.e2e.example

import app.e2e.commands.CommandCompletedEvent
import app.e2e.commands.E2eCommandFailedEvent
import app.e2e.commands.E2eCommandStartedEvent
import app.e2e.commands.E2eFlowCompletedEvent
import app.e2e.commands.E2eFlowStartedEvent
import app.e2e.commands.E2ePlanner
import app.e2e.commands.E2eUserLogEvent
import app.e2e.commands.PlanRequest
import app.e2e.commands.ProjectFileResolver
import app.e2e.commands.TargetPlatform
import app.e2e.commands.WatcherHitEvent
import app.e2e.stubs.StubDriver
import app.e2e.stubs.StubElement
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import java.io.File

/**
 * Runs the flow file named on the command line on the device stand-in: plans it for Android,
 * runs the planned flow on the planned session and prints each event and the final status. Files the
 * flow names (addMedia, pushFile's path, shell) resolve inside the flow file's folder.
 */
fun main(args: Array<String>) {
    val file = File(args.firstOrNull() ?: error("usage: RunFlowExample <flow file>"))
    val plan = E2ePlanner().createPlan(
        PlanRequest(
            runId = "example",
            flows = listOf(E2eFlowInput(file.nameWithoutExtension, file.name, file.readText(), file.path)),
            targetPlatforms = listOf(TargetPlatform.ANDROID),
        ),
    )
    // The screen the stand-in shows: a sign-in form.
    val driver = StubDriver(
        StubElement(id = "email"),
        StubElement("Sign in"),
        StubElement("Remember me", checked = true),
    )
    val result = E2eFlowExecutor(
        clock = System::currentTimeMillis,
        registry = ProjectFileResolver(file.absoluteFile.parentFile),
    ).executeFlow(
        plan.runId, plan.flows.first(), plan.sessions.first(), driver,
        onEvent = { event ->
            println(
                when (event) {
                    is E2eFlowStartedEvent -> "flow.started      ${event.flow.id}"
                    is E2eCommandStartedEvent -> "command.started   ${event.commandType} (line ${event.sourceLine})"
                    is CommandCompletedEvent -> "command.completed ${event.sourceText}" +
                        (event.optionalFailure?.let { " [warning: ${it.message}]" } ?: "")
                    is E2eCommandFailedEvent -> "command.failed    ${event.sourceText}: ${event.message}"
                    is E2eUserLogEvent -> "user.log          ${event.message}"
                    is WatcherHitEvent -> "watcher.hit       ${event.watcherName}"
                    is E2eFlowCompletedEvent -> "flow.completed    ${event.status}"
                    else -> event::class.simpleName
                },
            )
        },
    )
    println("status: ${result.status}")
}
