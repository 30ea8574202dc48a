package de.dhbw.helper;

public class TextHelper {

    /**
     * The characters of the given 0-based line from startChar to endChar, end exclusive.
     */
    public String getTextOfChars(String text, int line, int startChar, int endChar) {
        return text.split("\\R", -1)[line].substring(startChar, endChar);
    }
}
