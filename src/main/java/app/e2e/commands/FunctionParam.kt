package app.e2e.commands

/**
 * A parameter with a null default must be given at every call.
 */
data class FunctionParam(
    val name: String,
    val type: ValueKind,
    /** Source text of the default value, or null when the parameter is required. */
    val default: String?,
)
