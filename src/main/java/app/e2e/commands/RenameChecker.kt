package app.e2e.commands

/**
 * Validation and planning of a rename of a function. No view dependencies —
 * unit-testable.
 */
object RenameChecker {

    /** Plan all the edits for the renaming, or the reason. */
    fun planRename(
        fn: DsFunction,
        newName: String,
        files: Map<String, String>,
        table: FunctionTable
    ): DsEditResult {
        // Refusals come before the no-op check, so an invalid name is refused even when it equals
        // the current name.
        nameError(fn, newName, files, table)?.let { return DsEditResult.Refused(it) }
        // The same name yields an empty plan with zero references, not a refusal.
        if (newName == fn.name) return DsEditResult.Edits(emptyMap(), 0)
        var totalRefs = 0
        val edits = files.mapNotNull { (path, text) ->
            val refs = ReferenceFinder.referenceRanges(text, fn, table)
            // The count covers references only; the declaration range added below is not counted.
            totalRefs += refs.size
            // The declaration range is added only in the file whose scope matches fn's scope, so
            // it is replaced in that file alone.
            val all = refs + listOfNotNull(ReferenceFinder.declarationRange(text, fn))
            // Files with nothing to replace are left out, so the map holds only changed files.
            if (all.isEmpty()) null else path to replaceRanges(text, all, newName)
        }.toMap()
        return DsEditResult.Edits(edits, totalRefs)
    }

    /** Why the name would be invalid; `null` = acceptable. */
    private fun nameError(
        fn: DsFunction,
        newName: String,
        files: Map<String, String>,
        table: FunctionTable
    ): String? {
        // Used only in messages, e.g. scope "Shop" and name "pay" give "Shop.pay"; a global fn
        // gives just "pay".
        val qualified = fn.scope?.let { "$it.$newName" } ?: newName
        return when {
            !identifierPattern().matches(newName) ->
                "'$newName' isn't a name: use letters, digits and _, not starting with a digit"
            // This must come before the table lookup, which would otherwise find fn itself and
            // report a clash.
            newName == fn.name -> null
            newName in DsVocabulary.getCompletionNames() ->
                "'$newName' is a command or word of the syntax"
            // Only an exact match in fn's own scope counts here; cross-scope clashes are left to
            // findConflict.
            table.find(fn.scope, newName) != null ->
                "$qualified already exists"
            else -> findConflict(fn, newName, files, table)
        }
    }

    /**
     * Search, in the text of each function, a call whose meaning the rename would change:
     * (1) shadowing — [fn] is global and the scope of the file already has a function
     * named [newName], so a bare call of [fn] would mean the local one;
     * (2) capture — [fn] is local and a bare call of the global [newName] inside
     * its scope would now resolve to [fn].
     */
    private fun findConflict(
        fn: DsFunction,
        newName: String,
        files: Map<String, String>,
        table: FunctionTable
    ): String? {
        // Files are checked in map order and the first conflict found is the one reported.
        for ((path, text) in files) {
            val localScope = ReferenceFinder.enclosingScope(text)
            if (isShadowedCall(fn, newName, text, localScope, table))
                return "in '$path' the call would mean $localScope.$newName"
            if (isGlobalCall(fn, newName, text, localScope, table))
                return "in '$path' a call of the global $newName would mean ${fn.scope}.$newName"
        }
        return null
    }

    /**
     * Capture (2): [fn] is local, and inside the file of the scope a bare call of a
     * global function with the name [newName] remains. After the rename this call
     * would match [fn] instead (local priority in [FunctionTable.findWithFallback]).
     */
    private fun isGlobalCall(
        fn: DsFunction,
        newName: String,
        text: String,
        localScope: String?,
        table: FunctionTable
    ): Boolean {
        // Only files that declare the same scope as fn can have their bare calls captured.
        if (fn.scope == null || localScope != fn.scope) return false
        // With no global of that name, a bare call of newName has nothing whose meaning could
        // change.
        if (table.find(null, newName) == null) return false
        return ReferenceFinder.isReferencedIn(text, newName, fn, table)
    }

    /**
     * Shadowing (1): [fn] is global, and there is a local function with the name
     * [newName] in the scope in which [text] lives. Only a reference not
     * preceded by `.` breaks.
     */
    private fun isShadowedCall(
        fn: DsFunction,
        newName: String,
        text: String,
        localScope: String?,
        table: FunctionTable
    ): Boolean {
        // Only a global fn inside a file that declares a scope can be shadowed.
        if (fn.scope != null || localScope == null) return false
        if (table.find(localScope, newName) == null) return false
        // A name preceded by '.' is qualified and keeps its target; a name at offset 0 has no
        // previous character and counts as bare.
        return ReferenceFinder.referenceRanges(text, fn, table).any { range ->
            text.getOrNull(range.first - 1) != '.'
        }
    }

    /**
     * Apply the replacements from end to start, so that the indices do not shift.
     */
    private fun replaceRanges(text: String, ranges: List<IntRange>, newName: String): String {
        val out = StringBuilder(text)
        // This assumes the ranges do not overlap. IntRange is inclusive, so the exclusive end is
        // last + 1. For example, replacing 10..12 before 2..4 keeps 2..4 valid.
        ranges.sortedWith(compareByDescending { it.first })
            .forEach { out.replace(it.first, it.last + 1, newName) }
        return out.toString()
    }
}
