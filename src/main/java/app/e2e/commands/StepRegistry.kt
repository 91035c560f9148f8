package app.e2e.commands

// Registry of all step descriptors, looked up by name.

object StepRegistry {

    private val steps: List<CommandDescriptor> =
        AppLifecycleCommands.steps +
        TapGestureSteps.steps +
        AssertionCommands.steps +
        WaitSteps.steps +
        InputSteps.steps +
        NavigationSteps.steps +
        DeviceCommands.steps +
        DeviceActionCommands.steps +
        FlowCommands.steps

    val initialSteps: List<ParamDescriptor> = SelectorParams.optionalParams
    private val finalSteps: List<ParamDescriptor> = SelectorParams.textSelectorParams

    /**
     * With duplicate names, associateBy keeps the last one, so the order of the list above decides
     * which wins.
     */
    private val stepsByKey = steps.associateBy { it.name }

    /**
     * Null for an unknown name.
     */
    fun findStep(key: String): CommandDescriptor? = stepsByKey[key]
}
