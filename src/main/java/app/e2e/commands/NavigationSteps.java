/*
 * Declares the Navigation-category commands (the back button, keyboard dismissal, hardware key
 * presses and screenshots) as a static list of CommandDescriptor. The list is built once when the
 * class loads and is read through getSteps.
 */
package app.e2e.commands;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class NavigationSteps {
    /**
     * The sixteen key names handed to the pressKey descriptor, which takes a single value
     * (CallShape.Scalar) instead of named parameters.
     */
    private static final List<String> keyNames;

    private static final List<CommandDescriptor> steps;

    static {
        // keyNames must be assigned before steps because the pressKey entry reads it; swapping
        // these two lines would store null in that descriptor.
        keyNames = CollectionsKt.listOf(new String[]{"HOME", "BACK", "ENTER", "TAB", "ESCAPE", "VOLUME_UP", "VOLUME_DOWN", "POWER", "MENU", "RECENT", "DELETE", "BACKSPACE", "ARROW_UP", "ARROW_DOWN", "ARROW_LEFT", "ARROW_RIGHT"});
        // takeScreenshot joins its one optional name parameter with SelectorParams' crop
        // parameters, so a single element can be targeted.
        steps = CollectionsKt.listOf(new CommandDescriptor("back", "Navigation", "Press the device back button", null, null, null, null, "back", false, null, null, 1912, null), new CommandDescriptor("hideKeyboard", "Navigation", "Dismiss the software keyboard", null, null, null, null, "hideKeyboard", false, null, null, 1912, null), new CommandDescriptor("pressKey", "Navigation", "Press a hardware key", CallShape.Scalar, null, keyNames, null, "pressKey(ENTER)", false, "Key name", null, 1360, null), new CommandDescriptor("takeScreenshot", "Navigation", "Save a screenshot of the screen, or of one element", CallShape.Either, CollectionsKt.plus(CollectionsKt.listOf(new ParamDescriptor("name", ParamType.String, false, null, "Screenshot name", null, null, null, 236, null)), SelectorParams.getCropParams()), null, null, "screenshot(\"screenshot_name\")", false, "Screenshot name", null, 1376, null), new CommandDescriptor("compareScreenshot", "Navigation", "Not supported yet: fails the step (use takeScreenshot)", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("baseline", ParamType.String, true, null, "Baseline screenshot file name", null, null, null, 232, null), new ParamDescriptor("threshold", ParamType.Number, false, null, "Allowed difference (0.0-1.0)", null, "0.01", null, 172, null)}), null, null, "", false, "Baseline file name", null, 1376, null));
    }

    public static final List<CommandDescriptor> getSteps() {
        return steps;
    }
}
