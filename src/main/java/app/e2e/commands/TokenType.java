/*
 * Lists token kinds: identifier, string, number, duration, percent and param literals, bracket
 * pairs, punctuation, operators, NEWLINE and EOF.
 */
package app.e2e.commands;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TokenType {
    IDENT, STRING, NUMBER, DURATION, PERCENT, PARAM, LPAREN, RPAREN, LBRACE, RBRACE, LBRACKET, RBRACKET, COMMA, DOT, ASSIGN, COLON, OPERATOR, NEWLINE, EOF;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
