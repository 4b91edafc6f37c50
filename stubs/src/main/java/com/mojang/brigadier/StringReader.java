// Stand-in for Brigadier's com.mojang.brigadier.StringReader: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line, used by the argument types to read their values. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space (or the end); may be empty. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads a string in double or single quotes; a backslash escapes the quote or a backslash. */
    public String readQuotedString() throws CommandSyntaxException {
        int start = cursor;
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\') {
                if (!canRead()) {
                    break;
                }
                char next = read();
                if (next != quote && next != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '\\" + next + "' in quoted string", cursor);
                }
                out.append(next);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string", start);
    }

    /** A quoted string when it starts with a quote, otherwise one unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) {
            return readQuotedString();
        }
        return readUnquotedString();
    }

    /** The text of the next number, or an error naming what was expected. */
    public String readNumberText(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '+' || peek() == '.'
                || peek() == 'e' || peek() == 'E')) {
            cursor++;
        }
        String text = string.substring(start, cursor);
        if (text.isEmpty()) {
            throw error("Expected " + kind, start);
        }
        return text;
    }

    public CommandSyntaxException error(String message, int at) {
        return new CommandSyntaxException(message, string, at);
    }
}
