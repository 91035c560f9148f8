/*
 * Parses setLocation coordinates and a step's timeout, and registers command parsers under action
 * names. A coordinate comes from a named parameter, or else from a comma-separated positional
 * argument, and must fall within the latitude or longitude range; a timeout must be a non-negative
 * whole number. Bad input raises IllegalArgumentException quoting the offending text. The access$
 * methods forward to these package-private helpers.
 */
package app.e2e.commands;

import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.ClosedFloatingPointRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class LocationArgs {

    /**
     * Inclusive ranges; their bounds are also cast to int for the error message.
     */
    static final ClosedFloatingPointRange<Double> latitudeRange = RangesKt.rangeTo(-90.0, 90.0);
    static final ClosedFloatingPointRange<Double> longitudeRange = RangesKt.rangeTo(-180.0, 180.0);

    // Takes the named parameter, else the positional argument, and requires a number inside range.
    static final double parseCoordinate(E2eStep step, String name, int positionalIndex, ClosedFloatingPointRange<Double> range) {
        Double value;
        String nonBlank;
        String unquoted;
        String raw = step.getParams().get(name);
        // When the named value is missing, or stripQuotes or ifNotBlank returns null, the item at
        // positionalIndex of the comma-split argument is used; an index past the end gives null.
        String text = (raw == null || (unquoted = StepArgs.stripQuotes(raw)) == null || (nonBlank = StepArgs.ifNotBlank(unquoted)) == null) ? CollectionsKt.getOrNull(SelectorParser.splitCommaList(step.getArgument()), positionalIndex) : nonBlank;
        // Text that isn't a number, or a number outside the range, becomes null; e.g. latitude
        // '95' and 'abc' both fail.
        Double inRange = (text == null || (value = StringsKt.toDoubleOrNull(text)) == null) ? null : range.contains(value) ? value : null;
        if (inRange != null) {
            return inRange.doubleValue();
        }
        // Casting truncates, so the message reads -90 to 90 for latitude and -180 to 180 for
        // longitude.
        int from = (int) range.getStart().doubleValue();
        int to = (int) range.getEndInclusive().doubleValue();
        String shown = text;
        // With no text from either source, the message reads 'got: nothing'.
        if (shown == null) {
            shown = "nothing";
        }
        throw new IllegalArgumentException("setLocation " + name + " must be a number from " + from + " to " + to + " (got: " + shown + ")");
    }

    /**
     * Returns null when there is no timeout parameter or when stripQuotes or ifNotBlank yields
     * null, so a missing timeout is not an error.
     */
    static final Long parseTimeout(E2eStep step) {
        String raw = step.getParams().get("timeout");
        if (raw == null) {
            return null;
        }
        String unquoted = StepArgs.stripQuotes(raw);
        if (unquoted == null) {
            return null;
        }
        String text = StepArgs.ifNotBlank(unquoted);
        if (text == null) {
            return null;
        }
        Long parsed = StringsKt.toLongOrNull(text);
        // Negatives and non-integers, e.g. -5 or 1.5, are rejected, and so is a value beyond long
        // range, since toLongOrNull gives null; 0 is accepted.
        Long timeout = parsed != null && parsed.longValue() >= 0 ? parsed : null;
        if (timeout != null) {
            return timeout;
        }
        throw new IllegalArgumentException(step.getAction() + " timeout must be a whole number of milliseconds (got: " + text + ")");
    }

    static final void addParser(Map<String, CommandParser> parsers, String action, CommandParser parser) {
        // A later parser for the same action replaces the earlier one.
        parsers.put(action, parser);
    }

    static final void addParserAliases(Map<String, CommandParser> parsers, String canonicalAction, String shortAlias, CommandParser parser) {
        // Registers one parser under both names, so either spelling parses the same way.
        parsers.put(canonicalAction, parser);
        parsers.put(shortAlias, parser);
    }

    public static final double access$parseCoordinate(E2eStep step, String name, int positionalIndex, ClosedFloatingPointRange range) {
        return parseCoordinate(step, name, positionalIndex, range);
    }

    public static final ClosedFloatingPointRange<Double> getLatitudeRange() {
        return latitudeRange;
    }

    public static final ClosedFloatingPointRange<Double> getLongitudeRange() {
        return longitudeRange;
    }

    public static final Long access$parseTimeout(E2eStep step) {
        return parseTimeout(step);
    }

    public static final void access$addParser(Map parsers, String action, CommandParser parser) {
        addParser(parsers, action, parser);
    }

    public static final void access$addParserAliases(Map parsers, String canonicalAction, String shortAlias, CommandParser parser) {
        addParserAliases(parsers, canonicalAction, shortAlias, parser);
    }
}
