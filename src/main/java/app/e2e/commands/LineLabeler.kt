package app.e2e.commands

/** Formats the label for a line number. */
class LineLabeler(val formatter: (Int) -> String)
