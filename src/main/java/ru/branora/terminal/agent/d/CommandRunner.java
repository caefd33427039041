/*
 * Runs a list of command words as a child process with a time limit in seconds and returns its
 * exit code, logging standard output and, on a nonzero exit, error output. Starting the process,
 * waiting, reading the exit code, fetching the two pipes and two int boxings all go through lazily
 * linked call sites. Each helper links its site once through the bootstrap method my, caches
 * either the site or its linkage error in a fixed slot of Linkage.cells, and invokes the site's
 * target on every later call. Slot 1 holds the bootstrap handle itself, which the other seven
 * slots share.
 */
package ru.branora.terminal.agent.d;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandRunner {

    final private static Logger LOG = LoggerFactory.getLogger(CommandRunner.class);

    /**
     * Returns the exit code, or -1 when the command is still running after maxTime seconds or the
     * thread is interrupted; an IOException from reading drained output reaches the caller.
     */
    private static int run(final List commands, final int maxTime) throws IOException {
        final ProcessBuilder pb = new ProcessBuilder(commands);
        Process process = startProcess(pb);
        // both pipes are read while the command runs, so that a full pipe can't block it
        final Future<byte[]> output = drain(inputStream(process));
        final Future<byte[]> errors = drain(errorStream(process));
        // -1 stays the result on both the timeout path and the interrupt path.
        int result = -1;
        try {
            // False means the time limit ran out before the process ended.
            final boolean executed = waitFor(process, maxTime, TimeUnit.SECONDS);
            if (executed) {
                result = exitValue(process);
                LOG.debug(c$a.m(""), StringUtils.join(commands, c$a.m("")), exitCodeBoxed(result)
                );
                // read blocks until the stdout reader thread has finished, and stdout is logged at
                // info level whatever the exit code.
                LOG.info(c$a.m(""), IOUtils.toString(read(output), c$a.m("")));
                if (result != 0) {
                    // Error output is always drained but only read and logged when the exit code
                    // is nonzero.
                    LOG.error(c$a.m(""), IOUtils.toString(read(errors), c$a.m("")));
                }
            } else {
                process.destroyForcibly();
                LOG.error(c$a.m(""), StringUtils.join(commands, c$a.m("")), timeoutBoxed(maxTime));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; this catch also covers an interrupt while waiting on
            // either drained future.
            Thread.currentThread().interrupt();
            LOG.error(c$a.m(""), e);
        }
        return result;
    }

    public static int run(final List commands) throws IOException {
        // Default time limit is 15 seconds.
        return run(commands, 15);
    }

    /**
     * The reader thread copies the stream to a byte array until end of stream and then closes it;
     * as a daemon it does not keep the JVM alive if the pipe never closes.
     */
    private static Future<byte[]> drain(final InputStream stream) {
        final FutureTask<byte[]> task = new FutureTask<>(() -> {
            try (InputStream in = stream) {
                return IOUtils.toByteArray(in);
            }
        });
        final Thread reader = new Thread(task);
        reader.setDaemon(true);
        reader.start();
        return task;
    }

    private static byte[] read(final Future<byte[]> drained) throws IOException, InterruptedException {
        try {
            return drained.get();
        } catch (ExecutionException e) {
            // Unwraps the reader's failure so its original exception becomes the cause of the
            // IOException.
            throw new IOException(e.getCause());
        }
    }

    /**
     * Bootstrap method: decodes payload with key into a lookup kind, owner class, method name and
     * descriptor, resolves that handle, adapts it to type and returns it in a ConstantCallSite;
     * any exception ends in a BootstrapMethodError with no cause.
     */
    private static Object my(MethodHandles.Lookup lookup, String key, MethodType type, final String payload) {
        MethodHandle handle = null;
        int state = 0;
        // state becomes 2 at the start of the try, so the continue after an exception leaves the
        // loop and falls to the throw; the body runs at most once.
        while (state == 0) {
            try {
                state = 2;
                int first = 0;
                int third = 0;
                int second = 0;
                int fourth = 0;
                int[] seed = new int[4];
                char[] chars = key.toCharArray();
                // Packs the key two chars per int with the first char in the low half, e.g. chars
                // 0x0061 and 0x0062 give 0x00620061; a key shorter than 8 chars throws here and
                // ends in BootstrapMethodError.
                seed[0] = chars[1] << 16 | chars[0];
                seed[1] = chars[3] << 16 | chars[2];
                seed[2] = chars[5] << 16 | chars[4];
                seed[3] = chars[7] << 16 | chars[6];
                chars = payload.toCharArray();

                // decodes the call-site descriptor: kind, owner class, method name and signature
                for (int index = 0, length = chars.length; index < length; ++index) {
                    // At the start of each block of eight chars, 48 rounds remix first to fourth,
                    // cycling through the seed words by round % 4.
                    if (index % 8 == 0) for (int round = 0; round <= 47; ++round) {
                        second += first + ((first << 6 ^ first >> 8) + (seed[round % 4] + round));
                        first += second + ((second << 6 ^ second >> 8) + (seed[round % 4] + round));
                        fourth += third + ((third << 6 ^ third >> 8) + (seed[round % 4] + round));
                        third += fourth + ((fourth << 6 ^ fourth >> 8) + (seed[round % 4] + round));
                    }

                    // Positions 0 and 4 use the high 16 bits of first, 2 and 6 those of third;
                    // positions 1, 5, 3 and 7 use second and fourth, whose low 16 bits survive the
                    // char cast.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (chars[index] ^ first >> 16);
                            break;
                        case 1:
                            chars[index] = (char) (chars[index] ^ second);
                            break;
                        case 2:
                            chars[index] = (char) (chars[index] ^ third >> 16);
                            break;
                        case 3:
                            chars[index] = (char) (chars[index] ^ fourth);
                            break;
                        case 4:
                            chars[index] = (char) (chars[index] ^ first >> 16);
                            break;
                        case 5:
                            chars[index] = (char) (chars[index] ^ second);
                            break;
                        case 6:
                            chars[index] = (char) (chars[index] ^ third >> 16);
                            break;
                        case 7:
                            chars[index] = (char) (chars[index] ^ fourth);
                    }
                }

                // Decoded layout: chars[0] is the kind, chars[1] the owner name length n starting
                // at index 2, chars[n+2] the method name length m starting at n+3, and the rest
                // the descriptor; e.g. n = 5 puts the owner at 2..6, m at 7 and the name from 8.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                // Kind 184 uses findStatic; any other kind uses findVirtual, whose handle takes
                // the receiver as its first argument.
                switch (chars[0]) {
                    case 184:
                        handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), CommandRunner.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), CommandRunner.class.getClassLoader()));
                }

                // Adapts the handle to the call-site type, e.g. casting an Object argument to the
                // real receiver class; a mismatch throws and becomes a BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception e) {
                continue;
            }

            return new ConstantCallSite(handle);
        }

        throw new BootstrapMethodError();
    }

    private static Process startProcess(Object builder) {
        // Slot 0 is empty until the first call links it; later calls reuse whatever was stored,
        // site or error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A linkage failure is cached as well, so each later call rethrows the same error
                // instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", processType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact type (Object)Process from processType, so this cast and
            // the argument type must stay aligned with it.
            return (Process) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            // pass rethrows any throwable unchanged, checked ones included; its RuntimeException
            // return type only lets the throw statement compile.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // A reflective failure is turned into a LinkageError by failure so it can be
                // cached in the slot like the others.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CommandRunner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the four arguments site passes: lookup, name, call-site type and payload.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType processType() {
        return MethodType.methodType(Process.class, Object.class);
    }

    /**
     * process and unit are typed Object so the call matches waitForType exactly.
     */
    private static boolean waitFor(Object process, long timeout, Object unit) throws InterruptedException {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", waitForType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(process, timeout, unit);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType waitForType() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Long.TYPE, Object.class);
    }

    private static int exitValue(Object process) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exitValueType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(process);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType exitValueType() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    /**
     * Boxes through slot 4 with the call-site type (int)Integer.
     */
    private static Integer exitCodeBoxed(int value) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType integerType() {
        return MethodType.methodType(Integer.class, Integer.TYPE);
    }

    private static InputStream inputStream(Object process) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(process);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType streamType() {
        return MethodType.methodType(InputStream.class, Object.class);
    }

    /**
     * Linked in its own slot 6, apart from slot 5, though both use streamType.
     */
    private static InputStream errorStream(Object process) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(process);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Linked in its own slot 7, apart from slot 4, though both use integerType.
     */
    private static Integer timeoutBoxed(int value) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Eight slots, each index fixed by one helper; null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored; a caller that loses the race reads
         * back the winner, so all callers share one site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails every use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * requested MethodType; Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class name = (Class) arguments[2];
                    return MethodHandles.identity(name).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as is; otherwise picks the subtype matching the exception
         * class, defaulting to IncompatibleClassChangeError, with the original cause, or the
         * exception itself, as cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so any Throwable, checked or not, is thrown without
            // wrapping.
            throw (T) thrown;
        }
    }
}
