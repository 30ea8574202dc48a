/*
 * Pairs the diagnostics and inlay hints built by one ConversionHelper call; the lists are kept as
 * given and returned as they are, so changes made to them by a caller show through.
 */
package de.dhbw.model;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InlayHint;

public class DiagnosticsAndTypehints {

    private final List<Diagnostic> diagnostics;
    private final List<InlayHint> inlayHints;

    public DiagnosticsAndTypehints(List<Diagnostic> diagnostics, List<InlayHint> inlayHints) {
        this.diagnostics = diagnostics;
        this.inlayHints = inlayHints;
    }

    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    public List<InlayHint> getInlayHints() {
        return inlayHints;
    }
}
