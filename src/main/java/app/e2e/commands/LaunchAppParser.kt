/*
 * Turns launchApp and permissions steps into commands, checking names and permission actions up
 * front so a malformed step fails with IllegalArgumentException here instead of at run time. Both
 * steps share toPermissionActions, which drops the reserved keys and parses each remaining value.
 */
package app.e2e.commands

/**
 * Parses the launch-app and permissions steps into their commands.
 * It only checks the step's shape.
 */
object LaunchAppParser {

    /**
     * Used with matches, so the whole name must fit: "_x1" passes, while "1X" and "A-B" fail.
     */
    private val identifierPattern = Regex("[A-Za-z_][A-Za-z0-9_]*")

    /** Params that are never permission actions. */
    private val reservedKeys = setOf(
        "appId", "optional", "retryOnFail", "permissions",
    )

    fun parseLaunchApp(step: E2eStep): LaunchAppCommand {
        val params = step.params
        // An explicit appId param beats the step's argument; a blank argument leaves appId null,
        // and quotes around the argument are stripped.
        val appId = params["appId"] ?: StepArgs.ifNotBlank(step.argument)?.let(StepArgs::stripQuotes)
        val permissions = params["permissions"]?.let(StepArgs::parseMap)?.toPermissionActions().orEmpty()
        val arguments = checkArguments(params["arguments"]?.let(StepArgs::parseMap).orEmpty())
        // clearState is true only for a case-insensitive "true", while stopApp is true unless it
        // is "false", so a missing stopApp still stops the app; for flags only the map's values
        // are kept.
        return LaunchAppCommand(
            commandId = step.name,
            source = step.location,
            appId = appId,
            androidAppId = params["androidAppId"],
            iosAppId = params["iOSAppId"] ?: params["iosAppId"],
            clearState = params["clearState"]?.equals("true", ignoreCase = true) ?: false,
            keepFiles = params["keepFiles"]?.let(KeepFilesValidator::parsePaths).orEmpty(),
            permissions = permissions,
            arguments = arguments,
            stopApp = !params["stopApp"].equals("false", ignoreCase = true),
            flags = params["flags"]?.let(StepArgs::parseMap)?.values?.toList().orEmpty(),
            environment = checkEnvironment(params["environment"]?.let(StepArgs::parseMap).orEmpty()),
        )
    }

    /** Checks that every environment name is an ordinary variable name. */
    fun checkEnvironment(map: Map<String, String>): Map<String, String> = map.also { values ->
        values.keys.forEach { name ->
            require(identifierPattern.matches(name)) {
                "launchApp environment: invalid name '$name' (letters, digits and _, not starting with a digit)"
            }
        }
    }

    /** Checks that every argument key is a plain key name: not blank, and not starting with '-'. */
    fun checkArguments(map: Map<String, String>): Map<String, String> = map.also { values ->
        values.keys.forEach { key ->
            require(key.isNotBlank() && !key.startsWith("-")) {
                "launchApp arguments: invalid key '$key' (give the plain name, without '-')"
            }
        }
    }

    fun parsePermissions(step: E2eStep): E2ePermissionsCommand {
        val args = step.params["permissions"]?.let(StepArgs::parseMap).orEmpty()
        // Actions may sit on the step itself or in a nested permissions map; with params + args
        // the nested value wins, so permissions {camera: allow} beside camera: deny gives allow.
        val actions = (step.params + args).toPermissionActions()
        require(actions.isNotEmpty()) { "permissions command requires at least one permission action" }
        return E2ePermissionsCommand(
            commandId = step.name,
            source = step.location,
            appId = step.params["appId"],
            permissions = actions,
        )
    }

    /**
     * Any key outside reservedKeys whose value parseAction rejects fails the whole step, naming
     * both key and value.
     */
    fun Map<String, String>.toPermissionActions(): Map<String, E2ePermissionAction> =
        filterKeys { it !in reservedKeys }
            .mapValues { (key, value) ->
                E2ePermissionAction.parseAction(value)
                    ?: throw IllegalArgumentException("Unsupported permission action '$value' for '$key'")
            }
}
