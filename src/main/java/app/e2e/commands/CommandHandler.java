/*
 * Pairs a command class with code that runs it against a flow session.
 */
package app.e2e.commands;

import kotlin.reflect.KClass;

public interface CommandHandler {
    KClass<? extends E2eCommand> commandClass();

    StepResult execute(E2eCommand command, FlowSession session);
}
