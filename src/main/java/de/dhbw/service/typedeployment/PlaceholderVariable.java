package de.dhbw.service.typedeployment;

/**
 * A type that can be inserted in front of a name at a 0-based line and character.
 */
public class PlaceholderVariable {

    private final String type;
    private final int line;
    private final int character;

    public PlaceholderVariable(String type, int line, int character) {
        this.type = type;
        this.line = line;
        this.character = character;
    }

    public String getInsertString() {
        return type;
    }

    /**
     * The text with the type and a space inserted at this placeholder's position.
     */
    public String insert(String text) {
        int offset = 0;
        for (int i = 0; i < line; i++) {
            offset = text.indexOf('\n', offset) + 1;
        }
        offset += character;
        return text.substring(0, offset) + type + " " + text.substring(offset);
    }
}
