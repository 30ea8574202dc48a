/*
 * Keeps the client given to connect and forwards diagnostics and messages to it. Both sending
 * methods need setClient to have run first, since they call the stored client directly.
 */
package de.dhbw.service;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Holds the connected client and sends it what the handlers report.
 */
public class ClientService {

    private LanguageClient client;

    public LanguageClient getClient() {
        return client;
    }

    public void setClient(LanguageClient client) {
        this.client = client;
    }

    public void publishDiagnostics(String uri, List<Diagnostic> diagnostics) {
        // Under the LSP, a publish replaces the client's earlier diagnostics for that uri, so the
        // list must be complete.
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
    }

    public void showMessage(MessageType type, String message) {
        client.showMessage(new MessageParams(type, message));
    }
}
