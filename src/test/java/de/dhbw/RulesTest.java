/*
 * Checks, without a server, the static rules the handlers and services use: word diffing in
 * ChangeHandler and TextDocumentService, the whole-document range and overlap filter of
 * CodeActionHandler, range overlap, and the import check of TypeResolver.
 */
package de.dhbw;

import static de.dhbw.handler.CodeActionHandler.getOverlapping;
import static de.dhbw.handler.CodeActionHandler.wholeDocumentRange;
import static org.junit.jupiter.api.Assertions.*;

import de.dhbw.handler.ChangeHandler;
import de.dhbw.helper.TypeResolver;
import de.dhbw.model.DocumentChanges;
import de.dhbw.model.LineCharPosition;
import de.dhbw.service.TextDocumentService;

import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class RulesTest {

    @Test
    void findAddedWord() {
        // The result is a word of the new text that the old one lacks; equal texts give null.
        assertEquals("y", ChangeHandler.findAddedWord("int x", "int y"));
        assertEquals("c", ChangeHandler.findAddedWord("a b", "a b c"));
        assertNull(ChangeHandler.findAddedWord("a b", "a b"));
    }

    @Test
    void wholeDocumentRangeCountsEachLineBreakOnce() {
        // A trailing line break moves the end to the start of the next line.
        assertEquals(new Position(1, 0), wholeDocumentRange("ab\n").getEnd());
        // \r\n counts as one break, so "ab\r\ncd" ends at (1,2), not (2,2).
        assertEquals(new Position(1, 2), wholeDocumentRange("ab\r\ncd").getEnd());
        assertEquals(new Position(2, 1), wholeDocumentRange("a\rb\rc").getEnd());
        assertEquals(new Position(0, 0), wholeDocumentRange("").getEnd());
    }

    @Test
    void getOverlappingKeepsKeysWithinBounds() {
        // Keys have the form "line char"; the malformed "3" and "3 x" must simply be dropped.
        Map<String, Integer> inserts = Map.of("3 4", 1, "3 10", 2, "3 11", 3, "4 5", 4, "3", 5, "3 x", 6);
        assertEquals(Map.of("3 4", 1, "3 10", 2), getOverlapping(inserts, 3, 4, 10));
        assertEquals(Map.of("3 4", 1, "3 10", 2), getOverlapping(inserts, 3, 10, 4));
    }

    @Test
    void calculateDifferenceAndRangesOverlap() {
        TextDocumentService service = new TextDocumentService();
        DocumentChanges changes = service.calculateDifference("a\nint x\nb", "a\nint y z\nb\nc");
        assertEquals(Map.of(1, List.of("y", "z"), 3, List.of("c")), changes.getTextChanges());
        assertEquals(Map.of(new LineCharPosition(1, 4), "y", new LineCharPosition(1, 6), "z", new LineCharPosition(3, 0), "c"), changes.getPreciseChanges());
        // A null old text counts as empty, so every word is added.
        assertEquals(Map.of(0, List.of("a")), service.calculateDifference(null, "a").getTextChanges());

        Range name = new Range(new Position(1, 4), new Position(1, 8));
        // Ranges that only touch at (1,8) still overlap.
        assertTrue(service.rangesOverlap(name, new Range(new Position(1, 8), new Position(2, 0))));
        // Starting at (1,9), one past the name's end, does not overlap.
        assertFalse(service.rangesOverlap(name, new Range(new Position(1, 9), new Position(1, 9))));
    }

    @Test
    void isTypeImported() {
        TypeResolver resolver = new TypeResolver();
        assertTrue(resolver.isTypeImported("import java.util.List;", "java.util.List"));
        // Type arguments are removed before matching, and the package wildcard java.util.* covers
        // Map.
        assertTrue(resolver.isTypeImported("import java.util.*;", "java.util.Map<K, V>"));
        // A wildcard for another package and an import of another type do not count.
        assertFalse(resolver.isTypeImported("import java.util.List;\nimport java.io.*;", "java.util.Map"));
    }
}
