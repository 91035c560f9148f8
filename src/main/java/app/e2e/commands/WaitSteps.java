/*
 * Lists the Wait-category commands, built once at class load into a static list served by
 * getSteps. The element waits reuse SelectorParams' text-selector parameters and add a timeout,
 * while the other waits define their own parameters. Every timing parameter is typed as DurationMs
 * and described in milliseconds, while the sample script lines write durations as 2s or 5s.
 */
package app.e2e.commands;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Keeps no per-instance state; its catalogue is reached only through getSteps.
 */
public final class WaitSteps {
    static {
        // For the two element waits, CollectionsKt.plus is called with a single ParamDescriptor,
        // appending timeout after the selector parameters. Timeouts with no default string fall
        // back to the run's wait timeout according to their descriptions. By contrast,
        // waitForValue spells out 60000 ms for timeout and 3000 ms for interval, and waitFor's
        // duration defaults to 1000. waitFor and waitForValue each pass a list holding one set of
        // parameter names, grouping visible with notVisible and equals with contains. waitFor's
        // three parameters also carry extra names: untilVisible, untilNotVisible and timeout.
        steps = CollectionsKt.listOf(new CommandDescriptor("waitUntilVisible", "Wait", "Wait until an element is on screen", CallShape.Either, CollectionsKt.plus(SelectorParams.getTextSelectorParams(), new ParamDescriptor("timeout", ParamType.DurationMs, false, null, "Max wait in ms (default: the run's wait timeout)", null, null, null, 236, null)), null, null, "waitFor(\"Text\", timeout = 5s)", false, "Element text", null, 1376, null), new CommandDescriptor("waitUntilNotVisible", "Wait", "Wait until an element is gone from the screen", CallShape.Either, CollectionsKt.plus(SelectorParams.getTextSelectorParams(), new ParamDescriptor("timeout", ParamType.DurationMs, false, null, "Max wait in ms (default: the run's wait timeout)", null, null, null, 236, null)), null, null, "waitUntilGone(\"Loading\", timeout = 10s)", false, "Element text", null, 1376, null), new CommandDescriptor("waitForAnimationToEnd", "Wait", "Wait until the screen stops changing (0.3 s unchanged)", CallShape.Block, CollectionsKt.listOf(new ParamDescriptor("timeout", ParamType.DurationMs, false, null, "Max wait in ms (default 3000)", null, null, null, 236, null)), null, null, "waitForAnimations(timeout = 5s)", false, null, null, 1888, null), new CommandDescriptor("waitFor", "Wait", "Pause for a time, or wait until a text appears or disappears", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("visible", ParamType.String, false, null, "Wait until this text is on screen", CollectionsKt.listOf("untilVisible"), null, null, 204, null), new ParamDescriptor("notVisible", ParamType.String, false, null, "Wait until this text is gone", CollectionsKt.listOf("untilNotVisible"), null, null, 204, null), new ParamDescriptor("duration", ParamType.DurationMs, false, null, "Pause, or the max wait for the text", CollectionsKt.listOf("timeout"), "1000", null, 140, null)}), null, CollectionsKt.listOf(SetsKt.setOf(new String[]{"visible", "notVisible"})), "wait(2s)", false, "A duration in ms, or a text to wait for (up to 10 s)", null, 1312, null), new CommandDescriptor("waitForText", "Wait", "Wait until text appears anywhere on screen", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("text", ParamType.String, true, null, "Text to wait for", null, null, null, 232, null), new ParamDescriptor("timeout", ParamType.DurationMs, false, null, "Max wait in ms (default: the run's wait timeout)", null, null, null, 236, null)}), null, null, "waitFor(contains(\"Welcome\"))", false, "The text", null, 1376, null), new CommandDescriptor("waitForValue", "Wait", "Wait until a Request key from Profiles has the value you expect", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("key", ParamType.String, true, null, "Request key to read again, as @key", null, null, null, 232, null), new ParamDescriptor("equals", ParamType.String, false, null, "Wait until the value is exactly this", null, null, null, 236, null), new ParamDescriptor("contains", ParamType.String, false, null, "Wait until the value contains this", null, null, null, 236, null), new ParamDescriptor("timeout", ParamType.DurationMs, false, null, "Max wait in ms", null, "60000", null, 172, null), new ParamDescriptor("interval", ParamType.DurationMs, false, null, "Time between reads in ms", null, "3000", null, 172, null)}), null, CollectionsKt.listOf(SetsKt.setOf(new String[]{"equals", "contains"})), "waitForValue(@orderStatus, equals = \"Shipped\")", false, "Request key, e.g. @orderStatus", null, 1312, null), new CommandDescriptor("waitUntilIdle", "Wait", "Wait until the device UI is idle", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor("timeout", ParamType.DurationMs, false, null, "Max wait in ms (default: the run's wait timeout)", null, null, null, 236, null)), null, null, "waitForIdle(timeout = 10s)", false, "Max wait in ms", null, 1376, null));
    }

    /**
     * Assigned in the static block above; the same instance is returned on every getSteps call.
     */
    private static final List<CommandDescriptor> steps;

    public static final List<CommandDescriptor> getSteps() {
        return steps;
    }
}
