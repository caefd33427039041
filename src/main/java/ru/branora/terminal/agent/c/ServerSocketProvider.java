/*
 * Builds the agent's listening socket on the configured port: a plain ServerSocket when the static
 * TLS switch is off, otherwise an SSLServerSocket produced by a chain of helpers that decode a
 * Base64 byte array into a key store stream, load a KeyStore, initialize key-manager and
 * trust-manager factories from that one store, and build an SSLContext and its server socket
 * factory. Each helper lazily links its own ConstantCallSite through the bootstrap method aa and
 * caches it, or the LinkageError, in one slot of Linkage.cells, then calls it with invokeExact.
 * setPort should precede createServerSocket, because an unset port stays 0.
 */
package ru.branora.terminal.agent.c;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the agent's listening socket, TLS-protected by default with an embedded key store.
 */
public final class ServerSocketProvider {
    private static final Logger LOG = LoggerFactory.getLogger(AgentConnection.class);

    /**
     * Listening port used by both branches of createServerSocket; remains 0 until setPort assigns
     * it.
     */
    private int port;
    /**
     * Static, so every instance shares this switch; true selects the TLS branch, false the plain
     * ServerSocket branch.
     */
    private static boolean useTls = true;

    /**
     * The inner catch logs the listed security exceptions and wraps them in IllegalStateException.
     * Everything else, including an IOException from loading the store or binding the port,
     * reaches the outer catch and is rethrown unchanged, even though the method declares no
     * checked exceptions.
     */
    public final ServerSocket createServerSocket() {
        try {
            final ServerSocket serverSocket;
            if (useTls) {
                try {
                    // The same password array is used to load the store and to initialize the
                    // key-manager factory, so the store password and the key password must be the
                    // same.
                    final char[] pwd = charsOf(a$b.Y(""));
                    final KeyStore ks = keyStoreOf(a$b.Y(""));
                    final InputStream cert = new ByteArrayInputStream(Base64.decodeBase64(bytesOf(a$b.Y(""))));
                    // The store must be loaded here, before it is handed to either factory below.
                    loadKeyStore(ks, cert, pwd);
                    final KeyManagerFactory kmf = keyManagerFactoryOf(a$b.Y(""));
                    initKeyManagerFactory(kmf, ks, pwd);
                    final TrustManagerFactory tmf = trustManagerFactoryOf(a$b.Y(""));
                    // The trust factory is built from the same store as the key factory, so the
                    // entries that identify this server also decide which peers it trusts.
                    initTrustManagerFactory(tmf, ks);
                    final SSLContext serverCtx = sslContextOf(a$b.Y(""));
                    initContext(serverCtx, keyManagersOf(kmf), trustManagersOf(tmf), null);
                    final SSLServerSocketFactory ssf = serverSocketFactoryOf(serverCtx);
                    // serverSocketOf is declared to return a plain ServerSocket. If its target
                    // returns some other kind of socket, this cast throws ClassCastException,
                    // which the outer catch rethrows.
                    final SSLServerSocket sslServerSocket = (SSLServerSocket) serverSocketOf(ssf, this.port);
                    LOG.debug(a$b.Y(""), boxed(this.port));
                    // Applies a boolean setting with the value true to the socket before it is
                    // returned; the target member is fixed when cell 16 is linked.
                    setSocketFlag(sslServerSocket, true);
                    serverSocket = sslServerSocket;
                } catch (CertificateException | KeyStoreException | SecurityException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {
                    // Only the exception types named in this catch are logged here; other failures
                    // propagate without a log entry.
                    LOG.error(a$b.Y(""), e);
                    throw new IllegalStateException(e);
                }
            } else {
                serverSocket = new ServerSocket(port);
            }
            return serverSocket;
        } catch (Throwable thrown) {
            // rethrow always throws and never returns; its RuntimeException return type only lets
            // this line be written as a throw statement, so the compiler sees the method end on
            // every path.
            throw rethrow(thrown);
        }
    }

    public final void setPort(final int port) {
        this.port = port;
    }

    // Bootstrap method for the call sites below: decrypts the owner class, member name and
    // descriptor from the spec, using the call site name as the key.
    private static Object aa(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        // Stays unassigned if any step below fails, because the catch throws instead of falling
        // through to the return.
        MethodHandle handle;
        try {
            // The four states start at zero and are never reset, so each block of eight characters
            // depends on all earlier blocks; decoding must run from the first character.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // The first eight characters of the call site name form the 128-bit key. A name
            // shorter than eight characters throws ArrayIndexOutOfBoundsException, which the catch
            // turns into BootstrapMethodError.
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            // Each int packs two characters with the odd-indexed one in the high half. For a name
            // starting "AB", key[0] is 0x00420041.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            // The decode is an XOR, so running this same routine on plain text produces the
            // encoded spec and running it again restores the plain text.
            char[] data = spec.toCharArray();
            int length = data.length;
            for (int pos = 0; pos < length; pos++) {
                // New keystream is mixed only at the start of each block of eight, so a spec of 9
                // characters runs the 48 rounds twice.
                if (pos % 8 == 0) {
                    // Each round adds a shifted and XORed copy of one state word, plus a key word
                    // and the round number, into its partner. The pairs (state0, state1) and
                    // (state2, state3) evolve independently of each other.
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 XOR with the high 16 bits of state0, 1 and 5 with the low 16
                // bits of state1, 2 and 6 with the high half of state2, and 3 and 7 with the low
                // half of state3. The char cast drops the other bits, and default is never reached
                // because pos is never negative.
                switch (pos % 8) {
                    case 0:
                    case 4:
                        data[pos] = (char) (state0 >> 16 ^ data[pos]);
                        break;
                    case 1:
                    case 5:
                        data[pos] = (char) (state1 ^ data[pos]);
                        break;
                    case 2:
                    case 6:
                        data[pos] = (char) (state2 >> 16 ^ data[pos]);
                        break;
                    case 3:
                    case 7:
                        data[pos] = (char) (state3 ^ data[pos]);
                        break;
                    default:
                        break;
                }
            }
            // Layout: [kind][owner length][owner][name length][name][descriptor]
            int ownerLength = data[1];
            // The owner class is found with Class.forName, which uses this class's loader. A
            // length that runs past the array throws, and the catch turns that into
            // BootstrapMethodError.
            Class<?> owner = Class.forName(new String(data, 2, ownerLength));
            // With an owner length of 5, the owner occupies indexes 2 to 6, its name length sits
            // at index 7 and the name starts at index 8.
            int nameStart = ownerLength + 3;
            int nameLength = data[ownerLength + 2];
            String memberName = new String(data, nameStart, nameLength);
            // Everything after the name, to the end of the array, is treated as the method
            // descriptor.
            int descriptorStart = nameStart + nameLength;
            // Types named in the descriptor are resolved with this class's loader, so they must be
            // visible to it.
            MethodType memberType = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorStart, data.length - descriptorStart),
                    ServerSocketProvider.class.getClassLoader());
            MethodHandle target;
            // 0xB8 is the invokestatic opcode
            if (data[0] == '\u00b8') {
                target = lookup.findStatic(owner, memberName, memberType);
            } else {
                // Any kind other than the invokestatic value is looked up as a virtual method, so
                // the receiver becomes the handle's first parameter.
                target = lookup.findVirtual(owner, memberName, memberType);
            }
            // Adapts the exact member type to the call site type, for example by casting an Object
            // receiver to the owner class. An impossible conversion throws
            // WrongMethodTypeException, which is caught below.
            handle = target.asType(type);
        } catch (Exception e) {
            // Every Exception collapses into a BootstrapMethodError with no cause attached, so the
            // details of a bad spec or a failed lookup are lost here.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite's target can never be changed, so each helper keeps calling the same
        // member after it has been linked once.
        return new ConstantCallSite(handle);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
        // as it is without being wrapped.
        throw (T) thrown;
    }

    /**
     * Uses cell 0. On first use it links a call site whose type must equal charsType(); later
     * calls reuse the cached call site. A LinkageError is cached too, so every later call rethrows
     * that same error instead of trying to link again.
     */
    private static char[] charsOf(Object arg) {
        Linkage linked = (Linkage)Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", charsType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to match exactly: the Object argument and
            // the char[] cast make it (Object)char[]. Without the cast, the call throws
            // WrongMethodTypeException.
            return (char[])((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1 and caches a handle to this class's static bootstrap method. A
     * ReflectiveOperationException from the lookup is turned into the matching LinkageError by
     * Linkage.failure, then cached like any other link failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ServerSocketProvider.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Matches the parameters of aa: lookup, call site name, expected type and spec, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType charsType() {
        return MethodType.methodType(char[].class, Object.class);
    }

    /**
     * Same lazy pattern in cell 2; the KeyStore cast fixes the call type at (Object)KeyStore.
     */
    private static KeyStore keyStoreOf(Object arg) throws KeyStoreException {
        Linkage linked = (Linkage)Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (KeyStore)((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyStoreType() {
        return MethodType.methodType(KeyStore.class, Object.class);
    }

    /**
     * Same pattern in cell 3, producing the byte array that createServerSocket Base64-decodes into
     * the store stream.
     */
    private static byte[] bytesOf(Object arg) {
        Linkage linked = (Linkage)Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", bytesType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (byte[])((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType bytesType() {
        return MethodType.methodType(byte[].class, Object.class);
    }

    /**
     * Uses cell 4. It shares keyedInitType with initKeyManagerFactory but keeps its own cell, so
     * the two can link to different members of the same type.
     */
    private static void loadKeyStore(Object receiver, Object input, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        Linkage linked = (Linkage)Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        4,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", keyedInitType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        // The call is written as a statement with no cast, which gives it a void return type
        // matching the (Object, Object, char[])void call site.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, input, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyedInitType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class, char[].class);
    }

    /**
     * Uses cell 5 with the same void three-argument type as loadKeyStore.
     */
    private static void initKeyManagerFactory(Object receiver, Object keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Linkage linked = (Linkage)Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        5,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", keyedInitType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, keyStore, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6, linked against keyManagerFactoryType.
     */
    private static KeyManagerFactory keyManagerFactoryOf(Object arg) throws NoSuchAlgorithmException {
        Linkage linked = (Linkage)Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        6,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", keyManagerFactoryType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (KeyManagerFactory)((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyManagerFactoryType() {
        return MethodType.methodType(KeyManagerFactory.class, Object.class);
    }

    /**
     * Uses cell 7; the two-argument void type comes from trustInitType.
     */
    private static void initTrustManagerFactory(Object receiver, Object keyStore) throws KeyStoreException {
        Linkage linked = (Linkage)Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        7,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", trustInitType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, keyStore);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType trustInitType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    /**
     * Uses cell 8, returning the trust factory that initTrustManagerFactory later receives.
     */
    private static TrustManagerFactory trustManagerFactoryOf(Object arg) throws NoSuchAlgorithmException {
        Linkage linked = (Linkage)Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        8,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", trustManagerFactoryType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (TrustManagerFactory)((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType trustManagerFactoryType() {
        return MethodType.methodType(TrustManagerFactory.class, Object.class);
    }

    /**
     * Uses cell 9. The arrays keep their declared types, so the call site type is (Object,
     * KeyManager[], TrustManager[], Object)void.
     */
    private static void initContext(Object receiver, KeyManager[] keyManagers, TrustManager[] trustManagers, Object random)
            throws KeyManagementException {
        Linkage linked = (Linkage)Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        9,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", contextInitType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, keyManagers, trustManagers, random);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType contextInitType() {
        return MethodType.methodType(Void.TYPE, Object.class, KeyManager[].class, TrustManager[].class, Object.class);
    }

    /**
     * Uses cell 10, linked against sslContextType.
     */
    private static SSLContext sslContextOf(Object arg) throws NoSuchAlgorithmException {
        Linkage linked = (Linkage)Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        10,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", sslContextType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        try {
            return (SSLContext)((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType sslContextType() {
        return MethodType.methodType(SSLContext.class, Object.class);
    }

    /**
     * Uses cell 11 and reads the key managers after initKeyManagerFactory has run, as
     * createServerSocket orders it.
     */
    private static KeyManager[] keyManagersOf(Object arg) {
        Linkage linked = (Linkage)Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        11,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", keyManagersType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }

        try {
            return (KeyManager[])((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyManagersType() {
        return MethodType.methodType(KeyManager[].class, Object.class);
    }

    /**
     * Uses cell 12, in the same way as keyManagersOf.
     */
    private static TrustManager[] trustManagersOf(Object arg) {
        Linkage linked = (Linkage)Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        12,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", trustManagersType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }

        try {
            return (TrustManager[])((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType trustManagersType() {
        return MethodType.methodType(TrustManager[].class, Object.class);
    }

    /**
     * Uses cell 13. The port stays a primitive int to match Integer.TYPE in serverSocketType; an
     * Integer argument would fail invokeExact.
     */
    private static ServerSocket serverSocketOf(Object factory, int port) throws IOException {
        Linkage linked = (Linkage)Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        13,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", serverSocketType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }

        try {
            return (ServerSocket)((CallSite)linked.get()).getTarget().invokeExact(factory, port);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType serverSocketType() {
        return MethodType.methodType(ServerSocket.class, Object.class, Integer.TYPE);
    }

    /**
     * Uses cell 14, taking the context that initContext has already set up.
     */
    private static SSLServerSocketFactory serverSocketFactoryOf(Object arg) {
        Linkage linked = (Linkage)Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        14,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", serverSocketFactoryType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }

        try {
            return (SSLServerSocketFactory)((CallSite)linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType serverSocketFactoryType() {
        return MethodType.methodType(SSLServerSocketFactory.class, Object.class);
    }

    /**
     * Uses cell 15 to turn the int port into an Integer for the log message.
     */
    private static Integer boxed(int value) {
        Linkage linked = (Linkage)Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        15,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", integerType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }

        try {
            return (Integer)((CallSite)linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType integerType() {
        return MethodType.methodType(Integer.class, Integer.TYPE);
    }

    /**
     * Uses cell 16, the last slot; Linkage.cells holds exactly 17 slots, 0 to 16, so a new helper
     * needs a larger array.
     */
    private static void setSocketFlag(Object socket, boolean flag) {
        Linkage linked = (Linkage)Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        16,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", flagType(), ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(socket, flag);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType flagType() {
        return MethodType.methodType(Void.TYPE, Object.class, Boolean.TYPE);
    }

    private static final class Linkage {
        /**
         * One slot per helper. Each slot starts null and is written at most once, by compareAndSet
         * in keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first result stored in a slot is kept. If two threads link at once, the loser's
         * result is dropped and both use the winner's stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a slot that failed to link fails the same
         * way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The arguments are spread into the bootstrap as lookup, name, type and spec, so
         * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
         * target type differs from that MethodType, is rejected. Errors pass through as they are;
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Accepts only a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters. It runs the bootstrap and passes the result through an identity handle for
         * the class in arguments[2], which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other type to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Like rethrow, it throws the original throwable unchanged, which lets each helper pass on
         * checked exceptions from its target.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
