package de.dhbw.model;

import java.util.List;

/**
 * A variable or method whose type the document leaves out, at the 0-based position of its name.
 */
public class LSPVariable {

    private final String name;
    private final int line;
    private final int character;
    private final List<Type> possibleTypes;

    public LSPVariable(String name, int line, int character, List<Type> possibleTypes) {
        this.name = name;
        this.line = line;
        this.character = character;
        this.possibleTypes = possibleTypes;
    }

    public String getName() {
        return name;
    }

    public int getLine() {
        return line;
    }

    public int getCharacter() {
        return character;
    }

    public List<Type> getPossibleTypes() {
        return possibleTypes;
    }
}
