package ru.branora.terminal.agent;

/**
 * The task that the {@link f} menu action runs on a thread of its own. The first commit shows
 * only how it is built and started, not what it does, so its run does nothing more.
 */
final class g implements Runnable {

    g(final f action) {
    }

    @Override
    public final void run() {
    }
}
