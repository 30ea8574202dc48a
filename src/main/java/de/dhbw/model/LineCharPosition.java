package de.dhbw.model;

/**
 * A position in a document: 0-based line and the column where a word starts.
 */
public record LineCharPosition(int line, int character) {
}
