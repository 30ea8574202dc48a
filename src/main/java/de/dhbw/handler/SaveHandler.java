/*
 * Runs full type inference on a saved document and publishes its diagnostics and inlay hints.
 * handleSave first clears CacheService and TypeResolver. It then reads the stored text and records
 * it as the last saved copy, which ChangeHandler later diffs against. The text then goes through
 * inference and conversion, and the results are stored in the global maps. Inference diagnostics
 * are published together with parser errors. Unlike the change path, inference runs on the
 * document's own URI and conversion uses the URI-based variant.
 */
package de.dhbw.handler;

import com.google.common.base.Stopwatch;

import de.dhbw.helper.ConversionHelper;
import de.dhbw.helper.TypeResolver;
import de.dhbw.model.DiagnosticsAndTypehints;
import de.dhbw.model.LSPVariable;
import de.dhbw.service.CacheService;
import de.dhbw.service.ClientService;
import de.dhbw.service.LogService;
import de.dhbw.service.ParserService;
import de.dhbw.service.TextDocumentService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.MessageType;

public class SaveHandler {

    private final TypeResolver typeResolver;
    private final TextDocumentService textDocumentService;
    private final LogService logService;
    private final CacheService cacheService;
    private final ConversionHelper conversionHelper;
    private final ClientService clientService;
    private final ParserService parserService;

    public SaveHandler(TypeResolver typeResolver, TextDocumentService textDocumentService, LogService logService, CacheService cacheService, ConversionHelper conversionHelper, ClientService clientService, ParserService parserService) {
        this.typeResolver = typeResolver;
        this.textDocumentService = textDocumentService;
        this.logService = logService;
        this.cacheService = cacheService;
        this.conversionHelper = conversionHelper;
        this.clientService = clientService;
        this.parserService = parserService;
    }

    public void handleSave(DidSaveTextDocumentParams didSaveTextDocumentParams) {
        //Initialize Stuff
        cacheService.reset();
        typeResolver.reset();

        Stopwatch sWatch = Stopwatch.createUnstarted();
        sWatch.start();

        try {
            String fileInput = textDocumentService.getFileOfUri(didSaveTextDocumentParams.getTextDocument().getUri());

            // The text is recorded even when it is null, before inference can fail, so a later
            // didChange diffs against this copy.
            cacheService.getLastSavedFiles().put(didSaveTextDocumentParams.getTextDocument().getUri(), fileInput);

            if (fileInput == null) {
                logService.log("[didSave] Input of Text Document is null in TextDocument-Hashmap.", MessageType.Error);
            }

            // The variables returned here replace the cached ones and are what ChangeHandler's
            // type check reads on the next edit.
            ArrayList<LSPVariable> variables = typeResolver.infereInput(didSaveTextDocumentParams.getTextDocument().getUri(), fileInput, false);
            cacheService.setVariables(variables);

            DiagnosticsAndTypehints diagnosticsAndTypehints = this.conversionHelper.variablesToDiagnosticsAndTypehints(variables, didSaveTextDocumentParams.getTextDocument().getUri());
            List<InlayHint> typeHint = diagnosticsAndTypehints.getInlayHints();
            List<Diagnostic> diagnostics = diagnosticsAndTypehints.getDiagnostics();

            cacheService.updateGlobalMaps(diagnostics, typeHint, didSaveTextDocumentParams.getTextDocument().getUri());

            List<Diagnostic> allDiagnostics = new ArrayList<>(diagnostics);
            allDiagnostics.addAll(parserService.getDiagnosticsOfErrors(fileInput, didSaveTextDocumentParams.getTextDocument().getUri()));

            clientService.publishDiagnostics(didSaveTextDocumentParams.getTextDocument().getUri(), allDiagnostics);
        } catch (Exception e) {
            logService.log("[didSave] Error trying to get Inlay-Hints and Diagnostics for Client: " + e.getMessage(), MessageType.Error);
            for (StackTraceElement elem : e.getStackTrace()) {
                logService.log(elem.toString());
            }
            clientService.showMessage(MessageType.Error, e.getMessage() == null ? "null" : e.getMessage());
            // On failure the document's entries in the global maps are emptied, so code actions
            // find no cached GENERIC diagnostics until a later run succeeds.
            cacheService.updateGlobalMaps(new ArrayList<>(), new ArrayList<>(), didSaveTextDocumentParams.getTextDocument().getUri());
        } finally {
            sWatch.stop();
            logService.log("[didSave] Finished Calculating in [" + sWatch.elapsed().toSeconds() + "s]", MessageType.Info);
        }
    }
}
