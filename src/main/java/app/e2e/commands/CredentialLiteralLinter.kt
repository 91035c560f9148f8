package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowLintWarning

/**
 * Lint that flags `inputText` steps writing a **literal** value into a credential-shaped field (password,
 * username/login, OTP/SMS code, PIN, ...). It inspects the raw inputText value and only warns.
 *
 * Detection is two signals, both required — the field is credential-shaped AND the value is a literal:
 *  - field name/tag splits into words (camelCase and non-alphanumeric boundaries) and at least one matches a curated
 *    credential keyword, with no benign plain-input word among them (so `searchPassword` is not flagged).
 *  - the value is a literal — neither a `@name` param reference nor a `${...}` placeholder.
 */
object CredentialLiteralLinter {

    // Whole-word keywords that mark a field as secret-bearing (credentials, OTP codes, PINs, auth tokens).
    private val credentialKeywords = setOf(
        "password", "passwd", "pass", "pwd",
        "username", "user", "login",
        "otp", "sms", "code", "pin", "passcode", "pincode", "otpcode", "smscode", "authcode", "digipass",
        "authorization",
    )

    /**
     * Benign plain-input words. A field carrying one of these is not treated as credential-shaped even when it also carries
     * a credential keyword.
     */
    private val plainInputKeywords = setOf(
        "search", "query", "filter",                 // search / filter inputs
        "amount", "sum", "price",                    // money fields
        "phone",                                     // phone-number fields
        "zip", "postal", "postcode",                 // zip / postal code
        "promo", "coupon", "voucher",                // promo-code inputs
        "country", "currency",                       // country / currency inputs
        "comment", "note", "message",                // free-text inputs
    )

    fun lint(commands: List<E2eCommand>): List<FlowLintWarning> {
        val warnings = mutableListOf<FlowLintWarning>()
        // Selector of the immediately preceding tap, used when an inputText has no explicit target.
        var lastSelector: E2eElementSelector? = null
        commands.forEach { command ->
            when (command) {
                is InputTextCommand -> {
                    // An explicit selector wins; otherwise fall back to the preceding tap target.
                    lintStep(command, command.selector ?: lastSelector)?.let { warnings += it }
                }
                else -> Unit
            }
            // Reset after every command, so only a tap directly before the inputText can stand in;
            // any other step, or a tap without a selector target, clears it.
            val tap = command as? TapOnCommand
            val tapSelector = (tap?.target as? E2eSelectorTapTarget)?.selector
            lastSelector = tapSelector
        }
        return warnings
    }

    /**
     * Core check, parameterized on the field [selector] so a preceding tap can stand in for a missing explicit selector.
     */
    private fun lintStep(command: InputTextCommand, selector: E2eElementSelector?): FlowLintWarning? {
        // With neither an explicit nor an inherited selector there is no field to judge, so no
        // warning.
        if (selector == null) return null
        if (!isLiteralValue(command.text)) return null
        val field = findCredentialField(selector) ?: return null
        return FlowLintWarning(
            code = "literal-credential",
            line = command.source.line,
            message = "This step types a literal into a $field field. Put the value in a param profile and type its key " +
                "(@password, @username, @otp), with use(@profile.<profile>) before it, e.g. in a shared unit early in the " +
                "scenario (it carries into the later units of the run).",
        )
    }

    // A value is literal when it is non-blank and is neither a `@name` reference nor contains a `${...}` placeholder.
    private fun isLiteralValue(value: String): Boolean {
        // Surrounding whitespace is ignored, so " @otp" is a reference and blank text is never
        // literal.
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return false
        if (trimmed.startsWith("@")) return false
        // This checks for the two characters "${" anywhere, so "pass${x}" counts as a placeholder.
        if (trimmed.contains("\${")) return false
        return true
    }

    // First credential keyword found in the selector's id/tag, or null when the field is not credential-shaped — including
    // when the field carries a benign plain-input word (search/amount/phone/...), which vetoes the match.
    private fun findCredentialField(selector: E2eElementSelector): String? {
        val subjects = listOfNotNull(selector.id, selector.testTag, selector.label, selector.text, selector.raw, selector.containsText)
        val words = subjects.flatMap { splitWords(it) }
        // One plain-input word in any subject vetoes the match, e.g. id "password" with label
        // "Search" gives null.
        if (words.any { it in plainInputKeywords }) return null
        // The reported keyword follows subject order: id first, then testTag, label, text, raw,
        // containsText.
        return words.firstOrNull { it in credentialKeywords }
    }

    // Splits an identifier into lowercase words on non-alphanumeric separators and before an uppercase letter that follows
    // a non-uppercase character, so a curated keyword can be matched as a whole word rather than as an arbitrary substring.
    private fun splitWords(value: String): List<String> {
        val words = mutableListOf<String>()
        val current = StringBuilder()
        for (i in value.indices) {
            val c = value[i]
            when {
                // Separators split too: "sms_code" yields "sms" and "code"; digits stay attached,
                // so "pin2" matches no keyword.
                !c.isLetterOrDigit() -> flushWord(current, words)
                // An uppercase run stays together: "OTPCode" yields "otpcode", while "userPIN"
                // yields "user" and "pin".
                c.isUpperCase() && i > 0 && !value[i - 1].isUpperCase() -> {
                    flushWord(current, words)
                    current.append(c)
                }
                else -> current.append(c)
            }
        }
        flushWord(current, words)
        return words
    }

    private fun flushWord(current: StringBuilder, words: MutableList<String>) {
        if (current.isNotEmpty()) {
            // Lowercasing lets the lowercase keyword sets match any casing.
            words += current.toString().lowercase()
        }
        current.clear()
    }

}
