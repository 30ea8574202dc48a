package de.dhbw.service;

import de.dhbw.model.DocumentChanges;
import de.dhbw.model.LineCharPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * The texts of the open documents by uri.
 */
public class TextDocumentService {

    private static final Pattern WORD = Pattern.compile("\\S+");

    private final HashMap<String, String> files = new HashMap<>();

    public String getFileOfUri(String uri) {
        return files.get(uri);
    }

    public void saveFileWithUri(String uri, String text) {
        files.put(uri, text);
    }

    /**
     * Compares the texts line by line. For each line that differs, textChanges maps its number to
     * the words of the new line that the old line lacks, and preciseChanges maps each such word's
     * start to the word. A null old text counts as empty.
     */
    public DocumentChanges calculateDifference(String oldText, String newText) {
        String[] oldLines = (oldText == null ? "" : oldText).split("\\R", -1);
        String[] newLines = newText.split("\\R", -1);
        HashMap<Integer, List<String>> textChanges = new HashMap<>();
        HashMap<LineCharPosition, String> preciseChanges = new HashMap<>();

        for (int line = 0; line < Math.max(oldLines.length, newLines.length); line++) {
            String oldLine = line < oldLines.length ? oldLines[line] : "";
            String newLine = line < newLines.length ? newLines[line] : "";
            if (oldLine.equals(newLine)) {
                continue;
            }
            List<String> oldWords = Arrays.asList(oldLine.trim().split("\\s+"));
            List<String> addedWords = new ArrayList<>();
            Matcher word = WORD.matcher(newLine);
            while (word.find()) {
                if (!oldWords.contains(word.group())) {
                    addedWords.add(word.group());
                    preciseChanges.put(new LineCharPosition(line, word.start()), word.group());
                }
            }
            textChanges.put(line, addedWords);
        }
        return new DocumentChanges(textChanges, preciseChanges);
    }

    /**
     * True when the two ranges share a position, ends included.
     */
    public boolean rangesOverlap(Range a, Range b) {
        return compare(a.getStart(), b.getEnd()) <= 0 && compare(b.getStart(), a.getEnd()) <= 0;
    }

    private static int compare(Position a, Position b) {
        return a.getLine() != b.getLine() ? Integer.compare(a.getLine(), b.getLine()) : Integer.compare(a.getCharacter(), b.getCharacter());
    }
}
