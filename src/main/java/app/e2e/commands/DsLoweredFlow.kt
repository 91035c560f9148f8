package app.e2e.commands

/**
 * A compiled flow: its main commands and the commands of its onComplete and onError hooks.
 */
data class DsLoweredFlow(
    val commands: List<E2eCommand>,
    val onComplete: List<E2eCommand>,
    val onError: List<E2eCommand>,
)
