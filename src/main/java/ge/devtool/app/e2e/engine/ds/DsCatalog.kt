package ge.devtool.app.e2e.engine.ds

import app.e2e.commands.ArgumentKind
import app.e2e.commands.CatalogItem
import app.e2e.commands.CommandCatalog
import app.e2e.commands.CommandDescriptor
import app.e2e.commands.CommandRegistry
import app.e2e.commands.DsCommandSpec
import app.e2e.commands.ParamDescriptor
import app.e2e.commands.ParamType
import app.e2e.commands.SelectorDocs
import app.e2e.commands.SelectorFormatter
import app.e2e.commands.StepRegistry
import java.util.Locale

object DsCatalog {

    /**
     * Built once on first access. Later registry changes are not reflected, unlike the getters
     * below.
     */
    val commands: List<DsCommandDoc> by lazy { buildCommands() }

    /** Options common to all commands. */
    val commonOptions: List<DsOptionDoc> by lazy { buildCommonOptions() }

    /** Selector functions available in the DSL. */
    val functionSpecs: List<CatalogItem> get() = SelectorDocs.getSelectorDocs()

    val subjectAliases: Map<String, String> get() = CommandRegistry.aliasMap

    /** Flat list of selector functions: `fn(...)` or `.fn(...)` signature -> hint. */
    val selectorFunctions: List<Pair<String, String>> get() =
        SelectorDocs.getSelectorDocs().map { (if (it.isMethod) "." else "") + it.name + "(${it.params})" to it.description }

    /**
     * All commands: those from [CommandRegistry] plus those from [CommandCatalog], sorted by
     * category.
     */
    private fun buildCommands(): List<DsCommandDoc> =
        (CommandRegistry.commandSpecs.map { (name, spec) -> buildCommandDoc(name, spec) } + CommandCatalog.allCommands())
            .sortedWith(CategoryComparator())

    /** Builds the doc of one registered command from its spec and the step descriptions of [StepRegistry]. */
    private fun buildCommandDoc(name: String, spec: DsCommandSpec): DsCommandDoc {
        // The descriptor can be null. The doc then gets category "Other", an empty description,
        // and every option typed "value".
        val descriptor = StepRegistry.findStep(spec.engineName)
        val subject = when (spec.subject) {
            ArgumentKind.NONE -> null
            ArgumentKind.SELECTOR -> "element"
            ArgumentKind.TARGET -> "element or point(x, y)"
            // The label falls back in order: the value parameter's description, then the step's
            // scalar hint, then "value".
            ArgumentKind.VALUE ->
                (spec.valueKey?.let { descriptor?.findParam(it)?.description }) ?: descriptor?.scalarHint ?: "value"
        }
        val params = spec.options.map { (docName, stepKey) ->
            val p = descriptor?.findParam(stepKey)
            // An anchor option is always documented as an element, whatever its step parameter's
            // type. Only its description comes from the step.
            if (docName in spec.anchors) DsOptionDoc(docName, "element", p?.description ?: "") else buildOptionDoc(docName, p)
        }
        // Allowed values are listed only for a value subject with a key. They are lowercased to
        // match how Enum defaults are shown.
        val values = if (spec.subject == ArgumentKind.VALUE && spec.valueKey != null)
            descriptor?.findParam(spec.valueKey)?.allowedValues.orEmpty() else emptyList()
        return DsCommandDoc(
            name = name,
            category = descriptor?.category ?: "Other",
            description = descriptor?.description ?: "",
            subject = subject,
            options = params,
            example = getSubjectLabel(descriptor),
            subjectValues = values.map { it.lowercase() },
            subjectName = if (spec.subject == ArgumentKind.VALUE) spec.valueKey else null,
        )
    }

    /** Option doc for a [ParamDescriptor], with a readable type label instead of the raw type. */
    fun buildOptionDoc(name: String, p: ParamDescriptor?): DsOptionDoc = DsOptionDoc(
        name = name,
        type = p?.type?.let { typeLabel(it) } ?: "value",
        description = p?.description ?: "",
        required = p?.required ?: false,
        default = p?.default?.let { raw ->
            when (p.type) {
                // A numeric default is read as milliseconds and reformatted, for example "1500". A
                // default that does not parse as a number, such as "abc", is shown unchanged.
                ParamType.DurationMs -> raw.toLongOrNull()?.let { SelectorFormatter.formatMillis(it) } ?: raw
                else -> raw
            }.let { if (p.type == ParamType.Enum) it.lowercase() else it }
        },
        allowedValues = p?.allowedValues?.map { it.lowercase() }.orEmpty(),
    )

    /**
     * The human-readable English name of a parameter type, shown to the user instead of a raw
     * [ParamType] (Int/Bool/Enum/…), so the docs speak plain English.
     */
    private fun typeLabel(type: ParamType): String = when (type) {
        ParamType.String -> "text"
        ParamType.Int -> "whole number"
        ParamType.Number -> "number"
        ParamType.Bool -> "true or false"
        ParamType.Enum -> "word"
        ParamType.DurationMs -> "duration (500ms, 10s)"
        ParamType.Selector -> "element"
        ParamType.Commands -> "value"
    }

    fun getSubjectLabel(descriptor: CommandDescriptor?): String {
        // The step's example snippet, or empty when there is none.
        return descriptor?.snippet.orEmpty()
    }

    private fun buildCommonOptions(): List<DsOptionDoc> =
        StepRegistry.optionalParams.map { buildOptionDoc(it.name, it) }

    private class CategoryComparator : Comparator<DsCommandDoc> {
        /**
         * Kotlin's sortedWith is stable, so commands in one category keep their input order:
         * registry commands first, then catalog commands. Names are not sorted.
         */
        override fun compare(o1: DsCommandDoc, o2: DsCommandDoc): Int = compareValues(o1.category, o2.category)
    }
}
