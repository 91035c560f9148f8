package app.e2e.commands;

import java.util.List;

/**
 * Matches a trigger against a failure message and lists its own triggers.
 */
public interface ModifierSet {
    boolean matches(WatchTrigger trigger, String failureMessage);

    List<WatchTrigger> modifiers();
}
