/*
 * Turns one E2eStep into an E2eCommand.
 */
package app.e2e.commands;


public interface CommandParser {
    E2eCommand parse(E2eStep step);
}
