package app.e2e.commands

/** A setup statement: its zero-based line and its literal source text, verbatim. */
data class DsSetupStatement(val lineIndex: Int, val text: String)
