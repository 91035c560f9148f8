/*
 * Formats a ZonedDateTime with a small pattern of quoted text, punctuation and letter runs. parse
 * splits the pattern into literal and field parts, throwing IllegalArgumentException for a blank
 * pattern, an unclosed quote or an unsupported run, and validate performs only that check. format
 * parses again on every call and joins each part's rendering in order.
 */
package app.e2e.commands

import java.time.ZonedDateTime

internal object DateFormatter {
  fun validate(pattern: String) {
    parse(pattern)
  }

  fun format(
    pattern: String,
    time: ZonedDateTime,
  ): String {
    // Literals are left out of fields so that an 'm' sees its neighbouring fields across
    // separators; e.g. in "HH:mm" the field before mm is HH.
    val parts = parse(pattern)
    val fields = parts.filterIsInstance<FieldPart>()
    return parts.joinToString(separator = "") { render(it, fields, time) }
  }

  /**
   * Splits the pattern into literal text and number fields, rejecting anything it can't read.
   */
  private fun parse(pattern: String): List<FormatPart> {
    if (pattern.isBlank()) {
      throw IllegalArgumentException("date needs a format, e.g. date(\"dd/MM/yyyy\")")
    }
    return buildList {
      var i = 0
      while (i < pattern.length) {
        val char = pattern[i]
        when {
          char == '\'' -> {
            val end = findClosingQuote(pattern, i)
            // '' inside the quotes is one literal quote; an empty pair is also one
            val text = pattern.substring(i + 1, end).replace("''", "'").ifEmpty { "'" }
            add(LiteralPart(text))
            i = end + 1
          }
          char.isLetter() -> {
            val start = i
            // Each run of one letter becomes one field; e.g. "yyyyMM" yields y with run 4, then M
            // with run 2.
            while (i < pattern.length && pattern[i] == char) i++
            add(parseField(char, i - start, pattern))
          }
          else -> {
            add(LiteralPart(char.toString()))
            i++
          }
        }
      }
    }
  }

  private fun findClosingQuote(
    pattern: String,
    start: Int,
  ): Int {
    var i = start + 1
    while (i < pattern.length) {
      if (pattern[i] != '\'') {
        i++
      } else if (i <= start + 1 || pattern.getOrNull(i + 1) != '\'') {
        return i
      } else {
        i += 2
      }
    }
    throw IllegalArgumentException("date format '$pattern' has a ' with no closing '")
  }

  private fun parseField(
    letter: Char,
    run: Int,
    pattern: String,
  ): FieldPart {
    // Uppercase D and Y are read as their lowercase field.
    val field = when (letter) {
      'D' -> 'd'
      'Y' -> 'y'
      else -> letter
    }
    val valid = when (field) {
      // Years are either two digits or four.
      'y' -> run == 2 || run == 4
      'M', 'd', 'H', 'm', 's' -> run <= 2
      else -> false
    }
    if (!valid) {
      throw IllegalArgumentException(
        "date format '$pattern' can't read '${letter.toString().repeat(run)}'. " +
          "It takes yyyy, yy, MM, M, dd, d, HH, H, mm, m, ss, s; put other text in quotes, e.g. 'at'",
      )
    }
    return FieldPart(field, run)
  }

  private fun render(
    part: FormatPart,
    fields: List<FieldPart>,
    time: ZonedDateTime,
  ): CharSequence = when (part) {
    is LiteralPart -> part.text
    is FieldPart -> fieldValue(part, fields, time).toString().padStart(part.width, '0')
  }

  /**
   * Any other letter falls to seconds, which only 's' can reach since parseField admits no others.
   */
  private fun fieldValue(
    part: FieldPart,
    fields: List<FieldPart>,
    time: ZonedDateTime,
  ): Int = when (part.letter) {
    'y' -> if (part.width == 2) time.year % 100 else time.year
    'M' -> time.monthValue
    'd' -> time.dayOfMonth
    'H' -> time.hour
    // 'm' is minutes when the field before it is an hour or the one after it a second,
    // otherwise the month.
    'm' -> if (part.hasAdjacentHourOrSecond(fields)) time.minute else time.monthValue
    else -> time.second
  }

  private fun FieldPart.hasAdjacentHourOrSecond(fields: List<FieldPart>): Boolean {
    // Matching by identity lets a second equal field, such as the later mm in "mm HH:mm", find its
    // own position rather than the first one's.
    val index = fields.indexOfFirst { it === this }
    return fields.getOrNull(index - 1)?.letter == 'H' || fields.getOrNull(index + 1)?.letter == 's'
  }

  private sealed interface FormatPart

  private data class FieldPart(
    val letter: Char,
    val width: Int,
  ) : FormatPart {
    override fun toString(): String = "Field(letter=$letter, width=$width)"
  }

  private data class LiteralPart(
    val text: String,
  ) : FormatPart {
    override fun toString(): String = "Literal(text=$text)"
  }
}
