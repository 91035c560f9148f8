package ge.devtool.app.e2e.engine.ds

/** One option/parameter of a command: name, type, description, whether it is required, the default value, and the allowed values. */
data class DsOptionDoc(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean = false,
    val default: String? = null,
    val allowedValues: List<String> = emptyList(),
)
