package app.e2e.commands

/**
 * Value types of the DSL, each with the label that names it.
 */
enum class ValueKind(val label: String) {
    STRING("String"),
    NUMBER("Number"),
    BOOLEAN("Boolean"),
    DURATION("Duration");

    companion object {
        /**
         * Matches the label exactly, including case, and returns null for an unknown label.
         */
        fun fromLabel(label: String): ValueKind? = entries.firstOrNull { it.label == label }
    }
}
