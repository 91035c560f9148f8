/*
 * Turns a flow's source text into command lists by handing it, with the variables and lenient flag
 * fixed at construction, to DsParser, then checking the result with CommandValidator before
 * returning it.
 */
package ge.devtool.app.e2e.engine

import app.e2e.commands.CommandValidator
import app.e2e.commands.DsParser

class FlowCommandParser(
    private val variables: Map<String, String> = emptyMap(),
    private val lenient: Boolean = false,
) {
    fun parse(input: E2eFlowInput): List<E2eCommand> {
        val commands = DsParser.parse(input.source, variables, lenient).commands
        // Validation runs before returning, so callers only get commands that have passed the
        // checks.
        CommandValidator.validateCommands(commands)
        return commands
    }

    /** Parses and partitions commands into onComplete and onError lists. */
    fun parsePartitioned(input: E2eFlowInput): Pair<List<E2eCommand>, List<E2eCommand>> {
        val lowered = DsParser.parse(input.source, variables, lenient)
        // Both branches are validated together in one call.
        val all = lowered.onComplete + lowered.onError
        CommandValidator.validateCommands(all)
        return lowered.onComplete to lowered.onError
    }
}
