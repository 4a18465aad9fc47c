/*
 * Reports an error caught by the game or the room server. There is no crash-report service in
 * the project, so the report goes to the standard error stream with its stack trace.
 */
package com.bravobex.game;

/** Relata erros apanhados em tempo de execucao. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String where, Exception e) {
        System.err.println("[Erro] " + where + ": " + e);
        e.printStackTrace();
    }
}
