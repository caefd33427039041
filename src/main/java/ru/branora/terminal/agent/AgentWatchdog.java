/*
 * Runs a readiness check for the agent and, after two consecutive failed checks, calls a reset.
 * run reads the static flags Agent.watchdogEnabled and Agent.notReadySeen, then reaches every
 * logger, isEnabled, isActive and resetState through private accessors. Each accessor lazily links
 * a call site the first time it is used and caches it in one slot of Linkage.cells. To link a
 * slot, the accessor calls bootstrap, which rebuilds an owner class, member name and descriptor
 * from its string arguments and returns a ConstantCallSite. State is shared between runs through
 * the Agent statics and between accessors through the eleven-slot cells array.
 */
package ru.branora.terminal.agent;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

/**
 * Holds no instance state, so one instance behaves the same as many; all mutable state lives in
 * the Agent statics and in Linkage.cells.
 */
final class AgentWatchdog implements Runnable {
    @Override
    public final void run() {
        // A failure from linking or from any called target is logged through errorLogger instead
        // of escaping run; a throw from errorLogger itself would still escape.
        try {
            logger0().debug(i$a.C(""));

            // When the flag is off, only a debug message is written and Agent.notReadySeen is left
            // as it was.
            if (!Agent.watchdogEnabled) {
                logger1().debug(i$a.C(""));
            } else {
                // The && short-circuits, so isActive is linked and called only after isEnabled
                // returns true.
                if (isEnabled() && isActive()) {
                    logger4().debug(i$a.C(""));
                } else {
                    logger5().debug(i$a.C(""));

                    // Two-strike rule: a run that is not ready sets the flag, and the next one
                    // that is not ready resets and clears it. A ready run does not clear the flag,
                    // so the sequence not ready, ready, not ready calls resetState on the third
                    // run.
                    if (!Agent.notReadySeen) {
                        logger6().debug(i$a.C(""));
                        Agent.notReadySeen = true;
                    } else {
                        logger7().debug(i$a.C(""));
                        // resetState runs before the flag is cleared; if it throws, the catch
                        // below logs the error and the flag stays true, so the next run that is
                        // not ready tries the reset again.
                        resetState();
                        Agent.notReadySeen = false;
                    }
                }
            }
        } catch (final Throwable t) {
            // Catches Throwable, so Errors such as BootstrapMethodError raised while linking are
            // logged here as well.
            errorLogger().error(i$a.C(""), t);
        }
    }

    /**
     * Has the bootstrap shape Lookup, String, MethodType plus a trailing String, matching
     * bootstrapType. Returns a ConstantCallSite whose target has been adapted to expectedType.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType expectedType, final String info) {
        Object out = null;

        // tried is set before anything can throw, so the do-while body runs exactly once;
        // lastException is recorded but not rethrown.
        boolean tried = false;
        Exception lastException = null;

        do {
            try {
                tried = true;

                // The four accumulators start at zero on every call, so the key stream depends
                // only on the characters of name; int overflow wraps, as Java defines.
                int c = 0;
                int c1 = 0;
                int c2 = 0;
                int c3 = 0;

                // Key words are built from the first eight chars of name
                final int[] key = new int[4];
                {
                    final char[] chars = name.toCharArray();

                    // Each key word packs two chars, the odd-indexed one in the high half; for 'a'
                    // at index 0 and 'b' at index 1, key[0] = 0x00620061. A name shorter than
                    // eight chars throws here, and that exception becomes a BootstrapMethodError
                    // below.
                    key[0] = (chars[1] << 16) | chars[0];
                    key[1] = (chars[3] << 16) | chars[2];
                    key[2] = (chars[5] << 16) | chars[4];
                    key[3] = (chars[7] << 16) | chars[6];
                }

                // Decodes info in place; the key stream is refreshed every eight chars
                final char[] chars = info.toCharArray();
                final int length = chars.length;
                for (int j = 0; j < length; ++j) {
                    if (j % 8 == 0) {
                        // Runs 48 mixing rounds per refresh, cycling through the key words by j2 %
                        // 4 and adding the round index. The accumulators carry over between
                        // blocks, so the second block of eight continues from the first block's
                        // state.
                        for (int j2 = 0; j2 <= 47; ++j2) {
                            c += c1 + (c1 << 6 ^ c1 >> 8) + (key[j2 % 4] + j2);
                            c1 += c + (c << 6 ^ c >> 8) + (key[j2 % 4] + j2);
                            c2 += c3 + (c3 << 6 ^ c3 >> 8) + (key[j2 % 4] + j2);
                            c3 += c2 + (c2 << 6 ^ c2 >> 8) + (key[j2 % 4] + j2);
                        }
                    }

                    // Positions 0 and 4 use the high half of c1, 1 and 5 use c, 2 and 6 use the
                    // high half of c3, and 3 and 7 use c2. The char cast keeps only the low 16
                    // bits, and because XOR undoes itself, the same key stream applied to the
                    // output restores the input.
                    switch (j % 8) {
                        case 0: {
                            chars[j] = (char) ((c1 >> 16) ^ chars[j]);
                            break;
                        }
                        case 1: {
                            chars[j] = (char) (c ^ chars[j]);
                            break;
                        }
                        case 2: {
                            chars[j] = (char) ((c3 >> 16) ^ chars[j]);
                            break;
                        }
                        case 3: {
                            chars[j] = (char) (c2 ^ chars[j]);
                            break;
                        }
                        case 4: {
                            chars[j] = (char) ((c1 >> 16) ^ chars[j]);
                            break;
                        }
                        case 5: {
                            chars[j] = (char) (c ^ chars[j]);
                            break;
                        }
                        case 6: {
                            chars[j] = (char) ((c3 >> 16) ^ chars[j]);
                            break;
                        }
                        case 7: {
                            chars[j] = (char) (c2 ^ chars[j]);
                            break;
                        }
                    }
                }

                // Layout: kind, owner length, owner, name length, name, descriptor
                final String className = new String(chars, 2, chars[1]);

                final MethodHandle methodHandle;
                switch (chars[0]) {
                    case '\u00b8': {
                        // Class.forName resolves the owner through this class's defining loader,
                        // and the descriptor's types resolve through the same loader.
                        methodHandle = lookup.findStatic(Class.forName(className), new String(chars, 3 + chars[1], chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[2 + chars[1]], chars.length - (3 + chars[1] + chars[2 + chars[1]])), AgentWatchdog.class.getClassLoader()));
                        break;
                    }
                    default: {
                        methodHandle = lookup.findVirtual(Class.forName(className), new String(chars, 3 + chars[1], chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[2 + chars[1]], chars.length - (3 + chars[1] + chars[2 + chars[1]])), AgentWatchdog.class.getClassLoader()));
                    }
                }

                // asType throws WrongMethodTypeException when the types cannot be adapted, and the
                // catch handles it. A ConstantCallSite cannot be retargeted, so each slot's link
                // is final.
                out = new ConstantCallSite(methodHandle.asType(expectedType));
            } catch (final Exception ex) {
                lastException = ex;
            }
        }
        while (!tried);

        // Any Exception in the body leaves out null and ends as a BootstrapMethodError; Errors are
        // not caught by catch Exception and propagate unchanged.
        if (out == null) {
            throw new BootstrapMethodError();
        }

        return out;
    }

    /**
     * Each accessor reads its own slot, links on first use, caches either the call site or the
     * LinkageError, then invokes the target. The slots are fixed: logger0 uses 0, bootstrapHandle
     * uses 1 and the rest use 2 to 10, so a new accessor needs a new index and a larger array.
     */
    private static Logger logger0() {
        Linkage loaded = Linkage.cells.get(0);
        if (loaded == null) {
            try {
                // If two threads both find the slot empty, both may link, but keep stores only the
                // first Linkage and returns it to both.
                loaded = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact call type; the cast to Logger with no arguments gives
            // ()Logger, which equals loggerType and which createSite has already checked.
            return (Logger) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked ones included.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to a static method of this class with bootstrapType, and all other
     * accessors share it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage loaded = Linkage.cells.get(1);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(1, MethodHandles.lookup().findStatic(AgentWatchdog.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // like the other failures.
                loaded = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError thrown) {
                loaded = Linkage.keep(1, null, thrown);
            }
        }

        // get rethrows a cached error on every call, so a failed lookup is never retried.
        return (MethodHandle) loaded.get();
    }

    /**
     * Returns Object and lists the parameters in the order bootstrap declares them.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class);
    }

    private static Logger logger1() {
        Linkage loaded = Linkage.cells.get(2);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(2, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean isEnabled() {
        Linkage loaded = Linkage.cells.get(3);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(3, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(3, null, error);
            }
        }

        try {
            // The boolean cast makes the call type ()boolean, matching booleanType.
            return (boolean) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class);
    }

    private static boolean isActive() {
        Linkage loaded = Linkage.cells.get(4);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(4, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(4, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger logger4() {
        Linkage loaded = Linkage.cells.get(5);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(5, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger logger5() {
        Linkage loaded = Linkage.cells.get(6);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(6, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(6, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger logger6() {
        Linkage loaded = Linkage.cells.get(7);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(7, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(7, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger logger7() {
        Linkage loaded = Linkage.cells.get(8);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(8, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(8, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The invocation is a bare statement, so its call type is ()void, matching voidType.
     */
    private static void resetState() {
        Linkage loaded = Linkage.cells.get(9);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(9, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(9, null, error);
            }
        }

        try {
            ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidType() {
        return MethodType.methodType(Void.TYPE);
    }

    /**
     * Slot 10 is the last index of the eleven-slot array.
     */
    private static Logger errorLogger() {
        Linkage loaded = Linkage.cells.get(10);
        if (loaded == null) {
            try {
                loaded = Linkage.keep(10, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (final LinkageError error) {
                loaded = Linkage.keep(10, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) loaded.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site (or its linkage failure) once per slot
    private static final class Linkage {
        /**
         * There is one slot per accessor index, 0 to 10; AtomicReferenceArray gives each slot an
         * atomic compare-and-set and makes writes visible across threads.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        /**
         * Callers in this class pass either a value with a null error or a null value with an
         * error.
         */
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet succeeds only while the slot is null, so a later
         * caller's new Linkage is dropped and the stored one is returned.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the MethodType the accessor passed, so a site whose target type differs is
         * rejected. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result is
         * passed through identity of the class in args[2], which casts or unboxes it to that
         * class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the later checks
         * override the default, so NoSuchMethodException becomes NoSuchMethodError with the same
         * message and any unlisted type stays IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            // The original cause is kept when present; otherwise the reflective exception itself
            // becomes the cause.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased at run time, so any throwable passes through; callers write
            // throw pass(t) so the compiler sees the path end.
            throw (T) t;
        }
    }
}
