/*
 * Reports, one character at a time, whether the character lies outside every quote and bracket, so
 * a caller can find top-level separators in a string. Inside quotes nothing nests. Both bracket
 * kinds share one depth counter, and quotes, openers and closers themselves always report false.
 */
package app.e2e.commands;

import kotlin.ranges.RangesKt;

final class NestingTracker {
    /**
     * State carries across calls, so feed one string's characters in order to one instance.
     */
    private boolean escaped;
    /**
     * Shared by { and [, so a mismatched pair such as [} still brings the depth back to zero.
     */
    private int depth;
    private Character quote;

    // Returns true for a character outside any quote and bracket nesting.
    public final boolean atTopLevel(char ch) {
        Character activeQuote = this.quote;
        // The character after a backslash inside quotes is skipped, even if it is a quote.
        if (this.escaped) {
            this.escaped = false;
            return false;
        }
        // Inside quotes, brackets are ignored and only the same quote character closes.
        if (activeQuote != null) {
            if (ch == '\\') {
                this.escaped = true;
                return false;
            }
            if (ch == activeQuote.charValue()) {
                this.quote = null;
                return false;
            }
            return false;
        }
        if (ch == '\"' || ch == '\'') {
            this.quote = Character.valueOf(ch);
            return false;
        }
        if (ch != '{' && ch != '[') {
            if (ch == '}' || ch == ']') {
                // An unmatched closer never drives depth below zero.
                this.depth = RangesKt.coerceAtLeast(this.depth - 1, 0);
                return false;
            }
            return this.depth == 0;
        }
        this.depth++;
        return false;
    }
}
