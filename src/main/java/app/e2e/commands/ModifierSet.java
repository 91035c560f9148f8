package app.e2e.commands;

import java.util.List;

/**
 * Matches a trigger against the text seen on screen and lists its own triggers.
 */
public interface ModifierSet {
    boolean matches(WatchTrigger trigger, String seenText);

    List<WatchTrigger> modifiers();
}
