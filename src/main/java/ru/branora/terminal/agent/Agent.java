/*
 * Starts the agent and holds the state its tray tasks share. main shows a loading frame, registers
 * a shutdown hook, starts an AgentConnection and blocks until that connection's thread reports
 * back; an Exception ends the process with status 1. Only then does it build the tray menu and
 * icon and schedule three repeating tasks on one single-threaded executor, so those tasks run one
 * at a time and read the static fields in turn.
 */
package ru.branora.terminal.agent;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.branora.terminal.agent.b.LoadingFrame;
import ru.branora.terminal.agent.c.AgentConnection;

/**
 * The agent's start, and the state that its tray tasks share.
 */
public final class Agent {

    static boolean watchdogEnabled;

    static boolean notReadySeen;

    static boolean online;

    static Object statusSource;

    static PopupMenu popupMenu;

    static MenuItem statusItem;

    static TrayIcon trayIcon;

    static int retries;

    static String statusText;

    static boolean useAlternateIcons;

    static Image activeIcon;

    static Image idleIcon;

    static Image activeIconAlt;

    static Image idleIconAlt;

    /** The program's version, printed by the control socket: the jar manifest's Implementation-Version. */
    public static String version = Agent.class.getPackage().getImplementationVersion();

    /** Where the control socket's thread offers its ready signal or the exception that stopped it. */
    public static BlockingQueue<Object> serverSignals = new LinkedBlockingQueue<>();

    private Agent() {
    }

    public static void main(final String[] args) throws InterruptedException, AWTException {
        LoadingFrame.getInstance().show();
        Runtime.getRuntime().addShutdownHook(new AgentThread(new k()));
        new AgentConnection(8192).start();
        // take() waits for the first signal from the control socket's thread; any object that is
        // not an Exception counts as ready, and later signals stay in the queue.
        if (serverSignals.take() instanceof Exception) {
            System.exit(1);
        }

        popupMenu = new PopupMenu();
        popupMenu.add(item(new StartupListener()));
        popupMenu.add(item(new InfoListener()));
        popupMenu.add(item(new e()));
        popupMenu.add(item(new f()));
        statusItem = new MenuItem();
        // the program's own icons are hidden: blank placeholders stand in for them
        activeIcon = blank();
        idleIcon = blank();
        activeIconAlt = blank();
        idleIconAlt = blank();
        // The icon starts with the idle image and no tooltip, and the menu items built by item()
        // carry no label.
        trayIcon = new TrayIcon(idleIcon, null, popupMenu);
        SystemTray.getSystemTray().add(trayIcon);

        final ScheduledExecutorService tasks = Executors.newSingleThreadScheduledExecutor();
        // With zero initial delay each task runs at once, in this order; on one thread a run
        // longer than five seconds delays the others rather than overlapping them.
        tasks.scheduleAtFixedRate(new TrayStatusTask(), 0, 5, TimeUnit.SECONDS);
        tasks.scheduleAtFixedRate(new StatusChecker(), 0, 5, TimeUnit.SECONDS);
        tasks.scheduleAtFixedRate(new AgentWatchdog(), 0, 5, TimeUnit.SECONDS);
        // The loading frame closes only after the tray icon is added and all three tasks are
        // scheduled.
        LoadingFrame.getInstance().close();
    }

    private static MenuItem item(final ActionListener action) {
        final MenuItem item = new MenuItem();
        item.addActionListener(action);
        return item;
    }

    private static Image blank() {
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }
}
