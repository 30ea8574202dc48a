/*
 * Builds quick-fix code actions that insert inferred types into the open document.
 * handleNewCodeAction works from the placeholder inserts that TypeResolver has collected. Each
 * matching insert yields one action that replaces the whole document with that insert's rewritten
 * text, using wholeDocumentRange and getOverlapping to locate the edits. handleCodeAction works
 * from the diagnostics the client sends with the request. Each one overlapping the requested range
 * yields an action that puts the inferred type before the selected text and, for non-GENERIC
 * types, may add an import line.
 */
package de.dhbw.handler;

import de.dhbw.helper.TextHelper;
import de.dhbw.helper.TypeResolver;
import de.dhbw.service.CacheService;
import de.dhbw.service.LogService;
import de.dhbw.service.TextDocumentService;
import de.dhbw.service.typedeployment.PlaceholderVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class CodeActionHandler {

    private final TextHelper textHelper;
    private final TextDocumentService textDocumentService;
    private final CacheService cacheService;
    private final TypeResolver typeResolver;
    private final LogService logService;


    public CodeActionHandler(TextHelper textHelper, TextDocumentService textDocumentService, CacheService cacheService, TypeResolver typeResolver, LogService logService) {
        this.textHelper = textHelper;
        this.textDocumentService = textDocumentService;
        this.cacheService = cacheService;
        this.typeResolver = typeResolver;
        this.logService = logService;
    }

    /**
     * Returns the range from (0,0) to the end of the last line, counting "\n", "\r\n" and a lone
     * "\r" each as one break. Example: "a\r\nbc" has n=5; the "\r" at index 1 is followed by "\n",
     * so lastLine=1 and lastBreak=2, and index 2 is skipped. lastLineStart is 3, so endChar=2,
     * giving (0,0)-(1,2). Null or empty text gives (0,0)-(0,0).
     */
    public static Range wholeDocumentRange(String text) {
        if (text == null || text.isEmpty()) {
            return new Range(new Position(0, 0), new Position(0, 0));
        }

        int lastLine = 0;
        int lastBreak = -1; // index of the last break char in the string
        int n = text.length();

        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lastLine++;
                lastBreak = i;
            } else if (c == '\r') {
                // handle CRLF as a single line break
                if (i + 1 < n && text.charAt(i + 1) == '\n') {
                    lastLine++;
                    lastBreak = i + 1; // the \n is the actual break char
                    i++; // skip the \n we already consumed
                } else {
                    lastLine++;
                    lastBreak = i;
                }
            }
        }

        // end column is the length of the last line
        int lastLineStart = lastBreak + 1;
        int endChar = n - lastLineStart;

        return new Range(new Position(0, 0), new Position(lastLine, endChar));
    }

    public static <V> Map<String, V> getOverlapping(Map<String, V> map, int line, int startChar, int endChar) {
        // Swapping lets a selection made right to left be matched the same way.
        if (startChar > endChar) { int t = startChar; startChar = endChar; endChar = t; }
        final int s = startChar, e = endChar;

        return map.entrySet().stream()
                .filter(entry -> {
                    String key = entry.getKey();
                    String[] parts = key.split("\\s+");
                    // Keys that are not exactly two tokens, or whose tokens are not integers, are
                    // dropped instead of failing the whole stream.
                    if (parts.length != 2) return false;
                    try {
                        int kLine = Integer.parseInt(parts[0]);
                        int kChar = Integer.parseInt(parts[1]);
                        return kLine == line && kChar >= s && kChar <= e;
                    } catch (NumberFormatException ex) {
                        return false; // skip malformed keys
                    }
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns one QuickFix per placeholder variable stored under an overlapping key. Several
     * variables under the same key each get their own action. The result is empty when nothing
     * overlaps.
     */
    public List<Either<Command, CodeAction>> handleNewCodeAction(CodeActionParams params) {
        String documentUri = params.getTextDocument().getUri();

        Range rangeOfInsert = params.getRange();

        // Only the start line of the request is used, plus one, matched against the keys in
        // TypeResolver's inserts. The start and end characters bound the column; a selection
        // spanning several lines is thus matched on its first line only.
        Map<String, List<PlaceholderVariable>> typeInsertsOverlapping = getOverlapping(typeResolver.getInserts(), rangeOfInsert.getStart().getLine() + 1, rangeOfInsert.getStart().getCharacter(), rangeOfInsert.getEnd().getCharacter());

        logService.log("Inserts are:");
        typeResolver.getInserts().forEach((key, value) -> logService.log(key));

        logService.log("Size is: " + typeInsertsOverlapping.size());
        logService.log("Range is: " + rangeOfInsert.getStart().getLine() + " -> " + rangeOfInsert.getStart().getCharacter() + " - " + rangeOfInsert.getEnd().getCharacter());

        List<Either<Command, CodeAction>> actions = new ArrayList<>();

        for (List<PlaceholderVariable> typeInsertList : typeInsertsOverlapping.values()) {
            for (PlaceholderVariable typeInsert : typeInsertList) {
                try {
                    // Each insert rewrites the full current document text. That is why the edit
                    // below replaces the entire document rather than a small range.
                    String typeWithReplacedVariable = typeInsert.insert(textDocumentService.getFileOfUri(documentUri));

                    ArrayList<TextEdit> listOfChanges = new ArrayList<>();
                    // The range is computed from the same stored text that insert read, so the
                    // replacement covers exactly that text.
                    listOfChanges.add(new TextEdit(wholeDocumentRange(textDocumentService.getFileOfUri(documentUri)), typeWithReplacedVariable));

                    Map<String, List<TextEdit>> changes = new HashMap<>();
                    changes.put(documentUri, listOfChanges);

                    WorkspaceEdit edit = new WorkspaceEdit();
                    edit.setChanges(changes);

                    CodeAction action = new CodeAction("Insert " + typeInsert.getInsertString());
                    action.setKind(CodeActionKind.QuickFix);
                    action.setEdit(edit);

                    actions.add(Either.forRight(action));
                } catch (Exception e) {
                    logService.log("Error creating Actions, returning empty List. The Error was: " + e.getMessage(), MessageType.Error);
                }
            }
        }

        return actions;
    }

    /**
     * Builds one QuickFix per diagnostic that the client sent and that overlaps the requested
     * range. The diagnostic's message is taken to be the type to insert, and its code's left value
     * selects the GENERIC or the plain path.
     */
    public List<Either<Command, CodeAction>> handleCodeAction(CodeActionParams params) {
        String documentUri = params.getTextDocument().getUri();

        List<Diagnostic> diagnosticInCurrentDocument = params.getContext().getDiagnostics();
        Range rangeOfInsert = params.getRange();

        // The overlap test is done by TextDocumentService.rangesOverlap.
        List<Diagnostic> diagnosticsOverlappingHover = diagnosticInCurrentDocument.stream().filter(diagnostic -> textDocumentService.rangesOverlap(diagnostic.getRange(), rangeOfInsert)).toList();

        List<Either<Command, CodeAction>> actions = new ArrayList<>();

        for (Diagnostic typeDiagnostic : diagnosticsOverlappingHover) {
            try {
                // Replacement text is the message, a space, then the document text on the start
                // line between the start and end characters. Example: message "String" over "name"
                // gives "String name".
                String typeWithReplacedVariable = typeDiagnostic.getMessage() + " " + textHelper.getTextOfChars(
                        textDocumentService.getFileOfUri(documentUri),
                        rangeOfInsert.getStart().getLine(), rangeOfInsert.getStart().getCharacter(), rangeOfInsert.getEnd().getCharacter());

                ArrayList<TextEdit> listOfChanges = new ArrayList<>();

                // For GENERIC, the action ignores the requested range and edits every GENERIC
                // diagnostic cached for this document. Each gets its own message prefixed to the
                // text under its own range, so all generic positions are filled at once. This
                // requires the global map to hold an entry for documentUri.
                if (typeDiagnostic.getCode().getLeft().equals("GENERIC")) {
                    for (Diagnostic diagnostic : cacheService.getGlobalDiagnosticsMap().get(documentUri)) {
                        if (diagnostic.getCode().getLeft().equals("GENERIC")) {
                            String genericType = diagnostic.getMessage() + " " + textHelper.getTextOfChars(
                                    textDocumentService.getFileOfUri(params.getTextDocument().getUri()),
                                    diagnostic.getRange().getStart().getLine(), diagnostic.getRange().getStart().getCharacter(), diagnostic.getRange().getEnd().getCharacter());

                            listOfChanges.add(new TextEdit(diagnostic.getRange(), genericType));
                        }
                    }
                } else {
                    listOfChanges.add(new TextEdit(rangeOfInsert, typeWithReplacedVariable));
                }

                boolean isTypeImported = false;

                // The import lookup is skipped for generic diagnostics, since the import step
                // below excludes them anyway.
                if (!typeDiagnostic.getCode().getLeft().equalsIgnoreCase("generic")) {
                    isTypeImported = typeResolver.isTypeImported(textDocumentService.getFileOfUri(params.getTextDocument().getUri()), typeDiagnostic.getMessage());
                }

                // An import is added at the start of the line after the package declaration, or at
                // (0,0) without one, unless the type is already imported, is void, or the
                // diagnostic is GENERIC. Type arguments are removed: "java.util.List<String>"
                // becomes "import java.util.List;". All edits in one list refer to positions in
                // the original document.
                if (!isTypeImported && !typeDiagnostic.getMessage().equals("void") && !typeDiagnostic.getCode().getLeft().equals("GENERIC")) {
                    List<String> lines = textDocumentService.getFileOfUri(documentUri).lines().toList();
                    int importLine = IntStream.range(0, lines.size()).filter(i -> lines.get(i).matches("\\s*package\\s+[\\w.]+\\s*;.*")).findFirst().orElse(-1) + 1;
                    Range importRange = new Range(new Position(importLine, 0), new Position(importLine, 0));
                    String typeWithoutGenerics = typeDiagnostic.getMessage().contains("<") ? typeDiagnostic.getMessage().substring(0, typeDiagnostic.getMessage().indexOf('<')) : typeDiagnostic.getMessage();

                    listOfChanges.add(new TextEdit(importRange, "import " + typeWithoutGenerics + ";\n"));
                }

                Map<String, List<TextEdit>> changes = new HashMap<>();
                changes.put(documentUri, listOfChanges);

                WorkspaceEdit edit = new WorkspaceEdit();
                edit.setChanges(changes);

                // The title shows the full message, including any type arguments that were removed
                // for the import.
                CodeAction action = new CodeAction("Insert " + typeDiagnostic.getMessage());
                action.setKind(CodeActionKind.QuickFix);
                action.setEdit(edit);

                actions.add(Either.forRight(action));
            } catch (Exception e) {
                logService.log("Error creating Actions, returning empty List. The Error was: " + e.getMessage(), MessageType.Error);
            }
        }

        return actions;
    }
}
