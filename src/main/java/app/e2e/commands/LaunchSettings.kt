/*
 * Folds dotted setting calls that follow a `launchApp` call into named arguments on that call. A
 * setting call's name finds its entry in the settings table; the entry's `option` becomes the
 * argument name, and its `shape` decides how the call's arguments are checked and turned into one
 * expression. `DsSelectorMapper.fail` reports errors at the setting call's line and never returns,
 * since its result stands in for values of other types. Each error message includes the setting's
 * `example` as a usage hint.
 */
package app.e2e.commands

/**
 * The options a `launchApp` call can be given as dotted setting calls. [expandLaunchOptions]
 * folds such setting calls into the named arguments of the launchApp call.
 */
internal object LaunchSettings {

    /**
     * The settings are listed in this order in the "has no option" error. Each name and each
     * option appears only once, so none shadows another.
     */
    internal val settings: List<DsLaunchSetting> = listOf(
        DsLaunchSetting("android", "appId: String", "The app id on Android",
            "androidAppId", DsLaunchSetting.ArgShape.APP_ID, "\"com.shop.app\""),
        DsLaunchSetting("iOS", "appId: String", "The app id (bundle id) on iOS",
            "iosAppId", DsLaunchSetting.ArgShape.APP_ID, "\"com.shop.ios\""),
        DsLaunchSetting("permissions",
            "permission = Boolean, …",
            "Permissions to set before launch: true grants, false revokes",
            "permissions", DsLaunchSetting.ArgShape.PERMISSIONS, "camera = true"),
        DsLaunchSetting("clearState", "enabled: Boolean = true",
            "Clear app data before launching (no argument: true)",
            "clearState", DsLaunchSetting.ArgShape.BOOLEAN, "true"),
        DsLaunchSetting("keepFiles", "files: List<String>",
            "With clearState: files or folders to keep (Android debug builds, iOS simulators, iPhones with the in-app SDK)",
            "keepFiles", DsLaunchSetting.ArgShape.LIST, "\"shared_prefs/a.xml\", \"b.db\""),
        DsLaunchSetting("stopApp", "enabled: Boolean = true",
            "Stop a running app first; false brings it to the front as it is",
            "stopApp", DsLaunchSetting.ArgShape.BOOLEAN, "false"),
        DsLaunchSetting("arguments", "name = String, …",
            "Android intent extras, iOS launch arguments",
            "arguments", DsLaunchSetting.ArgShape.EXTRAS, "mode = \"demo\""),
        DsLaunchSetting("flags", "flags: List<String>",
            "iOS launch arguments that are words on their own",
            "flags", DsLaunchSetting.ArgShape.LIST, "\"UI-Testing\""),
        DsLaunchSetting("environment", "name = String, …",
            "Environment variables the app starts with (iOS)",
            "environment", DsLaunchSetting.ArgShape.EXTRAS, "SERVER_ENV = \"staging\""),
    )

    /**
     * `associateBy` keeps the last entry for a repeated name; every name here is distinct, so
     * every setting can be looked up.
     */
    private val settingsByName: Map<String, DsLaunchSetting> = settings.associateBy { it.name }

    /**
     * Folds the setting calls in [leftover] into the named arguments of a `launchApp` [call],
     * leaving nothing over. Any other call, or one without setting calls, is returned with
     * [leftover] unchanged.
     */
    internal fun expandLaunchOptions(call: Expr.CallExpr, leftover: List<Expr.CallExpr>):
        Pair<Expr.CallExpr, List<Expr.CallExpr>> {
        // Only `launchApp` calls that have at least one setting call are rewritten; any other call
        // passes through untouched.
        if (call.name != "launchApp" || leftover.isEmpty()) return call to leftover
        return applyLaunchOptions(call, leftover) to emptyList()
    }

    /**
     * Settings are appended after the call's existing named arguments, in the order the setting
     * calls are written.
     */
    private fun applyLaunchOptions(call: Expr.CallExpr, options: List<Expr.CallExpr>): Expr.CallExpr {
        val named = call.named.toMutableList()
        for (option in options) {
            val setting = settingsByName[option.name]
                ?: DsSelectorMapper.fail(option.line,
                    "launchApp has no option '${option.name}'. Its options: ${settings.joinToString(transform = ::optionLabel)}")
            // The check covers arguments written directly on the call as well as settings added
            // earlier in the loop, so `launchApp(clearState = true).clearState()` fails.
            if (named.any { it.first == setting.option }) {
                DsSelectorMapper.fail(option.line, "launchApp sets ${setting.name} twice")
            }
            named.add(setting.option to buildOptionValue(setting, option))
        }
        return call.copy(named = named)
    }

    private fun buildOptionValue(setting: DsLaunchSetting, call: Expr.CallExpr): Expr {
        return when (setting.shape) {
            // These shapes take only named arguments, and those are wrapped unchanged, so
            // `.permissions(camera = true)` becomes `args(camera = true)`. A call with no
            // arguments becomes `args()`.
            DsLaunchSetting.ArgShape.PERMISSIONS, DsLaunchSetting.ArgShape.EXTRAS -> {
                if (call.positional.isNotEmpty()) {
                    DsSelectorMapper.fail(call.line,
                        "." + setting.name + " takes names: ." + setting.name + "(" + setting.example + ")")
                }
                Expr.CallExpr("args", emptyList(), call.named, call.line)
            }
            DsLaunchSetting.ArgShape.LIST -> {
                val usage = "." + setting.name + " takes a list: ." + setting.name + "(" + setting.example +
                    ") or ." + setting.name + "([" + setting.example + "])"
                // A list setting needs at least one positional argument and no named ones.
                if (call.named.isNotEmpty() || call.positional.isEmpty()) {
                    DsSelectorMapper.fail(call.line, usage)
                }
                // A single list argument is taken as it is; loose arguments become one list
                val list = call.positional.singleOrNull() as? Expr.ListLit
                    ?: Expr.ListLit(call.positional, call.line)
                // Loose arguments are never empty after the check above, so this catches only an
                // explicit empty list such as `.flags([])`.
                if (list.items.isEmpty()) {
                    DsSelectorMapper.fail(call.line, usage)
                }
                list
            }
            DsLaunchSetting.ArgShape.BOOLEAN -> {
                // A bare `.clearState()` stands for `true`.
                if (call.positional.isEmpty() && call.named.isEmpty()) {
                    Expr.NameRef("true", call.line)
                } else {
                    singleArgument(setting, call)
                }
            }
            // An app id needs exactly one positional value.
            DsLaunchSetting.ArgShape.APP_ID -> singleArgument(setting, call)
        }
    }

    /** The one positional argument of [call]; fails when there are more, none, or named ones. */
    private fun singleArgument(setting: DsLaunchSetting, call: Expr.CallExpr): Expr {
        val single = call.positional.singleOrNull()
        // `.android("a", "b")` and `.android(id = "a")` both reach the failure below.
        if (single != null && call.named.isEmpty()) return single
        DsSelectorMapper.fail(call.line,
            "." + setting.name + " takes one value: ." + setting.name + "(" + setting.example + ")")
    }

    /**
     * The label used in the list of options is just the setting's name.
     */
    private fun optionLabel(setting: DsLaunchSetting): String = setting.name
}
