package app.e2e.commands

/** Outcome of an edit: the edited sources and the number of calls, or the reason it was refused. */
sealed interface DsEditResult {

    /**
     * Refused carries only a reason and no edited sources.
     */
    data class Edits(val sources: Map<String, String>, val calls: Int) : DsEditResult

    data class Refused(val reason: String) : DsEditResult
}
