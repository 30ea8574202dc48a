package de.dhbw.service;

import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;

/**
 * Sends log lines to the client as window/logMessage, since stdout carries the protocol.
 */
public class LogService {

    private final ClientService clientService;

    public LogService(ClientService clientService) {
        this.clientService = clientService;
    }

    public void log(String message) {
        log(message, MessageType.Log);
    }

    public void log(String message, MessageType type) {
        clientService.getClient().logMessage(new MessageParams(type, message));
    }
}
