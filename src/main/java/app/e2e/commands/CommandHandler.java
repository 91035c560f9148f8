package app.e2e.commands;

import ge.devtool.app.e2e.engine.E2eCommand;

import kotlin.reflect.KClass;

/**
 * Runs one command type, and commandClass is the key the handler is registered under.
 */
public interface CommandHandler<C extends E2eCommand> {
    KClass<C> commandClass();

    StepResult execute(C command, FlowSession session);
}
