/*
 * A Runnable that on each run gets a response through agentValue from Agent.statusSource, logs it,
 * and tests it with equalsValue against text from c$d.D. It then updates the shared Agent state:
 * Agent.online, Agent.popupMenu and Agent.trayIcon. Each outside call goes through a private
 * static helper that links a CallSite once through bootstrap and caches it, or its linkage error,
 * in one of the 13 slots of Linkage.cells. Slot 1 holds the handle to bootstrap itself, and every
 * other slot needs it first. Any Throwable thrown inside run is caught and passed to the logger
 * from errorLogger.
 */
package ru.branora.terminal.agent;

import java.awt.TrayIcon;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

/**
 * Holds no instance state, so one instance can be scheduled repeatedly; all state it reads and
 * writes lives in static fields of Agent.
 */
final class StatusChecker implements Runnable {

    /**
     * A run changes the menu only when the equalsValue result differs from the current
     * Agent.online, so repeated runs with the same outcome do nothing beyond logging.
     */
    @Override
    public final void run() {
        try {
            infoLogger().debug(c$d.D(""));
            // Agent.statusSource is passed as a plain Object, because the linked target is adapted
            // to (Object)String by asType in bootstrap.
            String agentResponse = agentValue(Agent.statusSource);
            // The log text comes from appendTo on a new StringBuilder seeded with c$d.D output,
            // then turned into a String by toText; each step is a separately linked call site.
            resultLogger().debug(toText(appendTo(new StringBuilder(c$d.D("")), agentResponse)));
            if (equalsValue(c$d.D(""), agentResponse)) {
                // This body runs only on an offline-to-online change. Agent.online is set after
                // the three calls, so if any of them throws, online stays false and the next run
                // tries them again.
                if (!Agent.online) {
                    insert(Agent.popupMenu, Agent.statusItem, 0);
                    insertSeparator(Agent.popupMenu, 1);
                    showMessage(Agent.trayIcon, c$d.D(""), c$d.D(""), TrayIcon.MessageType.INFO);
                }
                Agent.online = true;
            } else {
                // This body runs only on an online-to-offline change. Both calls pass index 0,
                // while the online branch used indexes 0 and 1.
                if (Agent.online) {
                    remove(Agent.popupMenu, 0);
                    removeAgain(Agent.popupMenu, 0);
                }
                // Set after the menu calls for the same reason as in the online branch: a throw
                // leaves the old value, so the next run retries.
                Agent.online = false;
            }
        } catch (Throwable t) {
            // Catches Throwable, not just Exception, so linkage errors rethrown from Linkage.get
            // are logged here and not thrown out of run. If errorLogger itself fails to link, that
            // error escapes.
            errorLogger().error(c$d.D(""), t);
        }
    }

    // Links a call site: the target's kind, class, name and descriptor are decoded from data with a key taken from name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        // incomplete is cleared at the start of the first pass, so the loop body runs at most
        // once: a caught Exception reaches the while test with false and falls through to the
        // final throw.
        boolean incomplete = true;
        Exception failure = null;
        do {
            MethodHandle target;
            try {
                incomplete = false;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The key is packed from the first eight chars of name, two per int with the
                // odd-index char in the high 16 bits. A name shorter than eight chars throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // Decoding works on a copy of data, because toCharArray returns a new array; the
                // String passed in is never altered.
                char[] chars = data.toCharArray();
                int dataLen = chars.length;
                for (int i = 0; i < dataLen; ++i) {
                    // The four accumulators are stirred with 48 rounds at i = 0, 8, 16 and so on.
                    // They are never reset, so each block of eight chars depends on every earlier
                    // block, and data can only be decoded in order from the start.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            mixB+= mixA + (mixA << 6 ^ mixA >> 8) + (key[j % 4] + j);
                            mixA+= mixB + (mixB << 6 ^ mixB >> 8) + (key[j % 4] + j);
                            mixD+= mixC + (mixC << 6 ^ mixC >> 8) + (key[j % 4] + j);
                            mixC+= mixD + (mixD << 6 ^ mixD >> 8) + (key[j % 4] + j);
                        }
                    }
                    // Each char is XORed with the upper half of mixA or mixC, or the lower half of
                    // mixB or mixD. The compound ^= narrows to char, keeping only the low 16 bits.
                    // Positions 4 to 7 reuse the same four values as 0 to 3.
                    switch(i % 8) {
                        case 0:
                            chars[i]^= mixA >> 16;
                            break;
                        case 1:
                            chars[i]^= mixB;
                            break;
                        case 2:
                            chars[i]^= mixC >> 16;
                            break;
                        case 3:
                            chars[i]^= mixD;
                            break;
                        case 4:
                            chars[i]^= mixA >> 16;
                            break;
                        case 5:
                            chars[i]^= mixB;
                            break;
                        case 6:
                            chars[i]^= mixC >> 16;
                            break;
                        case 7:
                            chars[i]^= mixD;
                            break;
                        default:
                    }
                }
                // The decoded layout is chars[0] = kind, chars[1] = class-name length L, and the
                // class name at 2..L+1. For example, with L = 5, the class name takes chars 2 to
                // 6.
                Class clazz = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle handle;
                // A kind of 184 resolves a static method; any other value resolves a virtual one,
                // whose handle takes the receiver as its first parameter.
                switch(chars[0]) {
                    case 184:
                        // Continuing the layout, chars[L+2] = method-name length M, the name
                        // follows at L+3, and the descriptor runs to the end. With L = 5 and M =
                        // 3, the name length is at 7, the name at 8 to 10, and the descriptor from
                        // 11. Descriptor types are resolved with StatusChecker's class loader.
                        handle = lookup.findStatic(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), StatusChecker.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), StatusChecker.class.getClassLoader()));
                }
                // asType adapts the found handle to the call-site type, for example casting the
                // Object parameters of the helpers. An impossible conversion throws
                // WrongMethodTypeException, which is caught below.
                target = handle.asType(type);
            } catch (Exception e) {
                failure = e;
                // Because incomplete is false, continue goes straight to the loop test and out.
                // The caught exception is not attached to the BootstrapMethodError thrown after
                // the loop.
                continue;
            }
            return new ConstantCallSite(target);
        } while (incomplete);
        throw new BootstrapMethodError();
    }

    // Caches each linked call site (or its linkage failure) per slot.
    private static final class Linkage {
        /**
         * One slot per helper, indexes 0 to 12. An empty slot means not yet linked; once filled, a
         * slot is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

        final Object value;


        /**
         * Exactly one of value and error is meaningful in practice: helpers store either a result
         * with null or null with a failure.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first thread to fill a slot wins. compareAndSet only succeeds on null, and the
         * re-read returns whatever is stored, so racing callers all end up with the same Linkage,
         * even if they built different ones.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage next = new Linkage(value, error);
            Linkage.cells.compareAndSet(index, null, next);
            return Linkage.cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is reported each time and
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be lookup, name, MethodType and data in bootstrap's order. The result must be
         * a CallSite whose target type equals args[2] exactly, or linking fails.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                Object result = bsm.invokeWithArguments(args);
                return identity.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError. It falls back to IncompatibleClassChangeError,
         * and a LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself, so the first failure stays visible in the stack trace.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Because of erasure the cast to T is unchecked, so any Throwable, checked or not, is
         * rethrown unwrapped. The RuntimeException return type lets callers write throw so the
         * compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static Logger infoLogger() {
        // The same pattern repeats in every helper: read the slot, and only if it is empty link
        // through site and store it. Later calls skip bootstrap and invoke the cached target.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the call's static type to match the target exactly. Here that is
            // ()Logger, guaranteed by the type check in site.
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 is linked before any other slot can be, since every helper's site call evaluates
     * bootstrapHandle first. A failure here is cached and breaks every other helper.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StatusChecker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This must match bootstrap's parameter and return types exactly, or findStatic throws
        // NoSuchMethodException, which failure turns into NoSuchMethodError.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class);
    }

    private static String agentValue(Object receiver) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // agentValue and toText share the (Object)String type but use slots 2 and 3, so
                // each links and caches its own target.
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToStringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static String toText(Object value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static StringBuilder appendTo(Object output, Object value) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        try {
            // Both arguments are typed Object to match appendType. A mismatch with the linked
            // target would already have failed in asType during linking.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(output, value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static Logger resultLogger() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static boolean equalsValue(Object objectA, Object objectB) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(6, null, failure);
            }
        }
        try {
            // The primitive boolean return must match booleanType exactly for invokeExact; a boxed
            // Boolean would throw WrongMethodTypeException.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(objectA, objectB);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static void insert(Object menu, Object item, int index) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", insertType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(7, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(menu, item, index);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType insertType() {
        return MethodType.methodType(void.class, Object.class, Object.class, int.class);
    }

    private static void insertSeparator(Object menu, int index) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                // insertSeparator, remove and removeAgain all use indexType but slots 8, 10 and
                // 11, so each can link to a different target.
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", indexType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(8, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(menu, index);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType indexType() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    private static void showMessage(Object subject, Object titleValue, Object text, Object kind) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(9, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(subject, titleValue, text, kind);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType messageType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static void remove(Object menu, int index) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", indexType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(10, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(menu, index);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void removeAgain(Object menu, int index) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", indexType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(11, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(menu, index);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static Logger errorLogger() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                // The logger used from run's catch block. If its linkage fails, the cached error
                // is thrown from inside that catch and leaves run.
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
