package ru.branora.terminal.agent.c;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.RuntimeMXBean;
import java.net.Socket;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.branora.terminal.agent.Agent;

public class AgentConnection {
    private static final Logger log = LoggerFactory.getLogger(AgentConnection.class);

    public static int instances = 0;

    private int id;
    private ServerThread worker;

    public AgentConnection(int id) {
        this.id = id;
    }

    public final void start() {
        if (worker != null) {
            throw new IllegalStateException(a$b.Y(""));
        } else {
            worker = new ServerThread(this);
            invoke0(worker);
        }
    }

    final void handle(PrintStream rw, Socket s) {
        log.info(a$d.C(""));
        invoke1(worker);

        try {
            invoke2(rw, a$d.C(""));
            invoke3(rw);
            invoke4(s);
            invoke5(worker);
        } finally {
            try {
                Timer timer = new Timer();
                log.debug(a$d.C(""),
                        invoke6(5000L));
                invoke7(timer, new ExitTask(this), 5000L);
                invoke8(0);
            } catch (Throwable e) {
                invoke9(invoke10(), 0);
            } finally {
                invoke11(invoke12(), 0);
            }
        }
    }

    static void printPid(PrintStream rw) {
        String name = invoke22().getName();
        invoke20(rw, invoke21(name, a$d.C(""))[0]);
        invoke23(rw);
    }

    static void printHeader(PrintStream rw) {
        invoke24(rw, a$b.Y(""));
        invoke25(rw);
    }

    public final int getId() {
        return id;
    }

    public static void printMessage(String msg, PrintStream rw) {
        invoke26(rw, invoke27(new e(msg)));
        invoke28(rw);
    }

    static void printVersion(PrintStream rw) {
        invoke29(rw, Agent.version);
        invoke30(rw);
    }

    // Decodes the target class, method name and descriptor from the encoded
    // string using the key and binds the call site to that method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int done = 0;
        Exception failure = null;
        while (done == 0) {
            MethodHandle target;
            try {
                done = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                keyWords[0] = (keyChars[1] << 16) | keyChars[0];
                keyWords[1] = (keyChars[3] << 16) | keyChars[2];
                keyWords[2] = (keyChars[5] << 16) | keyChars[4];
                keyWords[3] = (keyChars[7] << 16) | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (keyWords[round % 4] + round);
                            mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (keyWords[round % 4] + round);
                            mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (keyWords[round % 4] + round);
                            mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (keyWords[round % 4] + round);
                        }
                    }
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (data[pos] ^ (mixA >> 16));
                            break;
                        case 1:
                            data[pos] = (char) (data[pos] ^ mixB);
                            break;
                        case 2:
                            data[pos] = (char) (data[pos] ^ (mixC >> 16));
                            break;
                        case 3:
                            data[pos] = (char) (data[pos] ^ mixD);
                            break;
                        case 4:
                            data[pos] = (char) (data[pos] ^ (mixA >> 16));
                            break;
                        case 5:
                            data[pos] = (char) (data[pos] ^ mixB);
                            break;
                        case 6:
                            data[pos] = (char) (data[pos] ^ (mixC >> 16));
                            break;
                        case 7:
                            data[pos] = (char) (data[pos] ^ mixD);
                            break;
                    }
                }
                Class<?> cls = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    // 184 is the invokestatic opcode
                    case 184:
                        found = lookup.findStatic(cls,
                                new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1] + data[data[1] + 2] + 3,
                                                data.length - ((data[1] + data[data[1] + 2]) + 3)),
                                        AgentConnection.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(cls,
                                new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1] + data[data[1] + 2] + 3,
                                                data.length - ((data[1] + data[data[1] + 2]) + 3)),
                                        AgentConnection.class.getClassLoader()));
                        break;
                }
                target = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static void invoke0(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                keep = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(0, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                keep = Linkage.keep(1, MethodHandles.lookup().findStatic(AgentConnection.class, "", typeBootstrap()), null);
            } catch (ReflectiveOperationException e) {
                keep = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                keep = Linkage.keep(1, null, e2);
            }
            linkage = keep;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType typeBootstrap() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class,
                String.class});
    }

    private static MethodType typeObjVoid() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    private static void invoke1(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                keep = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(2, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke2(Object arg0, Object arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                keep = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(3, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeObjObjVoid() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class});
    }

    private static void invoke3(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                keep = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(4, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke4(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                keep = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(5, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke5(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                keep = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(6, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Long invoke6(long arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                keep = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongBox(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(7, null, e);
            }
            linkage = keep;
        }
        try {
            return (Long) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeLongBox() {
        return MethodType.methodType(Long.class, new Class[]{Long.TYPE});
    }

    private static void invoke7(Object arg0, Object arg1, long arg2) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                keep = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjLongVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(8, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeObjObjLongVoid() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class, Long.TYPE});
    }

    private static void invoke8(int arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                keep = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(9, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeIntVoid() {
        return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE});
    }

    private static void invoke9(Object arg0, int arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                keep = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(10, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeObjIntVoid() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Integer.TYPE});
    }

    private static Runtime invoke10() {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                keep = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRuntime(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(11, null, e);
            }
            linkage = keep;
        }
        try {
            return (Runtime) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeRuntime() {
        return MethodType.methodType(Runtime.class, new Class[0]);
    }

    private static void invoke11(Object arg0, int arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                keep = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(12, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Runtime invoke12() {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                keep = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRuntime(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(13, null, e);
            }
            linkage = keep;
        }
        try {
            return (Runtime) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Long invoke13(long arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                keep = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLongBox(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(14, null, e);
            }
            linkage = keep;
        }
        try {
            return (Long) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke14(Object arg0, Object arg1, long arg2) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                keep = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjLongVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(15, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke15(int arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                keep = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(16, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke16(Object arg0, int arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                keep = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(17, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Runtime invoke17() {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                keep = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRuntime(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(18, null, e);
            }
            linkage = keep;
        }
        try {
            return (Runtime) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke18(Object arg0, int arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                keep = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjIntVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(19, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Runtime invoke19() {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                keep = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRuntime(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(20, null, e);
            }
            linkage = keep;
        }
        try {
            return (Runtime) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke20(Object arg0, Object arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                keep = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(21, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String[] invoke21(Object arg0, Object arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                keep = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjArray(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(22, null, e);
            }
            linkage = keep;
        }
        try {
            return (String[]) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeObjObjArray() {
        return MethodType.methodType(String[].class, new Class[]{Object.class, Object.class});
    }

    private static RuntimeMXBean invoke22() {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                keep = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRuntimeMXBean(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(23, null, e);
            }
            linkage = keep;
        }
        try {
            return (RuntimeMXBean) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeRuntimeMXBean() {
        return MethodType.methodType(RuntimeMXBean.class, new Class[0]);
    }

    private static void invoke23(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                keep = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(24, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke24(Object arg0, Object arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                keep = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(25, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke25(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                keep = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(26, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke26(Object arg0, Object arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                keep = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(27, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invoke27(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                keep = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjString(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(28, null, e);
            }
            linkage = keep;
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeObjString() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    private static void invoke28(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                keep = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(29, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke29(Object arg0, Object arg1) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                keep = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(30, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void invoke30(Object arg0) {
        Linkage keep;
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                keep = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjVoid(), ""), null);
            } catch (LinkageError e) {
                keep = Linkage.keep(31, null, e);
            }
            linkage = keep;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on each use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(32);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
