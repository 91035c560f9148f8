package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Collects compiled commands and names each next step by its order.
 */
class DsCommandBuffer(
    private val nameProvider: (order: Int) -> String,
) {
    /**
     * With two commands collected, nextStepName passes order 3.
     */
    val commands = mutableListOf<E2eCommand>()

    /** Name for the next command: one past everything collected so far. */
    fun nextStepName(): String = nameProvider(commands.size + 1)
}
