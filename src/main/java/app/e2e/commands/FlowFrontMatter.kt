/*
 * Holds a flow's optional front-matter metadata; parsing runs the whole text through
 * Scenario.parse and keeps only its metadata.
 */
package app.e2e.commands

data class FlowFrontMatter(
    val externalKey: String? = null,
    val tags: List<String> = emptyList(),
    val owner: String? = null,
    val severity: String? = null,
    val requirement: String? = null,
) {
    companion object {
        /**
         * Shared instance with every field at its default.
         */
        val Empty = FlowFrontMatter()

        private val knownKeys = listOf("externalKey", "tags", "owner", "requirement", "severity")

        fun parse(text: String): FlowFrontMatter = Scenario.parse(text).metadata
    }
}
