/*
 * Builds, once at class initialization, the fixed catalogue of Input-category step commands and
 * hands it out through a static getter. Each CommandDescriptor pairs a command name with its
 * category, a one-line description, how it may be called, its ParamDescriptor list and a sample
 * script line. Several entries splice in shared parameter lists from SelectorParams, so element
 * lookup is described the same way as in other categories. The list keeps the order of the listOf
 * arguments, so any consumer that shows or walks the catalogue sees the commands in that order.
 */
package app.e2e.commands;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Holds only static state; its catalogue is reached solely through getSteps.
 */
public final class InputSteps {
    static {
        // The list is assembled here rather than at the field, since Java lets a static block
        // assign a later-declared static field by its simple name. The CollectionsKt.plus calls
        // differ in splice order: inputText puts text, clearFirst and hideKeyboardAfter before the
        // selector parameters, while extractText puts the text-selector parameters first and into
        // and as after them. setVariable passes null where the others pass a parameter list,
        // because its keys are arbitrary variable names, as its own note says. inputRandomName and
        // pasteText pass null for both the call shape and the parameters.
        steps = CollectionsKt.listOf(new CommandDescriptor("dateValue", "Input", "Store the date now in a variable", CallShape.Block, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("format", ParamType.String, false, null, "yyyy, yy, MM, M, dd, d, HH, H, mm, m, ss, s", null, "yyyy-MM-dd", "dd/MM/yyyy", 44, null), new ParamDescriptor("into", ParamType.String, true, null, "Variable that receives the text", null, null, null, 232, null)}), null, null, "val today = date(\"dd/MM/yyyy\")", false, null, null, 1888, null), new CommandDescriptor("inputText", "Input", "Type text, into the focused field or into the field a selector picks", CallShape.Either, CollectionsKt.plus(CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("text", ParamType.String, true, null, "Text to type", null, null, null, 232, null), new ParamDescriptor("clearFirst", ParamType.Bool, false, null, "Erase the field before typing", null, "false", null, 172, null), new ParamDescriptor("hideKeyboardAfter", ParamType.Bool, false, null, "Dismiss the keyboard after typing", null, "false", null, 172, null)}), SelectorParams.getSelectorParams()), null, null, "type(\"Your text\")", false, "Text to type into the focused field", null, 1376, null), new CommandDescriptor("eraseText", "Input", "Erase characters from the focused field", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("characters", ParamType.Int, false, null, "Number of characters to erase", null, "1", null, 172, null)}), null, null, "erase(5)", false, "Number of characters", null, 1376, null), new CommandDescriptor("inputRandomEmail", "Input", "Type a random email address", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("domain", ParamType.String, false, null, "Email domain", null, "test.example.com", null, 172, null)}), null, null, "type(randomEmail(\"test.example.com\"))", false, "Email domain", null, 1376, null), new CommandDescriptor("inputRandomNumber", "Input", "Type a random number", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("length", ParamType.Int, false, null, "Number of digits", null, "6", null, 172, null)}), null, null, "type(randomNumber(6))", false, "Number of digits", null, 1376, null), new CommandDescriptor("inputRandomText", "Input", "Type random text", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("length", ParamType.Int, false, null, "Number of characters", null, "10", null, 172, null)}), null, null, "type(randomText(12))", false, "Number of characters", null, 1376, null), new CommandDescriptor("inputRandomName", "Input", "Type a random person name", null, null, null, null, "type(randomName())", false, null, null, 1912, null), new CommandDescriptor("copyTextFrom", "Input", "Copy an element's text to the clipboard", CallShape.Either, SelectorParams.getTextSelectorParams(), null, null, "copyText(\"Text\")", false, "Element text", null, 1376, null), new CommandDescriptor("extractText", "Input", "Store an element's text in a variable for later steps", CallShape.Block, CollectionsKt.plus(SelectorParams.getTextSelectorParams(), CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("into", ParamType.String, true, null, "Variable name; later steps read it as ${NAME}", CollectionsKt.listOf(new String[]{"var", "name"}), null, null, 200, null), new ParamDescriptor("as", ParamType.Enum, false, CollectionsKt.listOf(new String[]{"text", "number"}), "number keeps only the first number in the text, as plain digits: \"$1,234.50\" becomes 1234.5", null, "text", null, 164, null)})), null, null, "val OTP_CODE = textOf(id(\"otp\"))", false, null, null, 1888, null), new CommandDescriptor("setVariable", "Input", "Set variables to values or arithmetic on other variables, for later steps", CallShape.Block, null, null, null, "val EXPECTED_LEFT = BALANCE_BEFORE - 100", false, null, "Every key is a variable name; its value is a number, \"text\", a variable, or + - * / of them", 880, null), new CommandDescriptor("clearTextField", "Input", "Focus a text field and clear it", CallShape.Either, SelectorParams.getTextSelectorParams(), null, null, "clearText(id(\"email_input\"))", false, "Element text", null, 1376, null), new CommandDescriptor("pasteText", "Input", "Paste the clipboard into the focused field", null, null, null, null, "paste", false, null, null, 1912, null), new CommandDescriptor("setClipboard", "Input", "Set the device clipboard", CallShape.Either, CollectionsKt.listOf(new ParamDescriptor[]{new ParamDescriptor("text", ParamType.String, true, null, "Clipboard text", null, null, null, 232, null)}), null, null, "setClipboard(\"Pasted text\")", false, "The text", null, 1376, null));
    }

    /**
     * Shared by every caller; getSteps hands back this same instance on each call.
     */
    private static final List<CommandDescriptor> steps;

    /**
     * Any call here first triggers class initialization, so the list is already fully built when
     * it is returned.
     */
    public static final List<CommandDescriptor> getSteps() {
        return steps;
    }
}
