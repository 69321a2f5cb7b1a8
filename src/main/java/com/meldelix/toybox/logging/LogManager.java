/*
 * Single-method sink that appends one message to the app's log.
 */
package com.meldelix.toybox.logging;

/**
 * The app's in-memory log.
 */
public interface LogManager {
    void add(String logMsg);
}
