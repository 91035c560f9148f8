package ge.devtool.app.e2e.engine.ds

/**
 * A DSL command as shown in help: name, category, description, an optional
 * subject, its options and an example.
 */
data class DsCommandDoc(
    val name: String,
    val category: String,
    val description: String,
    val subject: String?,
    val options: List<DsOptionDoc>,
    val example: String,
    /** Allowed values of the command's subject. */
    val subjectValues: List<String> = emptyList(),
    /** The argument key that [subjectValues] belong to. */
    val subjectName: String? = null,
)
