package ru.branora.terminal.agent;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The agent's start, and the state that its tray tasks share.
 */
public final class Agent {

    static boolean j;

    static boolean k;

    static boolean p;

    static Object e_2;

    static PopupMenu c_3;

    static MenuItem b_3;

    static TrayIcon trayIcon;

    static int retries;

    static String statusText;

    static boolean useAlternateIcons;

    static Image activeIcon;

    static Image idleIcon;

    static Image activeIconAlt;

    static Image idleIconAlt;

    /** The program's version, printed by the control socket. */
    public static String t;

    /** Where the control socket's thread offers its ready signal or the exception that stopped it. */
    public static BlockingQueue<Object> r = new LinkedBlockingQueue<>();

    private Agent() {
    }
}
