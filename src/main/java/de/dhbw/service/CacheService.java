/*
 * Shared state written by the change and save handlers and read by the text document service:
 * every map is keyed by uri, while the variable list holds only the latest run for whichever uri
 * ran last. updateGlobalMaps sets both maps for a uri in one call, and reset empties everything at
 * once.
 */
package de.dhbw.service;

import de.dhbw.model.LSPVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InlayHint;

/**
 * Last saved texts, the variables of the last inference and the diagnostics and inlay hints
 * served for each uri.
 */
public class CacheService {

    private final HashMap<String, String> lastSavedFiles = new HashMap<>();
    private final HashMap<String, List<Diagnostic>> globalDiagnosticsMap = new HashMap<>();
    private final HashMap<String, List<InlayHint>> globalInlayHintsMap = new HashMap<>();
    /**
     * One list for all uris, replaced as a whole by setVariables and never merged.
     */
    private List<LSPVariable> variables = new ArrayList<>();

    public HashMap<String, String> getLastSavedFiles() {
        return lastSavedFiles;
    }

    public List<LSPVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<LSPVariable> variables) {
        this.variables = variables;
    }

    public HashMap<String, List<Diagnostic>> getGlobalDiagnosticsMap() {
        return globalDiagnosticsMap;
    }

    public HashMap<String, List<InlayHint>> getGlobalInlayHintsMap() {
        return globalInlayHintsMap;
    }

    /**
     * Replaces rather than appends, so each uri keeps only the results of its latest run.
     */
    public void updateGlobalMaps(List<Diagnostic> diagnostics, List<InlayHint> inlayHints, String uri) {
        globalDiagnosticsMap.put(uri, diagnostics);
        globalInlayHintsMap.put(uri, inlayHints);
    }

    /**
     * Clears the data of every uri, not just one.
     */
    public void reset() {
        lastSavedFiles.clear();
        globalDiagnosticsMap.clear();
        globalInlayHintsMap.clear();
        variables = new ArrayList<>();
    }
}
