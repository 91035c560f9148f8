/*
 * Does exact decimal arithmetic on a Long count of units at a scale, meaning the number of
 * fractional digits, so the value is units / 10^scale. Operations first align both operands to a
 * common scale through rescaledUnits. They then work on the Longs with overflow checks that throw
 * ArithmeticException and drop trailing fractional zeros from the result. From outside, values
 * come only from parse. Equality goes through compareTo, and hashing through normalize, so 1.50
 * and 1.5 are equal and hash alike.
 */
package app.e2e.commands

import kotlin.math.abs

class FixedDecimal private constructor(
    private val units: Long,
    private val scale: Int,
) : Comparable<FixedDecimal> {
    /**
     * Both sides move to the larger scale: 1.5 + 0.25 becomes 150 + 25 = 175 at scale 2, which is
     * 1.75.
     */
    operator fun plus(other: FixedDecimal): FixedDecimal {
        val targetScale = maxOf(scale, other.scale)
        return FixedDecimal(
            safeAdd(rescaledUnits(targetScale), other.rescaledUnits(targetScale)),
            targetScale,
        ).normalize()
    }

    operator fun minus(other: FixedDecimal): FixedDecimal =
        plus(other.negate())

    /**
     * Scales add instead of aligning: 1.5 × 0.25 is units 15 × 25 = 375 at scale 1 + 2 = 3, which
     * is 0.375. The 18 cap matches pow10's range.
     */
    operator fun times(other: FixedDecimal): FixedDecimal {
        val targetScale = scale + other.scale
        if (targetScale > 18) throw ArithmeticException("too many decimal places")
        return FixedDecimal(
            safeMultiply(units, other.units),
            targetScale,
        ).normalize()
    }

    /**
     * With both operands at the same scale, their unit quotient equals the value quotient, so the
     * result scale starts at 0. For 1 / 3, the loop appends ten digits to give 3333333333 at scale
     * 10, the next digit 3 does not round, and the result is 0.3333333333.
     */
    operator fun div(other: FixedDecimal): FixedDecimal {
        if (other.units == 0L) throw ArithmeticException("division by zero")
        val targetScale = maxOf(scale, other.scale)
        val numerator = rescaledUnits(targetScale)
        val denominator = other.rescaledUnits(targetScale)
        val denominatorAbs = abs(denominator)
        var integerPart = abs(numerator) / denominatorAbs
        var remainder = abs(numerator) % denominatorAbs
        var resultScale = 0
        // Long division: at most ten fractional digits, stopping before the quotient can overflow.
        while (resultScale < 10 && integerPart < Long.MAX_VALUE / 10) {
            val next = safeMultiply(remainder, 10L) / denominatorAbs
            integerPart = integerPart * 10 + next
            remainder = safeMultiply(remainder, 10L) % denominatorAbs
            resultScale += 1
        }
        // Round half up on the next digit.
        if (safeMultiply(remainder, 10L) / denominatorAbs >= 5) integerPart = safeAdd(integerPart, 1L)
        // The sign is applied after rounding the magnitude, so halves round away from zero: -2 / 3
        // gives -0.6666666667.
        val signedUnits = if ((numerator < 0) != (denominator < 0)) -integerPart else integerPart
        return FixedDecimal(signedUnits, resultScale).normalize()
    }

    fun negate(): FixedDecimal = FixedDecimal(-units, scale)

    fun abs(): FixedDecimal = if (units < 0) negate() else this

    override fun compareTo(other: FixedDecimal): Int {
        val targetScale = maxOf(scale, other.scale)
        return rescaledUnits(targetScale).compareTo(other.rescaledUnits(targetScale))
    }

    override fun equals(other: Any?): Boolean = other is FixedDecimal && compareTo(other) == 0

    /**
     * Normalizing first makes equal values such as 2.0 and 2 produce the same hash.
     */
    override fun hashCode(): Int {
        val normalized = normalize()
        return 31 * normalized.units.hashCode() + normalized.scale
    }

    override fun toString(): String = toPlainString()

    fun toPlainString(): String {
        val normalized = normalize()
        val unsignedUnits = abs(normalized.units)
        val unsignedDigits = unsignedUnits.toString()
        val sign = if (normalized.units < 0) "-" else ""
        if (normalized.scale == 0) return sign + unsignedDigits
        // Padding keeps at least one whole digit: units 5 at scale 2 become "005", which prints as
        // "0.05".
        val padded = unsignedDigits.padStart(normalized.scale + 1, '0')
        val wholeDigits = padded.dropLast(normalized.scale)
        val fractionalDigits = padded.takeLast(normalized.scale)
        return "$sign$wholeDigits.$fractionalDigits"
    }

    /**
     * The target scale must not be below the current scale, or pow10 throws. For example, 15 at
     * scale 1 moved to scale 3 becomes 1500.
     */
    private fun rescaledUnits(targetScale: Int): Long =
        safeMultiply(units, pow10(targetScale - scale))

    // Drops trailing zeros from the fraction.
    private fun normalize(): FixedDecimal {
        var normalizedUnits = units
        var normalizedScale = scale
        // For example, 1500 at scale 3 becomes 15 at scale 1, and zero at any scale becomes 0 at
        // scale 0.
        while (normalizedScale > 0 && normalizedUnits % 10L == 0L) {
            normalizedUnits /= 10L
            normalizedScale -= 1
        }
        return if (normalizedScale == scale) this else FixedDecimal(normalizedUnits, normalizedScale)
    }

    companion object {
        private val pattern: Regex = Regex("""-?\d+(\.\d+)?""")

        /**
         * Returns null for text that is not an optional minus followed by digits and an optional
         * dot with digits (so no plus sign, leading dot or exponent), that has more than 18
         * fractional digits, or whose digits overflow a Long. For example, "-12.50" becomes units
         * -1250 at scale 2, normalized to -125 at scale 1.
         */
        fun parse(value: String): FixedDecimal? {
            val trimmed = value.trim()
            if (!pattern.matches(trimmed)) return null
            val fractionalDigits = trimmed.substringAfter('.', "")
            if (fractionalDigits.length > 18) return null
            val units = trimmed.replace(".", "").toLongOrNull() ?: return null
            // The negation of Long.MIN_VALUE cannot be represented, and safeMultiply rejects it.
            if (units == Long.MIN_VALUE) return null
            return FixedDecimal(units, fractionalDigits.length).normalize()
        }

        private fun pow10(exponent: Int): Long {
            if (exponent !in 0..18) throw ArithmeticException("too many decimal places")
            var value = 1L
            repeat(exponent) { value *= 10L }
            return value
        }

        private fun safeAdd(first: Long, second: Long): Long {
            val result = first + second
            // Overflow happened when both operands differ in sign from the result.
            if (((first xor result) and (second xor result)) < 0) {
                throw ArithmeticException("number too large")
            }
            return result
        }

        private fun safeMultiply(first: Long, second: Long): Long {
            // Returning early on zero ensures the division by abs(second) below never divides by
            // zero.
            if (first == 0L || second == 0L) return 0L
            // abs(Long.MIN_VALUE) stays negative, so the bound check below would not catch it.
            if (first == Long.MIN_VALUE || second == Long.MIN_VALUE) {
                throw ArithmeticException("number too large")
            }
            if (abs(first) > Long.MAX_VALUE / abs(second)) {
                throw ArithmeticException("number too large")
            }
            return first * second
        }
    }
}
