/*
 * Turns the variables of an inference run into LSP diagnostics and inlay hints, returned together
 * as one DiagnosticsAndTypehints. The uri variant looks the stored text up in TextDocumentService
 * and passes it to the input variant, which builds both lists from the variables' positions and
 * types.
 */
package de.dhbw.helper;

import de.dhbw.model.DiagnosticsAndTypehints;
import de.dhbw.model.LSPVariable;
import de.dhbw.model.Type;
import de.dhbw.service.TextDocumentService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class ConversionHelper {

    private final TextDocumentService textDocumentService;

    public ConversionHelper(TextDocumentService textDocumentService) {
        this.textDocumentService = textDocumentService;
    }

    public DiagnosticsAndTypehints variablesToDiagnosticsAndTypehints(List<LSPVariable> variables, String uri) {
        return variablesToDiagnosticsAndTypehintsWithInput(variables, textDocumentService.getFileOfUri(uri));
    }

    /**
     * For each variable one inlay hint in front of its name, labelled with its possible types, and
     * one diagnostic per possible type over the name. The message is the type; the code is GENERIC
     * for a type variable and TYPE otherwise.
     */
    public DiagnosticsAndTypehints variablesToDiagnosticsAndTypehintsWithInput(List<LSPVariable> variables, String input) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        List<InlayHint> inlayHints = new ArrayList<>();

        for (LSPVariable variable : variables) {
            Position start = new Position(variable.getLine(), variable.getCharacter());
            Range nameRange = new Range(start, new Position(variable.getLine(), variable.getCharacter() + variable.getName().length()));

            // Types are joined with " | ", so two types A and B give the label "A | B"; a variable
            // with no possible types gets an empty label and no diagnostics.
            InlayHint inlayHint = new InlayHint(start, Either.forLeft(variable.getPossibleTypes().stream().map(Type::getType).collect(Collectors.joining(" | "))));
            inlayHint.setKind(InlayHintKind.Type);
            // The padding keeps the hint from touching the name it stands in front of.
            inlayHint.setPaddingRight(true);
            inlayHints.add(inlayHint);

            for (Type type : variable.getPossibleTypes()) {
                // Type variables are reported as Hint and concrete types as Information, each over
                // the whole name and with the type as message.
                Diagnostic diagnostic = new Diagnostic(nameRange, type.getType(), type.isGeneric() ? DiagnosticSeverity.Hint : DiagnosticSeverity.Information, "type inference");
                diagnostic.setCode(type.isGeneric() ? "GENERIC" : "TYPE");
                diagnostics.add(diagnostic);
            }
        }
        return new DiagnosticsAndTypehints(diagnostics, inlayHints);
    }
}
