// Stand-in for brigadier's StringReader (plain behaviour, not the real library).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The command line and a cursor; arguments are separated by single spaces. */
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

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** The text up to the next space. */
    public String readUnquotedString() {
        // This stops only at a space, while brigadier's version stops at any character other than
        // letters, digits and _ - . +.
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** A word, or a double-quoted string that may hold spaces. */
    public String readString() throws CommandSyntaxException {
        // Only double quotes are taken here, with no backslash escapes; brigadier also accepts
        // single quotes and escapes.
        if (!canRead() || string.charAt(cursor) != '"') return readUnquotedString();
        int end = string.indexOf('"', cursor + 1);
        if (end < 0) throw new CommandSyntaxException("Unclosed quoted string at position " + cursor);
        String text = string.substring(cursor + 1, end);
        cursor = end + 1;
        return text;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readUnquotedString();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notInt) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + text + "'");
        }
    }
}
