package de.dhbw.model;

import java.util.HashMap;
import java.util.List;

/**
 * textChanges maps a changed line to the words it gained; preciseChanges maps each such word's
 * position to the word.
 */
public class DocumentChanges {

    private final HashMap<Integer, List<String>> textChanges;
    private final HashMap<LineCharPosition, String> preciseChanges;

    public DocumentChanges(HashMap<Integer, List<String>> textChanges, HashMap<LineCharPosition, String> preciseChanges) {
        this.textChanges = textChanges;
        this.preciseChanges = preciseChanges;
    }

    public HashMap<Integer, List<String>> getTextChanges() {
        return textChanges;
    }

    public HashMap<LineCharPosition, String> getPreciseChanges() {
        return preciseChanges;
    }
}
