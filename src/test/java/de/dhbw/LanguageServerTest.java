/*
 * Drives the server the way Main wires it, but calls the text document service directly and
 * records what the client receives. Each test writes SOURCE to a temporary A.java, because
 * inference reads the file behind the uri, then opens it. The method name returns a string literal
 * and id returns its parameter, so the expected types are java.lang.String and a type variable T1.
 */
package de.dhbw;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the server as Main joins it, with a client that records what it is sent. */
class LanguageServerTest {

    /**
     * Lines are 0 class header, 1 name at characters 4 to 8, 2 id at 4 and x at 7, 3 closing
     * brace; the final line break makes the text end at (4,0).
     */
    static final String SOURCE = "class A {\n    name() { return \"a\"; }\n    id(x) { return x; }\n}\n";

    final List<PublishDiagnosticsParams> published = new ArrayList<>();
    final List<MessageParams> shown = new ArrayList<>();
    final TypeInferenceLanguageServer server = new TypeInferenceLanguageServer();
    TypeInferenceTextDocumentService service;
    String uri;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        server.connect(new LanguageClient() {
            public void telemetryEvent(Object object) { }
            public void publishDiagnostics(PublishDiagnosticsParams params) { published.add(params); }
            public void showMessage(MessageParams params) { shown.add(params); }
            public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) { return null; }
            public void logMessage(MessageParams params) { }
        });
        service = server.getTextDocumentService();
        // The text must also be on disk, since the inference works from the file the uri points
        // to.
        uri = Files.writeString(dir.resolve("A.java"), SOURCE).toUri().toString();
        service.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "java", 1, SOURCE)));
    }

    void change(String text) {
        // One event holding the whole text, matching the full sync the server advertises.
        service.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2), List.of(new TextDocumentContentChangeEvent(text))));
    }

    List<Diagnostic> lastDiagnostics() {
        // Reads the newest publish; this fails if nothing has been published yet.
        return published.get(published.size() - 1).getDiagnostics();
    }

    List<InlayHint> hints(String uri) throws Exception {
        // The server ignores this range, so any range returns all hints of the uri.
        return service.inlayHint(new InlayHintParams(new TextDocumentIdentifier(uri), new Range(new Position(0, 0), new Position(9, 0)))).get();
    }

    List<TextEdit> codeAction(int line, int start, int end, int index) throws Exception {
        Range range = new Range(new Position(line, start), new Position(line, end));
        // The context holds only the diagnostics on the requested line, as a client would send for
        // that line.
        List<Diagnostic> context = lastDiagnostics().stream().filter(d -> d.getRange().getStart().getLine() == line).toList();
        List<Either<Command, CodeAction>> actions = service.codeAction(new CodeActionParams(new TextDocumentIdentifier(uri), range, new CodeActionContext(context))).get();
        // Takes the edits for this uri from the action at the index; the action must be a
        // CodeAction, not a Command.
        return actions.get(index).getRight().getEdit().getChanges().get(uri);
    }

    @Test
    void editPublishesInferredTypesAndSyntaxErrors() {
        change(SOURCE);
        // name returns a string literal, so java.lang.String must be among the published types.
        assertTrue(lastDiagnostics().stream().anyMatch(d -> d.getMessage().equals("java.lang.String")));
        // id returns its parameter x, so a type variable appears, coded GENERIC.
        assertTrue(lastDiagnostics().stream().anyMatch(d -> "GENERIC".equals(d.getCode().getLeft())));
        // The unclosed brace makes the parser's Error the first diagnostic published.
        change("class A {\n");
        assertEquals(DiagnosticSeverity.Error, lastDiagnostics().get(0).getSeverity());
    }

    @Test
    void savePublishesDiagnosticsAndShowsErrorForMissingFile() throws Exception {
        service.didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(uri)));
        // One type each for name, id and x gives three diagnostics.
        assertEquals(3, lastDiagnostics().size());
        String missing = uri.replace("A.java", "Missing.java");
        service.didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(missing)));
        // A uri with no file behind it makes the save show an Error message.
        assertEquals(MessageType.Error, shown.get(0).getType());
        // A failed save caches no hints for that uri.
        assertTrue(hints(missing).isEmpty());
    }

    @Test
    void inlayHintsOfLastInference() throws Exception {
        change(SOURCE);
        List<InlayHint> hints = hints(uri);
        // One hint per variable: the String for name, and T1 for both id and x.
        assertEquals(List.of("java.lang.String", "T1", "T1"), hints.stream().map(h -> h.getLabel().getLeft()).toList());
    }

    @Test
    void quickFixFromDiagnostic() throws Exception {
        change(SOURCE);
        // On name, the first action inserts the type before the name and adds an import line.
        assertEquals(List.of("java.lang.String name", "import java.lang.String;\n"), codeAction(1, 4, 8, 0).stream().map(TextEdit::getNewText).toList());
        assertEquals(List.of("T1 x", "T1 id"), codeAction(2, 7, 8, 0).stream().map(TextEdit::getNewText).toList());
        change("package p;\n" + SOURCE);
        // After a package line the import goes to (1,0), below the package line rather than at the
        // top.
        assertEquals(new Position(1, 0), codeAction(2, 4, 8, 0).get(1).getRange().getStart());
    }

    @Test
    void quickFixFromInsertPoint() throws Exception {
        change(SOURCE);
        List<TextEdit> edits = codeAction(1, 4, 8, 1);
        // The insert-point action rewrites the whole document with the type in front of name.
        assertEquals(SOURCE.replace("name()", "java.lang.String name()"), edits.get(0).getNewText());
        // The edit covers the whole SOURCE, which ends at (4,0) after its four line breaks.
        assertEquals(new Position(4, 0), edits.get(0).getRange().getEnd());
    }
}
