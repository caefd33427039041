package ru.branora.terminal.agent.c;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class d extends Thread {
  private static final Logger LOG = LoggerFactory.getLogger(d.class);
  private final Socket socket;
  private final AgentConnection handler;

  public d(Socket socket, AgentConnection handler) {
    this.socket = socket;
    this.handler = handler;
    this.setDaemon(true);

  }

  @Override
  public void run() {
    try {
      try {
        InputStream input = getInputStream(socket);
        Throwable inputError = null;
        try {
          try {
            OutputStream output = getOutputStream(socket);
            Throwable outputError = null;
            try {
              try {
                int symbol;
                int length = 8192;
                int actualLength = 0;
                InputStreamReader inputStreamReader = new InputStreamReader(input, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                StringBuilder buffer = new StringBuilder();

                // read a single line, limited to 8192 characters
                while(actualLength < length && (symbol = readChar(bufferedReader)) != -1 && symbol != 13 && symbol != 10) {
                  appendChar(buffer, (char)symbol);
                  ++actualLength;
                }
                String message = trim(builderToString(buffer));
                LOG.debug(a$d.C(""), message);
                PrintStream outPrinter = new PrintStream(output, false, a$d.C(""));
                int command = -1;
                switch(commandHash(message)) {
                  case 3179:
                    if (matchesFirst(message, a$d.C(""))) {
                      command = 3;
                    }
                    break;
                  case 110987:
                    if (matchesSecond(message, a$d.C(""))) {
                      command = 1;
                    }
                    break;
                  case 3540994:
                    if (matchesThird(message, a$d.C(""))) {
                      command = 0;
                    }
                    break;
                  case 2039141159:
                    if (matchesFourth(message, a$d.C(""))) {
                      command = 2;
                    }
                    break;
                  default:
                    break;
                }
                switch(command) {
                  case 0:
                    dispatch(handler, outPrinter, socket);
                    break;
                  case 1:
                    command1(outPrinter);
                    break;
                  case 2:
                    command2(outPrinter);
                    break;
                  case 3:
                    command3(outPrinter);
                    break;
                  default:
                    defaultCommand(message, outPrinter);
                    break;
                }
                finish(socket);
              } catch (Throwable failure) {
                outputError = failure;
                throw failure;
              }
            } catch (Throwable failure) {
              if (output != null) {
                if (outputError != null) {
                  try {
                    closeOutputQuietly(output);
                  } catch (Throwable closeFailure) {
                    addSuppressedOutput(outputError, closeFailure);
                  }
                } else {
                  closeOutputOnError(output);
                }
              }
              throw failure;
            }
            if (output != null) {
              closeOutput(output);
            }
          } catch (Throwable failure) {
            inputError = failure;
            throw failure;
          }
        } catch (Throwable failure) {
          if (input != null) {
            if (inputError != null) {
              try {
                closeInputQuietly(input);
              } catch (Throwable closeFailure) {
                addSuppressedInput(inputError, closeFailure);
              }
            } else {
              closeInput(input);
            }
          }
          throw failure;
        }
        if (input == null) {
          return;
        }
        closeInputOnce(input);
      } catch (Exception exception) {
        LOG.debug(a$d.C(""), exception);
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }

  }

  // Bootstrap for the call sites: decodes the target descriptor with the key and links the method
  private static Object nu(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
    int state = 0;
    Exception lastError = null;
    while (state == 0) {
      MethodHandle handle;
      try {
        state = 2;
        int mixA = 0;
        int mixB = 0;
        int mixC = 0;
        int mixD = 0;
        int[] keyWords = new int[4];
        char[] keyChars = key.toCharArray();
        keyWords[0] = keyChars[1] << 16 | keyChars[0];
        keyWords[1] = keyChars[3] << 16 | keyChars[2];
        keyWords[2] = keyChars[5] << 16 | keyChars[4];
        keyWords[3] = keyChars[7] << 16 | keyChars[6];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
          if (index % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[round % 4] + round);
              mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[round % 4] + round);
              mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[round % 4] + round);
              mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[round % 4] + round);
            }
          }
          switch (index % 8) {
            case 0:
              chars[index] = (char) (mixA >> 16 ^ chars[index]);
              break;
            case 1:
              chars[index] = (char) (mixB ^ chars[index]);
              break;
            case 2:
              chars[index] = (char) (mixC >> 16 ^ chars[index]);
              break;
            case 3:
              chars[index] = (char) (mixD ^ chars[index]);
              break;
            case 4:
              chars[index] = (char) (mixA >> 16 ^ chars[index]);
              break;
            case 5:
              chars[index] = (char) (mixB ^ chars[index]);
              break;
            case 6:
              chars[index] = (char) (mixC >> 16 ^ chars[index]);
              break;
            case 7:
              chars[index] = (char) (mixD ^ chars[index]);
              break;
            default:
              break;
          }
        }
        Class owner = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle resolved;
        switch (chars[0]) {
          case 184:
            resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), d.class.getClassLoader()));
            break;
          default:
            resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), d.class.getClassLoader()));
            break;
        }
        handle = resolved.asType(type);
      } catch (Exception exception) {
        lastError = exception;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception failure = lastError;
    throw new BootstrapMethodError();
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

   private static InputStream getInputStream(Object target) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", inputStreamType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(d.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
   }

   private static MethodType inputStreamType() {
      return MethodType.methodType(InputStream.class, Object.class);
   }

   private static OutputStream getOutputStream(Object target) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", outputStreamType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (OutputStream) ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType outputStreamType() {
      return MethodType.methodType(OutputStream.class, Object.class);
   }

   private static int readChar(Object target) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType intType() {
      return MethodType.methodType(int.class, Object.class);
   }

   private static StringBuilder appendChar(Object target, char symbol) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, symbol);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType appendCharType() {
      return MethodType.methodType(StringBuilder.class, Object.class, char.class);
   }

   private static String trim(Object target) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType stringType() {
      return MethodType.methodType(String.class, Object.class);
   }

   private static String builderToString(Object target) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int commandHash(Object target) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static boolean matchesFirst(Object target, Object other) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsBooleanType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType twoObjectsBooleanType() {
      return MethodType.methodType(boolean.class, Object.class, Object.class);
   }

   private static boolean matchesSecond(Object target, Object other) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsBooleanType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static boolean matchesThird(Object target, Object other) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsBooleanType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static boolean matchesFourth(Object target, Object other) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsBooleanType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void dispatch(Object target, Object printer, Object connection) {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target, printer, connection);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType threeObjectsVoidType() {
      return MethodType.methodType(Void.TYPE, Object.class, Object.class, Object.class);
   }

   private static void command1(Object target) {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType objectVoidType() {
      return MethodType.methodType(Void.TYPE, Object.class);
   }

   private static void command2(Object target) {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void command3(Object target) {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void defaultCommand(Object target, Object printer) {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target, printer);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType twoObjectsVoidType() {
      return MethodType.methodType(Void.TYPE, Object.class, Object.class);
   }

   private static void finish(Object target) {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void closeOutputQuietly(Object target) {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void addSuppressedOutput(Object target, Object suppressed) {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target, suppressed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void closeOutputOnError(Object target) {
      Linkage linked = Linkage.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(20, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void closeOutput(Object target) {
      Linkage linked = Linkage.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(21, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void closeInputQuietly(Object target) {
      Linkage linked = Linkage.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(22, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void addSuppressedInput(Object target, Object suppressed) {
      Linkage linked = Linkage.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(23, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target, suppressed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void closeInput(Object target) {
      Linkage linked = Linkage.cells.get(24);
      if (linked == null) {
         try {
            linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(24, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void closeInputOnce(Object target) {
      Linkage linked = Linkage.cells.get(25);
      if (linked == null) {
         try {
            linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(25, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call site cache; a failed link is remembered and rethrown on every use
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(26);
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
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
