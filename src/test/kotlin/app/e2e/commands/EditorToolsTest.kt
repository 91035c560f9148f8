/*
 * Exercises the editor tools over a small set of source files. It covers DsAnalyzer's diagnostics,
 * tokens, comments and parsed commands. It also covers the function table built by StepParser,
 * used to resolve a call, find its references and plan a rename. The files hold one scope with two
 * functions, and two flows that call one of them.
 */
package app.e2e.commands

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class EditorToolsTest {

    private val shop = """
        scope(Shop)

        fun login(user: String) {
            tap("Email").type(user)
        }

        fun logout() {
            tap("Log out")
        }
    """.trimIndent()
    private val flow = "Shop.login(user = \"bob\")\ntap(\"Home\")\n"
    private val other = "tap(\"Menu\")\nShop.login(user = \"amy\")\n"
    private val files = mapOf("shop.ds" to shop, "flow.ds" to flow, "other.ds" to other)
    /**
     * Built once from all three files; resolving, finding references and renaming all look
     * functions up in it.
     */
    private val table = StepParser.collectSteps(files)
    private val login = table.find("Shop", "login")!!

    @Test
    fun `analyze reports a syntax error at its line and column`() {
        val result = DsAnalyzer.analyze("tap(\"OK\")\ntap(\"Next\") tap(\"Back\")\n")
        val error = result.diagnostics.single()
        assertEquals(Severity.ERROR, error.severity)
        // Two commands on one line are an error at the second one, column 13, and a flow with an
        // error yields no commands.
        assertEquals(2 to 13, error.line to error.column)
        assertEquals(emptyList(), result.commands)
    }

    @Test
    fun `analyze gives tokens, comments, commands and lint of a good flow`() {
        val source = "// login\ntap(\"Login\")\nwait(2s)\n"
        val result = DsAnalyzer.analyze(source)
        // The comment // login spans offsets 0 to 7.
        assertEquals(listOf(0 until 8), result.comments)
        assertEquals(listOf("tap", "(", "Login", ")"), result.tokens.take(4).map { it.text })
        assertEquals(listOf("TapOnCommand", "WaitForCommand"), result.commands.map { it::class.simpleName })
        val warning = result.diagnostics.single()
        assertEquals(Triple(3, Severity.WARNING, "fixed-sleep"), Triple(warning.line, warning.severity, warning.code))
    }

    @Test
    fun `analyze of a functions file reports a bad call at the call`() {
        val source = "fun greet(name: String) {\n    log(name)\n    nosuch(1)\n}\n"
        val error = DsAnalyzer.analyze(source).diagnostics.single()
        assertEquals(Severity.ERROR, error.severity)
        assertEquals(3, error.line)
        // The error points at the unknown call inside the function body, not at the fun line.
        assertEquals(source.indexOf("nosuch"), error.start)
    }

    @Test
    fun `resolve, find references and rename a function`() {
        // An offset inside the call name and the declaration itself both resolve to the same
        // function.
        assertEquals(login, ReferenceFinder.resolveAt(flow, flow.indexOf("login") + 2, table))
        assertEquals(login, ReferenceFinder.resolveAt(shop, shop.indexOf("login"), table))
        assertEquals(
            listOf(DsUsage("flow.ds", 1, "Shop.login(user = \"bob\")"), DsUsage("other.ds", 2, "Shop.login(user = \"amy\")")),
            ReferenceFinder.findReferences(login, files, table),
        )

        val edits = assertIs<DsEditResult.Edits>(RenameChecker.planRename(login, "signIn", files, table))
        // Two calls are rewritten and the declaring file is edited too, so all three files appear.
        assertEquals(2, edits.calls)
        assertEquals(setOf("shop.ds", "flow.ds", "other.ds"), edits.sources.keys)
        assertTrue("fun signIn(user: String)" in edits.sources.getValue("shop.ds"))
        assertEquals("tap(\"Menu\")\nShop.signIn(user = \"amy\")\n", edits.sources.getValue("other.ds"))
    }

    @Test
    fun `rename refuses bad names, DSL words and taken names`() {
        fun reason(name: String) = assertIs<DsEditResult.Refused>(RenameChecker.planRename(login, name, files, table)).reason
        assertTrue(reason("1st").startsWith("'1st' isn't a name"))
        assertEquals("'tap' is a command or word of the syntax", reason("tap"))
        assertEquals("Shop.logout already exists", reason("logout"))
        // Renaming to the current name gives empty edits, not a refusal.
        assertEquals(DsEditResult.Edits(emptyMap(), 0), RenameChecker.planRename(login, "login", files, table))
    }
}
