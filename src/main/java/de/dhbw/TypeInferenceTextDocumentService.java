/*
 * Routes each text document notification or request: didOpen stores the text itself in the shared
 * TextDocumentService, didChange and didSave go to their handlers, and codeAction joins two lists
 * built by CodeActionHandler. inlayHint only reads what an earlier change or save put into
 * CacheService, so nothing is inferred on open alone.
 */
package de.dhbw;

import de.dhbw.handler.ChangeHandler;
import de.dhbw.handler.CodeActionHandler;
import de.dhbw.handler.SaveHandler;
import de.dhbw.service.CacheService;
import de.dhbw.service.TextDocumentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * The lsp4j text document service: hands each request to its handler.
 */
public class TypeInferenceTextDocumentService implements org.eclipse.lsp4j.services.TextDocumentService {

    private final TextDocumentService documents;
    private final CacheService cacheService;
    private final ChangeHandler changeHandler;
    private final SaveHandler saveHandler;
    private final CodeActionHandler codeActionHandler;

    public TypeInferenceTextDocumentService(TextDocumentService documents, CacheService cacheService, ChangeHandler changeHandler, SaveHandler saveHandler, CodeActionHandler codeActionHandler) {
        this.documents = documents;
        this.cacheService = cacheService;
        this.changeHandler = changeHandler;
        this.saveHandler = saveHandler;
        this.codeActionHandler = codeActionHandler;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        // Opening only records the text; no diagnostics or hints exist for the uri until a change
        // or save runs.
        documents.saveFileWithUri(params.getTextDocument().getUri(), params.getTextDocument().getText());
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        changeHandler.didChange(params);
    }

    /**
     * The stored text and cached results of a closed uri stay in place.
     */
    @Override
    public void didClose(DidCloseTextDocumentParams params) {
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        saveHandler.handleSave(params);
    }

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        // Actions from diagnostics come first, then those from insert points; the tests pick an
        // action by its index (0 or 1), so this order counts.
        List<Either<Command, CodeAction>> actions = new ArrayList<>(codeActionHandler.handleCodeAction(params));
        actions.addAll(codeActionHandler.handleNewCodeAction(params));
        return CompletableFuture.completedFuture(actions);
    }

    @Override
    public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
        // The requested range is not used: every cached hint of the uri is returned, or an empty
        // list when nothing was cached for it.
        return CompletableFuture.completedFuture(cacheService.getGlobalInlayHintsMap().getOrDefault(params.getTextDocument().getUri(), List.of()));
    }
}
