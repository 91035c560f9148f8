/*
 * Joins the descriptor lists of every step group into one list and indexes it by name for
 * findStep, and also exposes the shared selector parameter lists.
 */
package app.e2e.commands

// Registry of all step descriptors, looked up by name.

object StepRegistry {

    private val steps: List<CommandDescriptor> =
        AppLifecycleCommands.getAppLifecycleCommands() +
        TapGestureSteps.getSteps() +
        AssertionCommands.getAssertionCommands() +
        WaitSteps.getSteps() +
        InputSteps.getSteps() +
        NavigationSteps.getSteps() +
        DeviceCommands.getCommands() +
        DeviceActionCommands.getDeviceActionCommands() +
        FlowCommands.getFlowCommands()

    val optionalParams: List<ParamDescriptor> = SelectorParams.getOptionalParams()
    private val textSelectorParams: List<ParamDescriptor> = SelectorParams.getTextSelectorParams()

    /**
     * With associateBy, if two descriptors share a name, the one from the later group wins.
     */
    private val stepsByKey = steps.associateBy { it.name }

    fun findStep(key: String): CommandDescriptor? = stepsByKey[key]
}
