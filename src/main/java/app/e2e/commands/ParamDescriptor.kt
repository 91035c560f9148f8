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
) {
    /** The form the Java descriptor lists call: null stands for an omitted argument; mask and marker are unused. */
    constructor(name: String, type: ParamType, required: Boolean, allowedValues: List<String>?, description: String?, aliases: List<String>?, default: String?, example: String?, mask: Int, marker: Any?) :
        this(name, type, required, allowedValues ?: emptyList(), description ?: "", aliases ?: emptyList(), default, example)
}
