/*
 * Shared static helpers for running commands: raising an error for a command with no app id,
 * turning an unsupported-command exception into its message, registering a handler under its
 * command class, and limiting a timeout by the session's remaining time. The access$ methods only
 * forward to these.
 */
package app.e2e.commands;

import ge.devtool.app.e2e.engine.E2eExecutionException;
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;

public final class CommandHelpers {

    public static final String missingAppId(E2eCommand command) {
        // Always throws; the String return type lets a caller use it where a value is expected.
        throw new E2eExecutionException("Command '" + command.getCommandType() + "' requires an appId, androidAppId, iOSAppId, or inline app id");
    }

    public static final String safeInvoke(Function0<String> block) {
        try {
            return block.invoke();
        } catch (E2eUnsupportedCommandException unsupported) {
            // Only this exception type is caught; any other exception from the block propagates to
            // the caller.
            return unsupported.getMessage();
        }
    }

    public static final void registerHandler(Map<KClass<? extends E2eCommand>, CommandHandler> handlers, CommandHandler handler) {
        // Keyed by the handler's own command class, so a later handler for the same class replaces
        // the earlier one.
        handlers.put(handler.commandClass(), handler);
    }

    // Falls back to the configured timeout when the session reports no remaining time.
    public static final Long clampTimeout(FlowSession session, Long configuredMs) {
        // A null configured timeout stays null rather than being limited by the session.
        if (configuredMs == null) {
            return null;
        }
        // The configured value is passed as the requested time; whatever comes back replaces it
        // unless it is null.
        Long remaining = CommandSupport.INSTANCE.remainingTimeUntil(session, configuredMs.longValue());
        return remaining != null ? remaining : configuredMs;
    }

    public static final void access$putHandler(Map handlers, CommandHandler handler) {
        registerHandler(handlers, handler);
    }

    public static final String access$missingAppId(E2eCommand command) {
        return missingAppId(command);
    }

    public static final String access$safeInvoke(Function0 block) {
        return safeInvoke(block);
    }

    public static final Long access$clampTimeout(FlowSession session, Long configuredMs) {
        return clampTimeout(session, configuredMs);
    }
}
