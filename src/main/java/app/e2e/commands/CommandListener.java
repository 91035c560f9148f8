/*
 * Observes a command through two hooks, beforeCommand and afterCommand.
 */
package app.e2e.commands;


public interface CommandListener {
    void beforeCommand(E2eCommand command);

    void afterCommand(E2eCommand command);
}
