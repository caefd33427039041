/*
 * Runs a daemon thread that opens a listening server socket on a port read from the agent
 * connection, reports startup or failure through Agent.serverSignals, and gives each accepted
 * socket to a new handler built with the shared connection context. Every call into other classes
 * goes through a private static helper. On first use, each helper links a constant call site
 * through a bootstrap method and caches it in its own slot of Linkage.cells, so later calls reuse
 * that target. stopListening and closeServerSocket are meant to be called from other threads while
 * run loops.
 */
package ru.branora.terminal.agent.c;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.branora.terminal.agent.Agent;

public final class ServerThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(AgentConnection.class);
    /**
     * Volatile so a stopListening call from another thread is seen by the loop. It is read only
     * before each request for the next connection.
     */
    private volatile boolean running = false;
    /**
     * Null until run gets it from the provider, so closeServerSocket called earlier passes null to
     * its helper.
     */
    private ServerSocket serverSocket;
    /**
     * The constructor always overwrites this default with the value read from the context.
     */
    private int port = 8192;

    private final AgentConnection context;


    public ServerThread(AgentConnection context) {
        // Must happen before start(), since Thread.setDaemon throws IllegalThreadStateException on
        // a live thread. As a daemon, this thread does not keep the JVM running.
        this.setDaemon(true);
        this.context = context;
        // A failure to link this call surfaces from the constructor as a LinkageError.
        this.port = invokeToInt(context);
    }


    @Override
    public final void run() {
        // Because the flag is set again here, stopListening only takes effect once run has begun.
        this.running = true;

        try {
            LOG.debug(a$d.C(""), invokeToInteger(this.port));
            ServerSocketProvider listener = new ServerSocketProvider();
            // The port is handed to the provider before the socket is requested from it.
            invokeVoidWithInt(listener, this.port);
            this.serverSocket = invokeToServerSocket(listener);
            // On success a String from a$d.C goes to serverSignals, while both failure paths offer
            // the exception itself, so a consumer can tell the outcome by its type.
            Agent.serverSignals.offer(a$d.C(""));

            while(this.running) {
                Socket next = invokeToSocket(this.serverSocket);
                // Each accepted socket gets its own handler object, and all handlers share the one
                // context.
                d handler = new d(next, this.context);
                invokeVoid(handler);
            }
        } catch (SocketException e) {
            LOG.debug(a$d.C(""), invokeToString(e));
            Agent.serverSignals.offer(e);
        } catch (IOException e) {
            LOG.error(a$d.C(""), e);
            Agent.serverSignals.offer(e);
        }

    }

    /**
     * Only clears the flag and does not touch the server socket; use closeServerSocket for that.
     */
    public final void stopListening() {
        this.running = false;
    }

    public final void closeServerSocket() {
        try {
            if (false) {
                throw (IOException) null;
            }
            invokeVoidAgain(this.serverSocket);
        } catch (IOException | RuntimeException e) {
            LOG.error(a$b.Y(""), e);
        }

    }


    // Bootstrap for the call sites below: decodes the owner class, method name and
    // descriptor from the encoded value and binds a constant call site to that method.
    private static Object wR(MethodHandles.Lookup caller, String name, MethodType type, String value) {
        Exception exception = null;
        int state = 0;

        Object ret;
        // state becomes 2 on entry, so the body runs at most once. After a caught exception,
        // continue re-tests the loop condition, which now fails and leads to a
        // BootstrapMethodError with no cause attached.
        while (state == 0) {
            try {
                state = 2;
                int f1 = 0;
                int f2 = 0;
                int f3 = 0;
                int f4 = 0;
                // The key packs the first eight chars of name two per int, low char in the low 16
                // bits. For example 'A','B' give 0x00420041. A name shorter than eight chars
                // throws ArrayIndexOutOfBoundsException, which ends as BootstrapMethodError.
                int[] key = new int[4];
                char[] chars = name.toCharArray();
                key[0] = chars[1] << 16 | chars[0];
                key[1] = chars[3] << 16 | chars[2];
                key[2] = chars[5] << 16 | chars[4];
                key[3] = chars[7] << 16 | chars[6];
                char[] data = value.toCharArray();
                int len = data.length;

                for(int counter = 0; counter < len; ++counter) {
                    int round;
                    // Every eighth char the four accumulators are mixed through 48 rounds. They
                    // are never reset, so each block continues from the previous block's state and
                    // only the first starts from zero.
                    if (counter % 8 == 0) {
                        for(round = 0; round <= 47; ++round) {
                            f2 += f1 + (f1 << 6 ^ f1 >> 8) + (key[round % 4] + round);
                            f1 += f2 + (f2 << 6 ^ f2 >> 8) + (key[round % 4] + round);
                            f4 += f3 + (f3 << 6 ^ f3 >> 8) + (key[round % 4] + round);
                            f3 += f4 + (f4 << 6 ^ f4 >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Each char is XORed with a 16-bit slice. Positions 0 and 4 use the high half
                    // of f1, 1 and 5 the low half of f2, 2 and 6 the high half of f3, and 3 and 7
                    // the low half of f4. The char cast keeps only the low 16 bits.
                    switch(counter % 8) {
                    case 0:
                        data[counter] = (char)(f1 >> 16 ^ data[counter]);
                        break;
                    case 1:
                        data[counter] = (char)(f2 ^ data[counter]);
                        break;
                    case 2:
                        data[counter] = (char)(f3 >> 16 ^ data[counter]);
                        break;
                    case 3:
                        data[counter] = (char)(f4 ^ data[counter]);
                        break;
                    case 4:
                        data[counter] = (char)(f1 >> 16 ^ data[counter]);
                        break;
                    case 5:
                        data[counter] = (char)(f2 ^ data[counter]);
                        break;
                    case 6:
                        data[counter] = (char)(f3 >> 16 ^ data[counter]);
                        break;
                    case 7:
                        data[counter] = (char)(f4 ^ data[counter]);
                    }
                }

                // Decoded layout: data[0] is a kind, data[1] the class-name length L with the name
                // from index 2, data[L+2] the method-name length M with the name from L+3, and the
                // descriptor from L+M+3 to the end. For example, with L=5 and M=3, the class is at
                // 2..6, M at 7, the method name at 8..10 and the descriptor from 11.
                Class<?> clazz = Class.forName(new String(data, 2, data[1]));
                MethodHandle handle = null;
                // Kind 184 selects a static method; any other value selects a virtual one.
                switch(data[0]) {
                case 184:
                    handle = caller.findStatic(clazz, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ServerThread.class.getClassLoader()));
                    break;
                default:
                    handle = caller.findVirtual(clazz, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ServerThread.class.getClassLoader()));
                }

                // Adapts the found handle to the call-site type, for example a concrete receiver
                // to Object. If no conversion exists it throws, and that also becomes
                // BootstrapMethodError.
                handle = handle.asType(type);
                ret = new ConstantCallSite(handle);
            } catch (Exception e) {
                exception = e;
                continue;
            }

            return ret;
        }
        throw new BootstrapMethodError();
    }


    /**
     * Slot 0. Each helper follows one pattern: read its cell, link on first use, and store the
     * result or the LinkageError with keep. A cached failure makes every later call rethrow the
     * same error without relinking.
     */
    private static int invokeToInt(Object arg) {
        Linkage nth = Linkage.cells.get(0);
        if (nth == null) {
            try {
                nth = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the call's type, (Object)int, to equal the target's type exactly;
            // Linkage.site has already checked this.
            return (int) ((CallSite)nth.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked or not.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches a static method of this class with the bootstrap signature. A
     * ReflectiveOperationException is turned into a LinkageError by failure and then cached like
     * any other error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage nth = Linkage.cells.get(1);
        if (nth == null) {
            try {
                nth = Linkage.keep(1, MethodHandles.lookup().findStatic(ServerThread.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                nth = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                nth = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle)nth.get();
    }

    private static MethodType bootstrapType() {
        // Matches wR's parameters: lookup, name, call-site type and encoded value.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType intFromObjectType() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    /**
     * Slot 2. Boxes the port for the log call.
     */
    private static Integer invokeToInteger(int arg) {
        Linkage nth = Linkage.cells.get(2);
        if (nth == null) {
            try {
                nth = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerFromIntType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(2, null, e);
            }
        }

        try {
            return (Integer) ((CallSite)nth.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType integerFromIntType() {
        return MethodType.methodType(Integer.class, Integer.TYPE);
    }

    /**
     * Slot 3, type (Object,int)void.
     */
    private static void invokeVoidWithInt(Object arg0, int arg1) {
        Linkage nth = Linkage.cells.get(3);
        if (nth == null) {
            try {
                nth = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(3, null, e);
            }
        }

        try {
            ((CallSite)nth.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }

    }

    private static MethodType voidFromObjectIntType() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
    }


    /**
     * Slot 4, type (Object)ServerSocket.
     */
    private static ServerSocket invokeToServerSocket(Object arg) {
        Linkage nth = Linkage.cells.get(4);
        if (nth == null) {
            try {
                nth = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", serverSocketFromObjectType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(4, null, e);
            }
        }

        try {
            return (ServerSocket) ((CallSite)nth.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType serverSocketFromObjectType() {
        return MethodType.methodType(ServerSocket.class, Object.class);
    }

    /**
     * Slot 5. The throws clause lets an IOException passed through pass reach the catch blocks in
     * run.
     */
    private static Socket invokeToSocket(Object arg) throws IOException {
        Linkage nth = Linkage.cells.get(5);
        if (nth == null) {
            try {
                nth = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketFromObjectType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(5, null, e);
            }
        }

        try {
            return (Socket) ((CallSite)nth.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType socketFromObjectType() {
        return MethodType.methodType(Socket.class, Object.class);
    }

    /**
     * Slot 6, type (Object)void.
     */
    private static void invokeVoid(Object arg) {
        Linkage nth = Linkage.cells.get(6);
        if (nth == null) {
            try {
                nth = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(6, null, e);
            }
        }

        try {
            ((CallSite)nth.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }

    }

    private static MethodType voidFromObjectType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }


    /**
     * Slot 7, type (Object)String.
     */
    private static String invokeToString(Object arg) {
        Linkage nth = Linkage.cells.get(7);
        if (nth == null) {
            try {
                nth = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(7, null, e);
            }
        }

        try {
            return (String) ((CallSite)nth.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType stringFromObjectType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 8. It has the same type as slot 6 but a separate slot, so it links and caches its own
     * target.
     */
    private static void invokeVoidAgain(Object arg) {
        Linkage nth = Linkage.cells.get(8);
        if (nth == null) {
            try {
                nth = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""), null);
            } catch (LinkageError e) {
                nth = Linkage.keep(8, null, e);
            }
        }

        try {
            ((CallSite)nth.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }

    }

    // Per-slot cache of resolved call sites or the linkage error they failed with.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per helper above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot. When threads link the same slot at
            // once, the first stored result wins and every caller returns it.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // The same error instance is thrown on every call.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] is the expected MethodType passed by the helper. A result that is not a
         * CallSite, or has another target type, is rejected. Errors pass through and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup. The
                // result is passed through identity of the class in args[2], which casts it to
                // that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // An existing LinkageError cause is returned as is. Otherwise IllegalAccessException
            // maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
            // NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError, with the cause or the exception itself as the cause.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }

            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }

            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }

            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
