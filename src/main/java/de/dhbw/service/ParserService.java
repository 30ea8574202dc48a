/*
 * Runs SyntaxChecker over a text and turns each syntax error into an Error diagnostic with the
 * source "parser".
 */
package de.dhbw.service;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

import typeinference.SyntaxChecker;

public class ParserService {

    /**
     * One Error diagnostic per syntax error in the text, at the error's position.
     */
    public List<Diagnostic> getDiagnosticsOfErrors(String text, String uri) {
        return SyntaxChecker.check(text).stream().map(error -> {
            Position position = new Position(error.line(), error.column());
            return new Diagnostic(new Range(position, new Position(error.line(), error.column() + 1)), error.message(), DiagnosticSeverity.Error, "parser");
        }).toList();
    }
}
