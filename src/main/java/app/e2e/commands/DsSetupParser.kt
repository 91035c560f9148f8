package app.e2e.commands

import app.e2e.commands.Statement.Assign
import app.e2e.commands.Statement.IfStatement

/** Picks the setup statements out of .ds source. */
object DsSetupParser {

    /**
     * The statements ending before [beforeLine] that only set variables or import, with their source text; a statement that refers to
     * a variable whose assignment was dropped is dropped too.
     */
    fun parseSetup(text: String, beforeLine: Int): List<DsSetupStatement> {
        // Source that fails to parse yields no setup statements instead of an error.
        val statements = try {
            DslParser(text).parse()
        } catch (e: IllegalArgumentException) {
            return emptyList()
        }
        val droppedNames = mutableSetOf<String>()
        // endLine is one-based and beforeLine is a zero-based exclusive bound. A statement ending
        // on line 5 is kept when beforeLine is 5.
        return statements.filter { it.endLine - 1 < beforeLine }
            .mapNotNull { statement ->
                val span = statement.span ?: return@mapNotNull null
                val statementText = text.substring(span.first, span.last + 1)
                // The check runs before the set is updated, so x = x + 1 after a dropped x is
                // dropped too.
                // An assignment's own target is not a reference, so only the text after its `=` is read.
                val referenced = if (statement is Assign) statementText.substringAfter('=') else statementText
                val kept = isSetupOnly(statement) && droppedNames.none { name -> isBareReference(referenced, name) }
                if (!kept && statement is Assign) droppedNames += statement.name
                // A kept reassignment clears the taint, so later uses of that name are kept again.
                if (kept && statement is Assign) droppedNames -= statement.name
                if (kept) DsSetupStatement(statement.line - 1, statementText) else null
            }
    }

    /** Whether [name] appears as a bare dot-free reference (a dotted name like data.key belongs to another variable, not a reference to the assigned value). */
    private fun isBareReference(text: String, name: String): Boolean =
        Regex("""(?<![\w.@])""" + Regex.escape(name) + """\b""").containsMatchIn(text)

    /** Whether [statement] compiles only to variable, import, dialog-dismissing or date commands. */
    private fun isSetupOnly(statement: Statement): Boolean {
        if (statement is IfStatement) return false
        val commands = try {
            FlowCompiler(lenient = true).compile(listOf(statement)).commands
        } catch (e: IllegalArgumentException) {
            return false
        }
        // all() is true on an empty list, so a statement that compiles to nothing is not counted
        // as setup.
        return commands.isNotEmpty() && commands.all {
            it is E2eSetVariableCommand || it is ImportCommand ||
                it is DismissInterruptingDialogsCommand || it is DateCommand
        }
    }
}
