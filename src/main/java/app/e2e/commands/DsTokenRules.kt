package app.e2e.commands

/**
 * Patterns for `@` references in DSL source. Each pattern is matched at a token's start and must
 * cover the whole token.
 */
object DsTokenRules {

    private const val KEY = "[A-Za-z0-9_-]+"

    private val ALLOWED_NAMES = Regex("@(?:profile\\.$KEY\\.$KEY|app\\.$KEY|(?!(?:profile|app)(?![A-Za-z0-9_-]))[A-Za-z_][A-Za-z0-9_]*(?:\\.$KEY)?)")
    private val KEYWORDS = Regex("@(?:profile(?:\\.$KEY)?|app)")
    private val OPERATORS = Regex("==|!=|<=|>=|&&|\\|\\||[-+*/<>!=]")
    private val WORD_OPERATORS = Regex("(?:and|or|not)(?![A-Za-z0-9_])")
    private val PROFILE = Regex("@profile\\.($KEY)")

    /** `@key`, `@prefix.key` (a translation), `@profile.<name>.<key>` and `@app.<key>`. */
    fun allowedNames(): Regex = ALLOWED_NAMES

    /** The namespaces that need a key after them: `@profile`, `@profile.<name>` and `@app`. */
    fun keywords(): Regex = KEYWORDS

    fun operators(): Regex = OPERATORS

    fun wordOperators(): Regex = WORD_OPERATORS

    /** The profile name of `@profile.<name>`, as `use(@profile.staging)` writes it; else null. */
    fun extractProfile(argument: String): String? = PROFILE.matchEntire(argument.trim())?.groupValues?.get(1)
}
