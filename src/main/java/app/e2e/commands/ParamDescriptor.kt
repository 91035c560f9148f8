package app.e2e.commands

/**
 * One parameter; findParam resolves it by name or any alias.
 */
data class ParamDescriptor(
    val name: String,
    val type: ParamType,
    val required: Boolean = false,
    val allowedValues: List<String> = emptyList(),
    val description: String = "",
    val aliases: List<String> = emptyList(),
    val default: String? = null,
    /** Optional human-readable example. */
    val example: String? = null,
)
