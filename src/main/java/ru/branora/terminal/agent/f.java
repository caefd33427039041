package ru.branora.terminal.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

final class f implements ActionListener {

    @Override
    public final void actionPerformed(ActionEvent e) {
        try {
            // the linked calls may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            dispatch();
            step(7);
            start(new Thread(new g(this)));
        } catch (IOException exception) {
            logger().error(c$d.D(""), exception);
        }
    }

    // Decodes owner class, method name and descriptor from info, keyed by the first eight chars of name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        boolean failure = false;
        Exception exception = null;
        do {
            try {
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] key = new int[4];
                char[] announceArray = name.toCharArray();
                key[0] = (announceArray[1] << 16) | announceArray[0];
                key[1] = (announceArray[3] << 16) | announceArray[2];
                key[2] = (announceArray[5] << 16) | announceArray[4];
                key[3] = (announceArray[7] << 16) | announceArray[6];
                char[] data = info.toCharArray();
                int length = data.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            int sum = j;
                            state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (key[j % 4] + sum);
                            state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (key[j % 4] + sum);
                            state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (key[j % 4] + sum);
                            state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (key[j % 4] + sum);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (data[i] ^ (state0 >> 16));
                            break;
                        case 1:
                            data[i] = (char) (data[i] ^ state1);
                            break;
                        case 2:
                            data[i] = (char) (data[i] ^ (state2 >> 16));
                            break;
                        case 3:
                            data[i] = (char) (data[i] ^ state3);
                            break;
                        case 4:
                            data[i] = (char) (data[i] ^ (state0 >> 16));
                            break;
                        case 5:
                            data[i] = (char) (data[i] ^ state1);
                            break;
                        case 6:
                            data[i] = (char) (data[i] ^ (state2 >> 16));
                            break;
                        case 7:
                            data[i] = (char) (data[i] ^ state3);
                            break;
                    }
                }
                Class owerClass = Class.forName(new String(data, 2, data[1]));
                MethodHandle method = null;
                switch (data[0]) {
                    case 184:
                        method = lookup.findStatic(owerClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), f.class.getClassLoader()));
                        break;
                    default:
                        method = lookup.findVirtual(owerClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), f.class.getClassLoader()));
                        break;
                }
                return new ConstantCallSite(method.asType(type));
            } catch (Exception error) {
                exception = error;
                failure = true;
            }
        } while (!failure);
        throw new BootstrapMethodError();
    }

    private static void dispatch() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dispatchType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(f.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType dispatchType() {
        return MethodType.methodType(void.class, new Class<?>[]{});
    }

    private static void step(int index) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stepType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stepType() {
        return MethodType.methodType(void.class, new Class<?>[]{int.class});
    }

    private static void start(Object task) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", startType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(task);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType startType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    private static Logger logger() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class, new Class<?>[]{});
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (value instanceof CallSite) {
                    if (((CallSite) value).getTarget().type().equals(args[2])) {
                        return value;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if ((handle.type().parameterCount() >= 2) && (handle.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            return (LinkageError) result.initCause(exception.getCause() == null ? exception : exception.getCause());
        }

        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
