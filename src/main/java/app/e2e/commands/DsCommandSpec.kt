/*
 * Describes how one Forge command maps onto an engine command; by default it takes no subject,
 * options or anchors.
 */
package app.e2e.commands

data class DsCommandSpec(
    val engineName: String,
    val subject: ArgumentKind = ArgumentKind.NONE,
    val valueKey: String? = null,
    val options: Map<String, String> = emptyMap(),
    val anchors: Set<String> = emptySet(),
    val upper: Boolean = false
)
