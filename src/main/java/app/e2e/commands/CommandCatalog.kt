/*
 * Builds the hand-written documentation list for flow commands. allCommands joins four groups in a
 * fixed order, and every entry in them goes through newCommand. newCommand looks up a step keyword
 * in StepRegistry to take its category and, unless an explicit description is given, its
 * description. The file group also turns each entry of CommandRegistry.toggleCommands into a
 * generated entry. Nothing is cached, so each call rebuilds every list and repeats the registry
 * lookups.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

/**
 * Hand-written docs for flow commands and their options.
 */
object CommandCatalog {

    /**
     * Added after retry's own option, so retry lists times and then optional; no other command
     * here uses this list.
     */
    private val flowOptions: List<DsOptionDoc> = listOf(
        newOption("optional", "true or false", "A failure is a warning; the flow continues"),
    )

    /** Options that pick the app and folder of a file, shared by the file commands. */
    private val appOptions: List<DsOptionDoc> = listOf(
        DsOptionDoc(
            name = "folder",
            type = "files, cache, data or external",
            description = "Where in the app's storage: files is Android's files/ and iOS's Documents/",
            default = "files",
            allowedValues = E2eAppFolder.entries.map { it.folderName() },
        ),
        newOption("appId", "text", "App id (default: the flow's app)"),
    )

    /**
     * The result order is input, app, file, then flow commands, and inside the file group the
     * generated toggles come before the five fixed file commands.
     */
    fun allCommands(): List<DsCommandDoc> = inputCommands() + appCommands() + fileCommands() + flowCommands()

    /**
     * Returns null when no step is registered under the keyword; newCommand then falls back to the
     * defaults below.
     */
    private fun findStep(kw: String): CommandDescriptor? = StepRegistry.findStep(kw)

    /**
     * Fills only name, type, description and default by name, so allowedValues and any other
     * DsOptionDoc fields keep their declared defaults; a null default means the option shows none.
     */
    private fun newOption(
        name: String,
        type: String,
        description: String,
        default: String? = null,
    ) = DsOptionDoc(name, type, description, default = default)

    /**
     * The third argument fills DsCommandDoc's subject field. Positional calls pass signature, step
     * keyword, subject, options and example, in that order.
     */
    private fun newCommand(
        signature: String,
        stepKeyword: String?,
        subject: String?,
        options: List<DsOptionDoc>,
        example: String,
        description: String? = null,
    ): DsCommandDoc {
        // A null keyword, as for onComplete and meta, or a keyword with no registered step gives
        // the category "Flow Control".
        val category = stepKeyword?.let { findStep(it)?.category } ?: "Flow Control"
        // An explicit description wins over the registry's, so read and file keep their own text
        // even when readFile or changeFile is registered; with neither, the description is the
        // empty string.
        val desc = description ?: (stepKeyword?.let { findStep(it)?.description } ?: "")
        // Positional order into DsCommandDoc: signature, category, description, subject, options,
        // example.
        return DsCommandDoc(signature, category, desc, subject, options, example)
    }

    private fun inputCommands(): List<DsCommandDoc> {
        // The signature the flow writes is type, but the category and default description come
        // from the inputText step; the example is built with embedded newlines, so it holds three
        // separate flow lines.
        val typeCmd = newCommand(
            "type",
            "inputText",
            "the text to type, or randomEmail(domain?), randomNumber(n), randomText(n), randomName()",
            listOf(
                newOption("into", "element", "The field to type into; a plain text is its label, placeholder or hint. Without it, the focused field"),
                newOption("clearFirst", "true or false", "Erase the field before typing", "false"),
                newOption("hideKeyboard", "true or false", "Dismiss the keyboard after typing", "false"),
            ),
            "type(\"jane@example.com\", into = \"Email\")\n" +
                "tap(\"Password\").type(@password)\n" +
                "type(randomEmail(\"example.com\"))",
        )

        // The crop option takes an element selector, as the id("summary") example shows.
        val takeScreenshotCmd = newCommand(
            "screenshot",
            "takeScreenshot",
            "a name for the file",
            listOf(newOption("crop", "element", "Crop to this element")),
            "screenshot(\"checkout\", crop = id(\"summary\"))",
        )

        return listOf(
            typeCmd,
            takeScreenshotCmd,
        )
    }

    private fun appCommands(): List<DsCommandDoc> {
        // No explicit description is passed, so the text comes from the launchApp step, or is
        // empty when that step is not registered.
        val launchAppCmd = newCommand(
            "launchApp",
            "launchApp",
            "app id for both platforms (default: the run's app)",
            listOf(
                newOption("androidAppId", "text", "Android package id"),
                newOption("iosAppId", "text", "iOS bundle id"),
                newOption("clearState", "true or false", "Clear app data before launching", "false"),
                newOption("keepFiles", "list of text", "With clearState: files or folders to keep (Android debug builds, iOS simulators, iPhones with the in-app SDK)"),
                newOption("stopApp", "true or false", "Stop a running app first; false brings it to the front as it is", "true"),
                newOption("permissions", "args(camera = true, …)", "Permissions to set before launch: true grants, false revokes"),
                newOption("arguments", "args(name = \"value\", …)", "Android intent extras, iOS launch arguments"),
                newOption("flags", "list of text", "iOS launch arguments that are words on their own; Android warns"),
                newOption("environment", "args(name = \"value\", …)", "Environment variables the app starts with (iOS); Android warns"),
            ),
            "launchApp(clearState = true, permissions = args(camera = true), arguments = args(mode = \"demo\"))",
        )

        // The timeout default is kept as the text "1m", in the same duration form as the 500ms and
        // 10s examples in its type.
        val appActionCmd = newCommand(
            "appAction",
            "appAction",
            "the name the app registered the action under",
            listOf(
                newOption("timeout", "duration (500ms, 10s)", "How long the app gets to finish the action", "1m"),
                newOption("args", "args(name = \"value\", …)", "Values the action receives"),
            ),
            "appAction(\"seedUser\", args = args(plan = \"pro\"))",
        )

        return listOf(launchAppCmd, appActionCmd)
    }

    /**
     * The toggles come first, in the key order of CommandRegistry.toggleCommands, followed by the
     * five fixed file commands.
     */
    private fun fileCommands(): List<DsCommandDoc> {
        // A toggle borrows the category and description of the command it turns on.
        val toggleCmds = CommandRegistry.toggleCommands.keys.map { kw ->
            val enableCmd = CommandRegistry.toggleCommands.getValue(kw).first
            // getValue cannot miss, because kw comes from the same map's keys; the first element
            // of each pair is the keyword of the command the toggle turns on.
            val desc = findStep(enableCmd)?.description ?: ""
            // For a toggle keyword kw whose enabling step has description D, the entry's signature
            // is kw and its example is "kw(false)". Its category is taken from the enabling step,
            // and its description reads "true: D; false: the opposite". When that step is not
            // found, D is empty.
            newCommand(
                kw,
                enableCmd,
                "true or false",
                emptyList(),
                "$kw(false)",
                description = "true: $desc; false: the opposite",
            )
        }

        // read and file share appOptions, so both list the folder option, with files as its
        // default and the folder names as allowed values, and the appId option.
        val readFileCmd = newCommand(
            "read",
            "readFile",
            "a file name or regex(\"…\"), inside the app's folder",
            appOptions,
            "val content = read(\"log.txt\")\n" +
                "assertThat(read(\"log.txt\").lastLine() == \"My Screen\")\n" +
                "assertThat(read(regex(\"log-.*\\\\.txt\")).contains(\"My Screen\"))",
            description = "Read a text file of the app under test. Chain .lastLine(), .firstLine(), .contains(text) or .equals(text), inside val, assertThat or if; a regex picks the newest match",
        )

        val changeFileCmd = newCommand(
            "file",
            "changeFile",
            "a file name or regex(\"…\"), inside the app's folder",
            appOptions,
            "file(\"test.txt\").createIfNotExists()\n" +
                "file(\"log.txt\").write(\"first\")\n" +
                "file(\"log.txt\").append(\"second\")\n" +
                "if (file(\"log.txt\").exists()) {\n" +
                "    file(\"log.txt\").clear()\n" +
                "}\n" +
                "file(\"log.txt\").delete()",
            description = "Change a file of the app under test: .createIfNotExists(), .write(text) replaces it, .append(text) adds a line, .clear(), .delete(); .exists() inside val, assertThat or if",
        )

        // No subject is given, because the arguments are named permissions; the "<permission>"
        // entry stands for any permission name used as an option.
        val setPermissionsCmd = newCommand(
            "setPermissions",
            "setPermissions",
            null,
            listOf(
                newOption("<permission>", "true or false", "camera, location, notifications, all, …: true grants, false revokes"),
                newOption("appId", "text", "App id (default: the flow's app)"),
            ),
            "setPermissions(camera = true, location = false)",
        )

        val setLocationCmd = newCommand(
            "setLocation",
            "setLocation",
            "latitude, longitude",
            emptyList(),
            "setLocation(41.7151, 44.8271)",
        )

        val setSystemPropertyCmd = newCommand(
            "setSystemProperty",
            "setSystemProperty",
            "name, value",
            emptyList(),
            "setSystemProperty(\"feature.x\", \"on\")",
        )

        // Joining the lists keeps the toggles ahead of the fixed commands.
        return toggleCmds + listOf(readFileCmd, changeFileCmd, setPermissionsCmd, setLocationCmd, setSystemPropertyCmd)
    }

    private fun flowCommands(): List<DsCommandDoc> {
        // Mapped to the step keyword "if", so its category is "Flow Control" only when no step is
        // registered under that keyword.
        val ifCmd = newCommand(
            "if",
            "if",
            "a condition: platform == ios, visible(\"text\"), notVisible(\"text\"), permission(camera) == allowed, comparisons, && ||",
            emptyList(),
            "if (platform == ios && visible(\"Allow\")) {\n" +
                "    tap(\"Allow\")\n" +
                "} else if (visible(\"OK\")) {\n" +
                "    tap(\"OK\")\n" +
                "} else {\n" +
                "    log(\"No dialog\")\n" +
                "}\n" +
                "if (visible(id(\"promo\"), timeout = 2s)) {\n" +
                "    tap(id(\"promo_close\"))\n" +
                "}",
            description = "Run a block when a condition holds; visible(any selector, timeout = …) works as the whole condition, without else",
        )

        // The times default is the text "3", and it counts all attempts rather than retries after
        // the first.
        val retryCmd = newCommand(
            "retry",
            "retry",
            null,
            listOf(newOption("times", "whole number", "Max attempts", "3")) + flowOptions,
            "retry(times = 3) {\n" +
                "    tap(\"Refresh\")\n" +
                "    assertVisible(\"Status: Shipped\")\n" +
                "}",
        )

        // The backslash keeps Kotlin from interpolating item.text here, so the documented example
        // shows the literal ${item.text} that the flow writes.
        val forEachCmd = newCommand(
            "forEach",
            "forEach",
            "element",
            emptyList(),
            "forEach(regex(\"^Order #.*\")) {\n" +
                "    tap(\"\${item.text}\")\n" +
                "    back\n" +
                "}",
        )

        val skipIfCmd = newCommand(
            "skipIf",
            "skipIf",
            "platform == …, visible(…) or notVisible(…), joined by &&",
            emptyList(),
            "skipIf(platform == android)",
        )

        // The example stores a number first and compares against it after a tap, showing that
        // assertThat evaluates arithmetic on both sides of the comparison.
        val assertThatCmd = newCommand(
            "assertThat",
            "assertThat",
            "a comparison of values: == != < <= > >= with + - * /",
            listOf(newOption("tolerance", "number", "Numbers this close count as equal")),
            "val before = numberOf(regex(\"Total: .*\"))\n" +
                "tap(\"Express\")\n" +
                "assertThat(numberOf(regex(\"Total: .*\")) == before + 5)",
        )

        // Documented as val but backed by the extractText step; the escaped dollar signs keep
        // $name and ${name} literal in the description text.
        val valCmd = newCommand(
            "val",
            "extractText",
            "name = value",
            emptyList(),
            "val total = numberOf(id(\"total\"))\n" +
                "val name = textOf(id(\"profile.name\"))\n" +
                "val doubled = total * 2\n" +
                "val today = date(\"dd/MM/yyyy\")",
            description = "Set a variable: a read of an element's text (textOf, numberOf as a number), the date (day, month, year, date) or a value; later steps read it as \$name or \${name}",
        )

        // One entry covers both onComplete and onError; with no step keyword, its category is
        // "Flow Control".
        val onCompleteCmd = newCommand(
            "onComplete",
            null,
            null,
            emptyList(),
            "onComplete {\n" +
                "    screenshot(\"end\")\n" +
                "}\n" +
                "onError {\n" +
                "    screenshot(\"failure\")\n" +
                "}",
            description = "Steps to run after the flow (onComplete) or after a failure (onError); at the top level of a flow",
        )

        // With no step keyword and a description saying it runs nothing, meta is documented like a
        // command but has no step behind it in this catalog.
        val flowMetaCmd = newCommand(
            "meta",
            null,
            null,
            listOf(
                newOption("externalKey", "text", "Test case key"),
                newOption("tags", "list", "Tags"),
                newOption("owner", "text", "Owner"),
                newOption("requirement", "text", "Requirement it covers"),
                newOption("severity", "word", "How bad a failure is"),
            ),
            "meta(externalKey = \"TC-1234\", tags = [smoke, login])",
            description = "The flow's metadata, first line of the flow; runs nothing",
        )

        // The flow group keeps this order in the final list, so meta is the last entry allCommands
        // returns.
        return listOf(
            ifCmd,
            retryCmd,
            forEachCmd,
            skipIfCmd,
            assertThatCmd,
            valCmd,
            onCompleteCmd,
            flowMetaCmd,
        )
    }
}
