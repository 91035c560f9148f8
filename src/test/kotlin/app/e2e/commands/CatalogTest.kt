/*
 * Checks the command catalogue that DsCatalog exposes: the documented fields of tap, swipe,
 * waitForValue and wifi, the common options, and ordering and uniqueness across the whole
 * catalogue. It also checks that completion names hold both catalogue names and DSL words, and
 * that the catalogue agrees with StepRegistry.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsCatalog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CatalogTest {

    /**
     * single throws unless exactly one entry has the name, so a duplicate also fails here.
     */
    private fun doc(name: String) = DsCatalog.commands.single { it.name == name }

    @Test
    fun `catalogue documents commands with options and examples, and feeds completion`() {
        val tap = doc("tap")
        assertEquals("Tap & Gesture", tap.category)
        assertEquals("Tap an element or a screen point", tap.description)
        assertEquals("element or point(x, y)", tap.subject)
        assertEquals(listOf("count", "timeout", "quick", "offsetX", "offsetY"), tap.options.map { it.name })
        assertEquals("whole number", tap.options[0].type)
        assertEquals("1", tap.options[0].default)
        assertEquals("tap(\"Text\")", tap.example)

        // A hand-written doc borrows the category of its step.
        assertEquals(StepRegistry.findStep("inputText")!!.category, doc("type").category)

        val names = DsVocabulary.getCompletionNames()
        assertTrue(names.containsAll(listOf("tap", "type", "retry", "text", "below", "tapOn", "if")))
    }

    @Test
    fun `catalogue rules - values, defaults, toggles, common options, order`() {
        val swipe = doc("swipe")
        assertEquals(listOf("up", "down", "left", "right"), swipe.subjectValues)
        assertEquals("direction", swipe.subjectName)
        // The anchor option is documented as an element.
        assertEquals("element", swipe.options.single { it.name == "from" }.type)
        // Checked against the registry itself: the childOf parameter of tapOn has the Selector
        // type.
        assertEquals(ParamType.Selector, StepRegistry.findStep("tapOn")!!.findParam("childOf")!!.type)

        // Millisecond defaults are shown as durations.
        val waitForValue = doc("waitForValue").options.associateBy { it.name }
        assertEquals("60s", waitForValue.getValue("timeout").default)
        assertEquals("3s", waitForValue.getValue("interval").default)

        val wifi = doc("wifi")
        assertEquals("wifi(false)", wifi.example)
        // Only the two ends of the description are pinned, so the text between them can change
        // without failing.
        assertTrue(wifi.description.startsWith("true: ") && wifi.description.endsWith("; false: the opposite"))
        assertEquals("Flow Control", doc("onComplete").category)

        assertEquals(listOf("optional", "retryOnFail"), DsCatalog.commonOptions.map { it.name })
        assertEquals("true or false", DsCatalog.commonOptions[0].type)

        val categories = DsCatalog.commands.map { it.category }
        // Commands are grouped by category, because the list equals its own sorted order.
        assertEquals(categories.sorted(), categories)
        assertTrue("Other" !in categories)
        // The list and the set of its names having the same size means no name appears twice.
        assertEquals(DsCatalog.commands.size, DsCatalog.commands.map { it.name }.toSet().size)
    }
}
