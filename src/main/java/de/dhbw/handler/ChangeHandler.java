/*
 * Re-runs type inference whenever the client reports an edit, and publishes fresh diagnostics and
 * inlay hints for that document. didChange first reads the previously stored text, then stores the
 * new text, then diffs old against new and logs the result. It also diffs the new text against the
 * last saved copy held by CacheService, when one exists. It then writes the new text to a
 * temporary file and runs TypeResolver on that file. The resulting variables, diagnostics and
 * hints replace what CacheService held for the document.
 */
package de.dhbw.handler;

import com.google.common.base.Stopwatch;

import de.dhbw.helper.ConversionHelper;
import de.dhbw.helper.TypeResolver;
import de.dhbw.model.DiagnosticsAndTypehints;
import de.dhbw.model.DocumentChanges;
import de.dhbw.model.LSPVariable;
import de.dhbw.model.LineCharPosition;
import de.dhbw.service.CacheService;
import de.dhbw.service.ClientService;
import de.dhbw.service.LogService;
import de.dhbw.service.ParserService;
import de.dhbw.service.TextDocumentService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.MessageType;

/**
 * All collaborators arrive through the constructor. The handler keeps no state of its own between
 * calls; everything that persists lives in TextDocumentService and CacheService.
 */
public class ChangeHandler {

    private final TextDocumentService textDocumentService;
    private final ParserService parserService;
    private final ConversionHelper conversionHelper;

    private final ClientService clientService;

    private final TypeResolver typeResolver;
    private final CacheService cacheService;
    private final LogService logService;

    public ChangeHandler(TextDocumentService textDocumentService, ParserService parserService, ConversionHelper conversionHelper, ClientService clientService, TypeResolver typeResolver, CacheService cacheService, LogService logService) {
        this.textDocumentService = textDocumentService;
        this.parserService = parserService;
        this.conversionHelper = conversionHelper;
        this.clientService = clientService;
        this.typeResolver = typeResolver;
        this.cacheService = cacheService;
        this.logService = logService;
    }

    /**
     * Compares the two texts word by word at the same positions and returns the first word of
     * newText that differs, or the first extra word when newText is longer. Example: old "int x =
     * 1" and new "int y x = 1" give ["int","x","=","1"] and ["int","y","x","=","1"]; they differ
     * at index 1, so the result is "y". The result is null when newText equals oldText or is a
     * word-wise prefix of it.
     */
    public static String findAddedWord(String oldText, String newText) {
        // Split the texts into words
        String[] oldWords = oldText.split("\\s+");
        // Text that begins with whitespace splits into an empty first element, so both arrays then
        // start with "" and still line up.
        String[] newWords = newText.split("\\s+");

        int i, j;
        // i and j always advance together, so a word that is only replaced, not inserted, is also
        // returned.
        for (i = 0, j = 0; i < oldWords.length && j < newWords.length; i++, j++) {
            // If the current words don't match, return the word from newText at that index
            if (!oldWords[i].equals(newWords[j])) {
                return newWords[j];
            }
        }

        // If we've reached the end of oldText but still have words in newText,
        // return the first remaining word from newText
        if (j < newWords.length) {
            return newWords[j];
        }

        // If no added word found, return null
        return null;
    }

    public void didChange(DidChangeTextDocumentParams params) {
        // The old text must be read before saveFileWithUri overwrites it, otherwise the diff below
        // would compare the new text with itself.
        String currentText = textDocumentService.getFileOfUri(params.getTextDocument().getUri());
        AtomicReference<String> summedUp = new AtomicReference<>("");
        // The stored text becomes the plain concatenation of the text of every content change, in
        // order. Any ranges the changes carry are ignored.
        params.getContentChanges().forEach(el -> summedUp.set(summedUp.get() + el.getText()));

        textDocumentService.saveFileWithUri(params.getTextDocument().getUri(), summedUp.get());

        DocumentChanges documentChanges = textDocumentService.calculateDifference(currentText, summedUp.get());

        HashMap<LineCharPosition, String> preciseChanges = documentChanges.getPreciseChanges();
        // The detected word is only logged here and checked against the cached variables' possible
        // types.
        String type = findAddedWord(currentText, summedUp.get());

        logService.log("ADDED TYPE IS: " + type);

        // lastSavedFiles is filled by SaveHandler.handleSave. Before the first save of this URI,
        // this block is skipped. After it, the per-line changes since that save are logged, one
        // line of comma-joined entries per changed line.
        if (cacheService.getLastSavedFiles().containsKey(params.getTextDocument().getUri())) {
            DocumentChanges changesFromOldSave = textDocumentService.calculateDifference(cacheService.getLastSavedFiles().get(params.getTextDocument().getUri()), summedUp.get());
            HashMap<Integer, List<String>> textChanges = changesFromOldSave.getTextChanges();
            preciseChanges = changesFromOldSave.getPreciseChanges();

            logService.log(textChanges.values().stream().map(el -> String.join(", ", el)).collect(Collectors.joining("\n")));
        }

        String input = summedUp.get();

        logService.log("Variables are: " + cacheService.getVariables().size());

        AtomicBoolean needToCalculate = new AtomicBoolean(false);

        // Sets the flag when any possible type of any cached variable matches the added word,
        // ignoring case.
        cacheService.getVariables().forEach(el -> el.getPossibleTypes().forEach(pos -> needToCalculate.set(needToCalculate.get() || pos.getType().equalsIgnoreCase(type))));

        // Times everything from writing the temporary file through publishing, and is stopped and
        // logged in the finally block.
        Stopwatch sWatch = Stopwatch.createUnstarted();
        sWatch.start();

        try {
            logService.log("Input ist:");
            logService.log(input);

            File tempFile = null;
            try {
                // Inference reads the current text from a temporary file, so the stored document
                // itself is never handed to the resolver. The file is deleted in finally.
                File tempDir = new File(System.getProperty("java.io.tmpdir"));
                tempFile = File.createTempFile("newText", ".tmp", tempDir);
                FileWriter fileWriter = new FileWriter(tempFile, true);
                BufferedWriter bw = new BufferedWriter(fileWriter);
                bw.write(input);
                bw.close();

                if (input == null) {
                    logService.log("[didSave] Input of Text Document is null in TextDocument-Hashmap.", MessageType.Error);
                }

                // Inference gets the temporary file's URI together with the text, so its results
                // carry that URI rather than the document's. The variables it returns replace the
                // cached ones for later requests.
                ArrayList<LSPVariable> variables = typeResolver.infereInput(tempFile.toURI().toString(), input, false);
                cacheService.setVariables(variables);
                // The variant that takes the text is used because the temporary file's URI does
                // not identify the open document.
                DiagnosticsAndTypehints diagnosticsAndTypehints = this.conversionHelper.variablesToDiagnosticsAndTypehintsWithInput(variables, input);
                List<InlayHint> typeHint = diagnosticsAndTypehints.getInlayHints();
                List<Diagnostic> diagnostics = diagnosticsAndTypehints.getDiagnostics();

                // The global maps are keyed by the real document URI, which is what
                // CodeActionHandler later reads GENERIC diagnostics from.
                cacheService.updateGlobalMaps(diagnostics, typeHint, params.getTextDocument().getUri());

                List<Diagnostic> allDiagnostics = new ArrayList<>(diagnostics);
                // Parser syntax errors are appended to the inference diagnostics, so the client
                // receives both in one publish for this URI.
                allDiagnostics.addAll(parserService.getDiagnosticsOfErrors(input, params.getTextDocument().getUri()));
                clientService.publishDiagnostics(params.getTextDocument().getUri(), allDiagnostics);
            } catch (Exception e) {
                logService.log("[didSave] Error trying to get Inlay-Hints and Diagnostics for Client: " + e.getMessage(), MessageType.Error);
                for (StackTraceElement elem : e.getStackTrace()) {
                    logService.log(elem.toString());
                }

                clientService.showMessage(MessageType.Error, e.getMessage() == null ? "null" : e.getMessage());
                cacheService.updateGlobalMaps(new ArrayList<>(), new ArrayList<>(), params.getTextDocument().getUri());
            } finally {
                // tempFile stays null when creating the file failed, so only a file that was
                // actually created is deleted.
                if (tempFile != null) {
                    tempFile.delete();
                }
                sWatch.stop();
                logService.log("[didSave] Finished Calculating in [" + sWatch.elapsed().toSeconds() + "s]", MessageType.Info);
            }
        } catch (Exception e) {
            logService.log(e.getMessage());
        }
    }

    private boolean isDiagnosticNotChanged(HashMap<Integer, List<String>> textChanges, Diagnostic el) {
        logService.log(el.getMessage().replaceAll(" ", "") + "<>" + String.join(",", textChanges.get(el.getRange().getStart().getLine())) + ": " + (!textChanges.get(el.getRange().getStart().getLine()).contains(el.getMessage().replaceAll(" ", "")) ? "true" : "false"), MessageType.Info);
        return !textChanges.get(el.getRange().getStart().getLine()).contains(el.getMessage().replaceAll(" ", ""));
    }

    private boolean isInlayHintNotChanged(HashMap<Integer, List<String>> textChanges, InlayHint el) {
        logService.log(el.getLabel().getLeft().replaceAll(" ", "") + "<>" + String.join(",", textChanges.get(el.getPosition().getLine())) + ": " + (!textChanges.get(el.getPosition().getLine()).contains(el.getLabel().getLeft().replaceAll(" ", "")) ? "true" : "false"), MessageType.Info);
        return !textChanges.get(el.getPosition().getLine()).contains(el.getLabel().getLeft().replaceAll(" ", ""));
    }
}
