/*
 * Pairs a flow's final status with its list of E2eEvent records.
 */
package app.e2e.commands

data class FlowExecutionResult(
    val status: E2eFlowStatus,
    val events: List<E2eEvent>,
)
