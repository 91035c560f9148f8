package app.e2e.commands;

import ge.devtool.app.e2e.engine.E2eCommand;

/**
 * Receives each command through two hooks, one before and one after.
 */
public interface CommandListener {
    void beforeCommand(E2eCommand command);

    void afterCommand(E2eCommand command);
}
