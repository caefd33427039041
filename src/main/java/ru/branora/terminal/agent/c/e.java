package ru.branora.terminal.agent.c;

/**
 * Built from the text of a command line that the control socket does not know
 * ({@link AgentConnection#printMessage}); it keeps that text as its message.
 */
final class e extends Exception {

    e(final String message) {
        super(message);
    }
}
