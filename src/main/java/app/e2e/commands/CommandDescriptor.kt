package app.e2e.commands

/**
 * Full command spec — metadata + snippet.
 */
data class CommandDescriptor(
    val name: String,
    val category: String,
    val description: String,
    val valueShape: CallShape = CallShape.Bare,
    val params: List<ParamDescriptor> = emptyList(),
    /** Accepted strings for a scalar value. */
    val scalarEnum: List<String> = emptyList(),
    /** Groups of mutually-exclusive param-name sets (e.g. id vs alt). */
    val mutuallyExclusiveGroups: List<Set<String>> = emptyList(),
    val snippet: String,
    val insertAtTop: Boolean = false,
    /** Hint for a scalar value. */
    val scalarHint: String? = null,
    /** Description of further accepted keys. */
    val otherKeys: String? = null,
) {
    /** The form the Java descriptor lists call: null stands for an omitted argument; mask and marker are unused. */
    constructor(name: String, category: String, description: String, valueShape: CallShape?, params: List<ParamDescriptor>?, scalarEnum: List<String>?, mutuallyExclusiveGroups: List<Set<String>>?, snippet: String, insertAtTop: Boolean, scalarHint: String?, otherKeys: String?, mask: Int, marker: Any?) :
        this(name, category, description, valueShape ?: CallShape.Bare, params ?: emptyList(), scalarEnum ?: emptyList(), mutuallyExclusiveGroups ?: emptyList(), snippet, insertAtTop, scalarHint, otherKeys)

    /** Set of every accepted param name (canonical + aliases). */
    val keys: Set<String> by lazy {
        // LinkedHashSet keeps declaration order, each canonical name before its aliases; a name
        // repeated across params appears once. Built on first access only.
        params.flatMapTo(LinkedHashSet()) { listOf(it.name) + it.aliases }
    }

    /**
     * Matches canonical name or alias; if two params share one, the earlier param wins. Null when
     * nothing matches.
     */
    fun findParam(name: String): ParamDescriptor? =
        params.firstOrNull { it.name == name || name in it.aliases }
}
