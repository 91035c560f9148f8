package app.e2e.commands

/**
 * Extracts the first number in a text as a plain decimal string. The decimal separator is
 * guessed from the dots and commas in the number, and a minus sign directly before it
 * (with no letters or digits in between) makes it negative.
 */
internal object AmountParser {

    /**
     * First branch: groups of three split by a space, no-break space, narrow no-break space or
     * apostrophe, e.g. "1 234,56". Second branch: digits with dot or comma groups.
     */
    private val numberRegex = Regex(
        """\d{1,3}(?:[ \u00A0\u202F'’]\d{3})+(?!\d)(?:[.,]\d+)?|\d+(?:[.,]\d+)*"""
    )

    fun extractAmount(s: String): String? {
        val match = numberRegex.find(s) ?: return null
        // Group separators are dropped here, so "1'234.5" becomes "1234.5".
        val token = match.value.filter { it.isDigit() || it == '.' || it == ',' }

        val decimalSep = findDecimalSeparator(token)
        val digits = if (decimalSep == null) {
            token.filter { it.isDigit() }
        } else {
            val intPart = token.substringBeforeLast(decimalSep).filter { it.isDigit() }
            val fracPart = token.substringAfterLast(decimalSep)
            "$intPart.$fracPart"
        }

        val sign = if (isNegative(s.substring(0, match.range.first))) "-" else ""
        return FixedDecimal.parse(sign + digits)?.toPlainString()
    }

    private fun findDecimalSeparator(token: String): Char? {
        val dotIdx = token.lastIndexOf('.')
        val commaIdx = token.lastIndexOf(',')
        return when {
            // With both present, the later one is the decimal separator: "1.234,56" becomes
            // "1234.56".
            dotIdx >= 0 && commaIdx >= 0 -> if (dotIdx > commaIdx) '.' else ','
            // Several dots are all grouping: "1.234.567" becomes "1234567".
            dotIdx >= 0 -> if (token.count { it == '.' } == 1) '.' else null
            // A single comma before exactly three digits counts as grouping: "1,234" becomes
            // "1234", but "1,5" becomes "1.5".
            commaIdx >= 0 -> if (token.count { it == ',' } == 1 && (token.length - commaIdx - 1) != 3) ',' else null
            else -> null
        }
    }

    private fun isNegative(prefix: String): Boolean {
        val signIdx = prefix.indexOfLast { it == '-' || it == '−' }
        if (signIdx < 0) return false
        val between = prefix.substring(signIdx + 1)
        if (between.any { it.isLetterOrDigit() }) return false
        // A dash right after a letter or digit is a hyphen, not a sign, so "A-5" stays positive.
        return signIdx == 0 || !prefix[signIdx - 1].isLetterOrDigit()
    }
}
