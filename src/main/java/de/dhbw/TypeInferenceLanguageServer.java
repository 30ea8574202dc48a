/*
 * Builds the whole server from one set of shared objects: the same TextDocumentService,
 * CacheService, ClientService, TypeResolver and ConversionHelper are handed to several handlers,
 * so every handler sees the same stored texts, cache and insert points. Main calls connect before
 * it starts listening, and connect fills the ClientService that LogService and the handlers reach
 * the client through. initialize advertises whole-text sync, save notifications without text, code
 * actions and inlay hints. shutdown does no work and exit ends the JVM.
 */
package de.dhbw;

import de.dhbw.handler.ChangeHandler;
import de.dhbw.handler.CodeActionHandler;
import de.dhbw.handler.SaveHandler;
import de.dhbw.helper.ConversionHelper;
import de.dhbw.helper.TextHelper;
import de.dhbw.helper.TypeResolver;
import de.dhbw.service.CacheService;
import de.dhbw.service.ClientService;
import de.dhbw.service.LogService;
import de.dhbw.service.ParserService;
import de.dhbw.service.TextDocumentService;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.SaveOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Creates each service, helper and handler once and joins them.
 */
public class TypeInferenceLanguageServer implements LanguageServer, LanguageClientAware {

    /**
     * Created with the field so the constructor can pass it to LogService and the handlers before
     * any client exists; connect supplies the client later.
     */
    private final ClientService clientService = new ClientService();
    private final TypeInferenceTextDocumentService textDocumentService;
    /**
     * Workspace notifications are accepted and ignored, so configuration and watched-file events
     * change nothing here.
     */
    private final WorkspaceService workspaceService = new WorkspaceService() {
        @Override
        public void didChangeConfiguration(DidChangeConfigurationParams params) {
        }

        @Override
        public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        }
    };

    public TypeInferenceLanguageServer() {
        LogService logService = new LogService(clientService);
        TextDocumentService documents = new TextDocumentService();
        CacheService cacheService = new CacheService();
        ParserService parserService = new ParserService();
        // Reads texts from the same TextDocumentService that didOpen and the handlers write to.
        ConversionHelper conversionHelper = new ConversionHelper(documents);
        TypeResolver typeResolver = new TypeResolver();

        // The text document service gets the same cacheService that the handlers fill, because it
        // serves inlay hints straight from that cache.
        textDocumentService = new TypeInferenceTextDocumentService(documents, cacheService,
                new ChangeHandler(documents, parserService, conversionHelper, clientService, typeResolver, cacheService, logService),
                new SaveHandler(typeResolver, documents, logService, cacheService, conversionHelper, clientService, parserService),
                new CodeActionHandler(new TextHelper(), documents, cacheService, typeResolver, logService));
    }

    @Override
    public void connect(LanguageClient client) {
        // Every later message to the client goes through this ClientService, so this must run
        // before any notification is handled.
        clientService.setClient(client);
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        TextDocumentSyncOptions sync = new TextDocumentSyncOptions();
        sync.setOpenClose(true);
        // Full sync: each change notification carries the whole new text rather than edits, which
        // is what the test helper change sends.
        sync.setChange(TextDocumentSyncKind.Full);
        // With includeText false, didSave brings only the uri, so the save path has to work from
        // stored texts or the file behind the uri.
        sync.setSave(new SaveOptions(false));

        ServerCapabilities capabilities = new ServerCapabilities();
        capabilities.setTextDocumentSync(sync);
        capabilities.setCodeActionProvider(true);
        capabilities.setInlayHintProvider(true);
        return CompletableFuture.completedFuture(new InitializeResult(capabilities));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        // Ends the process whether or not shutdown came first.
        System.exit(0);
    }

    @Override
    public TypeInferenceTextDocumentService getTextDocumentService() {
        return textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }
}
