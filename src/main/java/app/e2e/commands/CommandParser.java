package app.e2e.commands;

import ge.devtool.app.e2e.engine.E2eCommand;

/**
 * Turns one step into the command it describes.
 */
public interface CommandParser {
    E2eCommand parse(E2eStep step);
}
