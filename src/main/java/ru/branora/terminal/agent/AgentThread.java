package ru.branora.terminal.agent;

import es.programador.transport.key.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

import ru.branora.crypto.a;

final class AgentThread extends Thread {
    AgentThread(final k parent) {
    }
    
    @Override
    public final void run() {
        logger().info(Text.C(""));
        try {
            logger2().debug(Text.C(""));
            if (crypto() != null && check(crypto2().a())) {
                logger3().info(Text.C(""));
                try {
                    crypto3().b();
                }
                catch (Exception e) {
                    logger4().error(Text.C(""), e);
                }
                crypto(null);
            }
        }
        catch (Throwable e) {
            logger5().error(Text.C(""), e);
        }
        try {
            logger6().debug(Text.C(""));
            if (transport() != null) {
                transport(b.a());
                transport2().i();
                transport2(null);
            }
        }
        catch (Throwable e) {
            logger7().error(Text.C(""), e);
        }
    }
    
    // Bootstrap for the call sites below: decodes the encoded target (owner, name, descriptor) and binds it.
    private static Object Ly(final MethodHandles.Lookup lookup, final String siteName, final MethodType methodType, final String info) {
        final MethodHandle handle;
        try {
            final char[] keyChars = siteName.toCharArray();
            final int[] key = new int[4];
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            final char[] chars = info.toCharArray();
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            for (int i = 0; i < chars.length; i++) {
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                        h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                        h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                        h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                    }
                }
                switch (i % 4) {
                    case 0:
                        chars[i] = (char) (h0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (h1 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (h2 >> 16 ^ chars[i]);
                        break;
                    default:
                        chars[i] = (char) (h3 ^ chars[i]);
                        break;
                }
            }
            final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            final int nameStart = chars[1] + 3;
            final int nameLength = chars[chars[1] + 2];
            final int descriptorStart = nameStart + nameLength;
            final String name = new String(chars, nameStart, nameLength);
            final MethodType targetType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart),
                    AgentThread.class.getClassLoader());
            final MethodHandle target;
            // 0xB8 is the invokestatic opcode
            if (chars[0] == '\u00b8') {
                target = lookup.findStatic(owner, name, targetType);
            } else {
                target = lookup.findVirtual(owner, name, targetType);
            }
            handle = target.asType(methodType);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }
    
    private static Logger logger() {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AgentThread.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = CallLinkage.keep(1, null, CallLinkage.toLinkageError(exception));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }
    
    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class);
    }
    
    private static Logger logger2() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static a crypto() {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", cryptoType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (a) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static MethodType cryptoType() {
        return MethodType.methodType(a.class);
    }
    
    private static boolean check(final Object o) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", checkType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static MethodType checkType() {
        return MethodType.methodType(Boolean.TYPE, Object.class);
    }
    
    private static a crypto2() {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", cryptoType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (a) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static Logger logger3() {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static a crypto3() {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", cryptoType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (a) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static Logger logger4() {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static a crypto(final Object o) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", cryptoValueType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (a) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static MethodType cryptoValueType() {
        return MethodType.methodType(a.class, Object.class);
    }
    
    private static Logger logger5() {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static Logger logger6() {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static b transport() {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", transportType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (b) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static MethodType transportType() {
        return MethodType.methodType(b.class);
    }
    
    private static b transport(final Object o) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", transportValueType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (b) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static MethodType transportValueType() {
        return MethodType.methodType(b.class, Object.class);
    }
    
    private static b transport2() {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", transportType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (b) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static b transport2(final Object o) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", transportValueType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (b) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    private static Logger logger7() {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }
    
    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use.
    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            CallLinkage.cells.compareAndSet(cell, null, new CallLinkage(value, linkageError));
            return CallLinkage.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object makeSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object makeConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallLinkage>(17);
        }
    }
}
