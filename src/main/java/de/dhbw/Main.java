package de.dhbw;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Starts the language server on stdin and stdout; nothing else writes to stdout.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        TypeInferenceLanguageServer server = new TypeInferenceLanguageServer();
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, System.in, System.out);
        server.connect(launcher.getRemoteProxy());
        launcher.startListening().get();
    }
}
