/*
 * Shows a small, fixed-size, always-on-top Swing window with an indeterminate progress bar, two
 * labels and two panels, and disposes it on request. LoadingFrame is a lazily created single
 * instance: show builds the window only when none is open, and close disposes it and clears the
 * field so show can build it again. Method calls on the window and its parts go through private
 * static wrappers. On first use, each wrapper asks bootstrap for a CallSite, caches the site or
 * the LinkageError in its own slot of Linkage.cells, and then calls the site's target with
 * invokeExact. bootstrap rebuilds the target class, method name and descriptor from an info string
 * keyed by the site name, and resolves them through the caller's Lookup.
 */
package ru.branora.terminal.agent.b;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UnsupportedLookAndFeelException;

import ru.branora.terminal.agent.a.Worker;

/**
 * Класс визуализации процесса загрузки модулей ПО
 */
public final class LoadingFrame {

    /**
     * The shared instance; it stays null until the first getInstance call.
     */
    private static LoadingFrame instance = null;
    /**
     * Non-null exactly while a window built by show has not yet been closed; show and close both
     * use it as their guard.
     */
    private JFrame frame = null;

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private LoadingFrame() {
    }

    /**
     * Создание одиночки
     * @return одиночка
     */
    public static LoadingFrame getInstance() {
        // The object is created on the first call, and every later call returns that same object.
        if (LoadingFrame.instance == null)
            LoadingFrame.instance = new LoadingFrame();
        return LoadingFrame.instance;
    }

    /**
     * Визуализация окна с процессом загрузки
     */
    public final void show() {
        // A second show while the window is open does nothing, so at most one window exists per
        // instance.
        if (this.frame != null)
            return;
        try {
            // The look-and-feel name and the act of applying it both go through linked calls; the
            // checked exceptions caught below are the ones applyLookAndFeel declares.
            applyLookAndFeel(systemLookAndFeelName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            // A look-and-feel failure is only logged; the window is still built with whatever look
            // and feel is current.
            Worker.log.warn(Text.a(""),ex);
        }
        // The frame is stored in the field before it is populated, so close can find it once show
        // has finished.
        frame = new JFrame();
        // The icon location is built from a string plus two further path segments, and the
        // resulting Path is turned back into a String for getImage.
        String icons = toPath(asString(Text.a("")), new String[]{Text.a(""), Text.a("")}).toString();
        // The image comes from the default Toolkit, which getDefaultToolkit also obtains through a
        // linked call.
        Image img = getImage(getDefaultToolkit(), icons);
        setIconImage(frame, img);
        setTitle(frame, Text.a(""));
        Container panel = getContentPane(frame);
        JProgressBar bar = new JProgressBar();
        // With the indeterminate flag set to true, the bar needs no progress value during loading.
        setIndeterminate(bar, true);
        JPanel p1 = new JPanel();
        // Both panels receive the same pair of values, 10 and 10, through separate wrappers with
        // separate cache slots.
        padPanel(p1, 10, 10);
        JPanel p2 = new JPanel();
        padPanel1(p2, 10, 10);
        JLabel logo = new JLabel(Text.a(""));
        JLabel textLabel = new JLabel(Text.a(""));
        // The first label is given a 45 by 45 size and the second a 45 by 25 size; both use a
        // plain 12-point font.
        sizeLabel(logo, new Dimension(45, 45));
        fontLabel(logo, new Font(Text.a(""), Font.PLAIN, 12));
        sizeLabel1(textLabel, new Dimension(45, 25));
        fontLabel1(textLabel, new Font(Text.a(""), Font.PLAIN, 12));
        // Each add wrapper takes the content pane, a constraint string and the component, in that
        // order. The components are added in this sequence: first label, second label, second
        // panel, first panel, bar.
        addLabel(panel, Text.a(""), logo);
        addLabel1(panel, Text.a(""), textLabel);
        addPanel1(panel, Text.a(""), p2);
        addPanel(panel, Text.a(""), p1);
        addBar(panel, Text.a(""), bar);
        // setSize runs after pack, so the fixed 300 by 120 size replaces the size that pack
        // computed.
        pack(frame);
        setSize(frame, 300, 120);
        setLocationRelativeTo(frame, null);
        // DO_NOTHING_ON_CLOSE is passed as the close operation, so the window stays up until close
        // is called.
        setDefaultCloseOperation(frame, JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(frame, false);
        setAlwaysOnTop(frame, true);
        setVisible(frame, true);
    }

    /**
     * Закрытие окна
     */
    public final void close() {
        // Calling close when no window is open returns immediately, so repeated calls are
        // harmless.
        if (this.frame == null)
            return;
        // The close operation is switched to EXIT_ON_CLOSE before dispose, so the frame carries
        // that value when it is disposed.
        setExitOnClose(frame, JFrame.EXIT_ON_CLOSE);
        dispose(frame);
        // Clearing the field lets a later show build a fresh window.
        this.frame = null;
    }

    /**
     * Расшифровка описания вызова и связывание его с целевым методом
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String siteName, MethodType type, String info) {
        // state starts at 0 so the body runs, and it is set to 2 straight away. A caught
        // exception's continue therefore leaves the loop and reaches the BootstrapMethodError,
        // instead of retrying.
        int state = 0;
        MethodHandle target;
        while (state == 0) {
            try {
                state = 2;
                int mixA = 0, mixB = 0, mixC = 0, mixD = 0, round = 0;
                final int[] key = new int[4];
                // The key takes the first eight chars of the site name, two per int, with the
                // odd-indexed char in the high half. For example, chars 'a' (0x61) then 'b' (0x62)
                // give 0x00620061. A site name shorter than eight chars throws inside the try and
                // ends in BootstrapMethodError.
                final char[] keyChars = siteName.toCharArray();
                key[0] = (keyChars[1] << 16 | keyChars[0]);
                key[1] = (keyChars[3] << 16 | keyChars[2]);
                key[2] = (keyChars[5] << 16 | keyChars[4]);
                key[3] = (keyChars[7] << 16 | keyChars[6]);
                final char[] chars = info.toCharArray();
                for (int index = 0, length = chars.length; index < length; ++index) {
                    // round is reset only at the start of each block of eight chars. The inner
                    // loop then runs its 48 rounds once for that block; for the other seven chars
                    // round stays at 48 and no mixing happens. The mix values carry over between
                    // blocks, so each block's mask depends on every earlier block.
                    if (index % 8 == 0)
                        round = 0;
                    while (round <= 47) {
                        // The four accumulators are updated in an interleaved order. Each update
                        // mixes a shifted copy of its partner with key word round % 4 plus the
                        // round number, and int overflow simply wraps.
                        mixB += mixA + ((mixA << 6 ^ mixA >> 8) + (key[round % 4] + round));
                        mixD += mixC + ((mixC << 6 ^ mixC >> 8) + (key[round % 4] + round));
                        mixA += mixB + ((mixB << 6 ^ mixB >> 8) + (key[round % 4] + round));
                        mixC += mixD + ((mixD << 6 ^ mixD >> 8) + (key[round % 4] + round));
                        ++round;
                    }
                    // The position within the block picks the mask: positions 0 and 4 use the
                    // upper half of mixA, 1 and 5 mixB, 2 and 6 the upper half of mixC, 3 and 7
                    // mixD. The compound ^= narrows to char, so only the low 16 bits of each mask
                    // apply. Each mask therefore covers two positions per block.
                    switch (index % 8) {
                        case 0:
                            chars[index] ^= mixA >> 16;
                            continue;
                        case 1:
                            chars[index] ^= mixB;
                            continue;
                        case 2:
                            chars[index] ^= mixC >> 16;
                            continue;
                        case 3:
                            chars[index] ^= mixD;
                            continue;
                        case 4:
                            chars[index] ^= mixA >> 16;
                            continue;
                        case 5:
                            chars[index] ^= mixB;
                            continue;
                        case 6:
                            chars[index] ^= mixC >> 16;
                            continue;
                        case 7:
                            chars[index] ^= mixD;
                            continue;
                    }

                }
                // The decoded chars have this layout: chars[0] selects the lookup kind, and
                // chars[1] holds the class-name length n, with the name at positions 2 to n+1.
                // chars[n+2] holds the method-name length m, with the name at n+3 to n+m+2, and
                // the descriptor fills the rest. For example, n = 5 and m = 3 put the length at 7,
                // the name at 8 to 10 and the descriptor from 11 onward.
                Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
                String name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
                // The descriptor's parameter and return classes are resolved with LoadingFrame's
                // own class loader.
                MethodType methodType = MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LoadingFrame.class.getClassLoader());
                // A selector value of 184 picks a static lookup; any other value picks a virtual
                // lookup, whose handle takes the receiver as its first parameter.
                if (chars[0] == 184) {
                    target = caller.findStatic(clazz, name, methodType);
                } else {
                    target = caller.findVirtual(clazz, name, methodType);
                }
                // asType adapts the found handle to the call-site type, for example a concrete
                // receiver to Object. A type that cannot be adapted throws, and the exception is
                // caught above.
                target = target.asType(type);
            } catch (Exception ex) {
                continue;
            }
            // A ConstantCallSite is used, so the target is fixed for as long as the site is
            // cached.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    // the linked call may throw these checked exceptions
    private static void applyLookAndFeel(final Object first) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
        // Slot 0 caches this wrapper's link. On first use, Linkage.site is called with the
        // bootstrap handle, this class's lookup, a site name, the expected type and an info
        // string. Either the returned site or the LinkageError thrown is kept; because keep uses
        // compareAndSet, racing first calls all end up with the value stored first.
        Linkage target = Linkage.cells.get(0);
        if (target == null) {
            try {
                target = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(0, null, error);
            }
        }

        // get rethrows a cached LinkageError on every call, so a failed link is never retried. Any
        // Throwable from the target is rethrown unchanged by pass, which is how this method can
        // surface the checked look-and-feel exceptions it declares.
        try {
            ((CallSite) target.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to this class's static bootstrap method, which every wrapper
        // passes to Linkage.site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LoadingFrame.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                // Reflective lookup failures are turned into a LinkageError, so they can be cached
                // and rethrown like a failed link.
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This type matches bootstrap's own parameters (Lookup, String, MethodType, String) and
        // its Object result.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType voidObjectType() {
        // Linkage.site compares the linked target's type with exactly this type, so it must match
        // the wrapper's invokeExact arguments: one Object, no result.
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    private static String systemLookAndFeelName() {
        // Slot 2, with the same caching and rethrow pattern; it takes no arguments and its String
        // result is the look-and-feel name applied in show.
        Linkage target = Linkage.cells.get(2);
        if (target == null) {
            try {
                target = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringNoArgsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringNoArgsType() {
        return MethodType.methodType(String.class);
    }

    private static Path toPath(final Object first, final String[] second) {
        // Slot 3: the call takes an Object and a String array and returns a Path, which matches
        // pathType.
        Linkage target = Linkage.cells.get(3);
        if (target == null) {
            try {
                target = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(3, null, error);
            }
        }

        try {
            return (Path) ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType pathType() {
        return MethodType.methodType(Path.class, Object.class, String[].class);
    }

    private static String asString(final Object first) {
        // Slot 4: turns any object into the String used as the first path segment in show.
        Linkage target = Linkage.cells.get(4);
        if (target == null) {
            try {
                target = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringObjectType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static Image getImage(final Object first, final Object second) {
        // Slot 5: both arguments are typed Object here, so the target is adapted to (Object,
        // Object) by asType in bootstrap.
        Linkage target = Linkage.cells.get(5);
        if (target == null) {
            try {
                target = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", imageType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Image) ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType imageType() {
        return MethodType.methodType(Image.class, Object.class, Object.class);
    }

    private static Toolkit getDefaultToolkit() {
        // Slot 6: no arguments; its Toolkit result is passed to getImage.
        Linkage target = Linkage.cells.get(6);
        if (target == null) {
            try {
                target = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toolkitType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(6, null, error);
            }
        }

        try {
            return (Toolkit) ((CallSite) target.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType toolkitType() {
        return MethodType.methodType(Toolkit.class);
    }

    private static void setIconImage(final Object first, final Object second) {
        // Slots 7, 8, 13 to 16 and 22 all use voidTwoObjectsType, but each wrapper keeps its own
        // slot, so each links its own target.
        Linkage target = Linkage.cells.get(7);
        if (target == null) {
            try {
                target = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(7, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidTwoObjectsType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    private static void setTitle(final Object first, final Object second) {
        Linkage target = Linkage.cells.get(8);
        if (target == null) {
            try {
                target = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(8, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Container getContentPane(final Object first) {
        // Slot 9: its Container result is the pane that every add wrapper receives in show.
        Linkage target = Linkage.cells.get(9);
        if (target == null) {
            try {
                target = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containerType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(9, null, error);
            }
        }

        try {
            return (Container) ((CallSite) target.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType containerType() {
        return MethodType.methodType(Container.class, Object.class);
    }

    private static void setIndeterminate(final Object first, final boolean second) {
        // Slot 10: the boolean stays a primitive in the call type, so invokeExact needs no boxing.
        Linkage target = Linkage.cells.get(10);
        if (target == null) {
            try {
                target = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(10, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidObjectBooleanType() {
        return MethodType.methodType(Void.TYPE, Object.class, Boolean.TYPE);
    }

    private static void padPanel(final Object first, final int second, final int third) {
        // Slots 11 and 12 take the same (Object, int, int) shape, each cached separately.
        Linkage target = Linkage.cells.get(11);
        if (target == null) {
            try {
                target = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntIntType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(11, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidObjectIntIntType() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE, Integer.TYPE);
    }

    private static void padPanel1(final Object first, final int second, final int third) {
        Linkage target = Linkage.cells.get(12);
        if (target == null) {
            try {
                target = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntIntType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(12, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void sizeLabel(final Object first, final Object second) {
        Linkage target = Linkage.cells.get(13);
        if (target == null) {
            try {
                target = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(13, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void fontLabel(final Object first, final Object second) {
        Linkage target = Linkage.cells.get(14);
        if (target == null) {
            try {
                target = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(14, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void sizeLabel1(final Object first, final Object second) {
        Linkage target = Linkage.cells.get(15);
        if (target == null) {
            try {
                target = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(15, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void fontLabel1(final Object first, final Object second) {
        Linkage target = Linkage.cells.get(16);
        if (target == null) {
            try {
                target = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(16, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Component addLabel(final Object first, final Object second, final Object third) {
        // Slots 17 to 21 share componentType; each returns a Component that show does not use.
        Linkage target = Linkage.cells.get(17);
        if (target == null) {
            try {
                target = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(17, null, error);
            }
        }

        try {
            return (Component) ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType componentType() {
        return MethodType.methodType(Component.class, Object.class, Object.class, Object.class);
    }

    private static Component addLabel1(final Object first, final Object second, final Object third) {
        Linkage target = Linkage.cells.get(18);
        if (target == null) {
            try {
                target = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(18, null, error);
            }
        }

        try {
            return (Component) ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Component addPanel1(final Object first, final Object second, final Object third) {
        Linkage target = Linkage.cells.get(19);
        if (target == null) {
            try {
                target = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(19, null, error);
            }
        }

        try {
            return (Component) ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Component addPanel(final Object first, final Object second, final Object third) {
        Linkage target = Linkage.cells.get(20);
        if (target == null) {
            try {
                target = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(20, null, error);
            }
        }

        try {
            return (Component) ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Component addBar(final Object first, final Object second, final Object third) {
        Linkage target = Linkage.cells.get(21);
        if (target == null) {
            try {
                target = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(21, null, error);
            }
        }

        try {
            return (Component) ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setLocationRelativeTo(final Object first, final Object second) {
        Linkage target = Linkage.cells.get(22);
        if (target == null) {
            try {
                target = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(22, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void pack(final Object first) {
        // Slot 23: one Object argument and no result.
        Linkage target = Linkage.cells.get(23);
        if (target == null) {
            try {
                target = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(23, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setSize(final Object first, final int second, final int third) {
        // Slot 24 reuses the (Object, int, int) type of the padding wrappers.
        Linkage target = Linkage.cells.get(24);
        if (target == null) {
            try {
                target = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntIntType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(24, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setDefaultCloseOperation(final Object first, final int second) {
        // Slot 25: the int argument carries the close-operation constant from show.
        Linkage target = Linkage.cells.get(25);
        if (target == null) {
            try {
                target = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(25, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidObjectIntType() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
    }

    private static void setResizable(final Object first, final boolean second) {
        // Slots 26 to 28 share voidObjectBooleanType with slot 10.
        Linkage target = Linkage.cells.get(26);
        if (target == null) {
            try {
                target = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(26, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setAlwaysOnTop(final Object first, final boolean second) {
        Linkage target = Linkage.cells.get(27);
        if (target == null) {
            try {
                target = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(27, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setVisible(final Object first, final boolean second) {
        Linkage target = Linkage.cells.get(28);
        if (target == null) {
            try {
                target = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(28, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setExitOnClose(final Object first, final int second) {
        // Slot 29 has the same type as slot 25, but its own cache cell.
        Linkage target = Linkage.cells.get(29);
        if (target == null) {
            try {
                target = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(29, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void dispose(final Object first) {
        // Slot 30, the highest index, matching the 31 slots of Linkage.cells.
        Linkage target = Linkage.cells.get(30);
        if (target == null) {
            try {
                target = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                target = Linkage.keep(30, null, error);
            }
        }

        try {
            ((CallSite) target.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds the outcome of one link attempt: either a value or the LinkageError to rethrow. It
     * also provides the helpers the wrappers use to create, cache and rethrow.
     */
    private static final class Linkage {
        /**
         * There is one slot per linked call, indexes 0 to 30, with slot 1 holding the bootstrap
         * handle itself; an empty slot means the call has not been linked yet.
         */
        static final AtomicReferenceArray<LoadingFrame.Linkage> cells = new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LoadingFrame.Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, and the value is then read back. A
            // caller that lost a race therefore gets the first stored result and discards its own.
            cells.compareAndSet(cell, null, new LoadingFrame.Linkage(value, error));
            return (LoadingFrame.Linkage) cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on each access instead of returning null.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the MethodType each wrapper passes after the lookup and site
                // name. The site's target must equal that type exactly, or invokeExact in the
                // wrapper could not match it.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // is passed through an identity handle for the class in arguments[2], which
                // converts or rejects it for that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the error type follows the
            // exception: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back
            // to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * The cast to T is erased, so the original Throwable is thrown without wrapping, even when
         * checked. The method never returns; the RuntimeException return type only lets callers
         * write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
