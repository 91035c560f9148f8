package app.e2e.commands

import app.e2e.commands.Expr.CallExpr
import app.e2e.commands.Expr.ListLit
import ge.devtool.app.e2e.engine.E2eCommand

class Scenario private constructor(statements: List<Statement>) {

    /**
     * Calls with chained calls (tap(x).a()) and calls that fail to parse are dropped without error.
     */
    private val steps = statements
        .filterIsInstance<Statement.Command>()
        .mapNotNull { statement ->
            ignoringInvalid { parseCommand(statement) }
                ?.takeIf { (_, chained) -> chained.isEmpty() }
                ?.first
        }

    /**
     * Only the first meta call counts.
     */
    val metadata: FlowFrontMatter =
        steps.firstOrNull { it.name == "meta" }?.let { parseMetadata(it) } ?: FlowFrontMatter.Empty

    /** Options of the first launchApp call; a positional app id is stored under appId. */
    val launchOptions: Map<String, String> =
        steps.firstOrNull { it.name == "launchApp" }?.let { parseLaunchOptions(it) } ?: emptyMap()

    /** Distinct command types of the compiled flow; empty when the flow does not compile. */
    val commandTypes: List<String> = (ignoringInvalid { parseCommands(statements) } ?: emptyList())
        .map { it.commandType }
        .distinct()

    /** Splits a command statement into its call and chained calls. */
    private fun parseCommand(statement: Statement.Command): Pair<CallExpr, List<Expr>> {
        val (call, chained) = FlowCompiler.splitCall(statement.call)
        // Launch options may be expanded here, so the returned call can differ from the written
        // one.
        return LaunchSettings.expandLaunchOptions(call, chained)
    }

    /** Compiles the statements with key validation. */
    private fun parseCommands(statements: List<Statement>): List<E2eCommand> =
        FlowCompiler(lenient = true).compile(statements).commands

    /** Reads the named values of the meta call; unreadable tags are skipped. */
    private fun parseMetadata(call: CallExpr): FlowFrontMatter {
        val named = call.named.toMap()
        // When tags is not a list literal, tags are empty. Duplicates are removed and the first
        // order is kept.
        val tags = (named["tags"] as? ListLit)?.items.orEmpty()
            .mapNotNull { ignoringInvalid { tagText(it) } }
            .distinct()
        return FlowFrontMatter(
            externalKey = named.optionValue("externalKey"),
            tags = tags,
            owner = named.optionValue("owner"),
            severity = named.optionValue("severity"),
            requirement = named.optionValue("requirement"),
        )
    }

    /** Text of the named value, or null when it is missing or unreadable. */
    private fun Map<String, Expr>.optionValue(key: String): String? =
        this[key]?.let { ignoringInvalid { metadataText(it) } }

    /** Collects the positional app id and the readable app id options of a launchApp call. */
    private fun parseLaunchOptions(call: CallExpr): Map<String, String> = buildMap {
        // Only the first positional argument is read as the app id.
        call.positional.firstOrNull()?.let { expr ->
            ignoringInvalid { appIdText(expr) }?.let { put("appId", it) }
        }
        call.named.filter { it.first in AppIdKeys.getAppIdKeys() }.forEach { (arg, expr) ->
            ignoringInvalid { optionText(expr) }?.let {
                // iosAppId is stored as iOSAppId; the other keys keep their names.
                put(if (arg == "iosAppId") "iOSAppId" else arg, it)
            }
        }
    }

    private fun appIdText(expr: Expr): String = DsSelectorMapper.valueText(expr)

    private fun optionText(expr: Expr): String = DsSelectorMapper.valueText(expr)

    private fun tagText(expr: Expr): String = DsSelectorMapper.valueText(expr)

    private fun metadataText(expr: Expr): String = DsSelectorMapper.valueText(expr)

    companion object {
        fun parse(source: String): Scenario {
            // Source that fails to scan gives an empty scenario: empty metadata, launch options
            // and command types.
            val statements = ignoringInvalid {
                scanStatements(source)
            } ?: emptyList()
            return Scenario(statements)
        }

        /** Runs [block], turning an IllegalArgumentException into null. */
        private fun <T> ignoringInvalid(block: () -> T): T? =
            try {
                block()
            } catch (e: IllegalArgumentException) {
                null
            }

        private fun scanStatements(source: String): List<Statement> = DslParser(source).parse()
    }
}
