/*
 * Copies entries between the inherited source and target objects in both directions, over three
 * groups of entries reached through each side's f(), e() and d() handles. a() passes target
 * handles as the side read from and writes into source, and b() does the reverse. Each copy helper
 * only adds an entry whose key the destination lookup returns null for. Status passes then write a
 * value onto matched entries, and a() also runs removeStale over a local directory. Most library
 * calls go through private helpers that link a ConstantCallSite once via the dT bootstrap and
 * cache it, or its LinkageError, in a fixed slot of Linkage.cells.
 */
package ru.branora.terminal.agent.a;

import es.programador.transport.b_2;
import es.programador.transport.e;
import es.programador.transport.f;
import es.programador.transport.pojo.d;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class SyncTask extends a {

  /**
   * Works in the order transports, records, record status pass, files, removeStale, file status
   * pass. Each status pass comes after the copy for its group, so a key it looks up in source has
   * already had the chance to be added there.
   */
  @Override
  public final void a() {
    // The two placeholders receive target.h() first and source.h() second, the reverse of the
    // order b() passes them.
    log.debug(c$c.f(""), target.h(), source.h());
    log.debug(c$c.f(""));
    // The target handle goes first, so it is the side read from, and source receives any transport
    // it lacks.
    copyTransports(target.f(), source.f());
    log.debug(c$c.f(""));

    log.debug(c$c.f(""));
    var sourceDb = source.e();
    var targetDb = target.e();
    copyRecords(targetDb, sourceDb);
    log.debug(c$c.f(""));

    // Lists target records filtered by the single value 1, then looks up each one's source record
    // by the key lock.b(). When that record's c() differs from 1, sourceDb.a gets the record, the
    // value 1 and the g() of the target record fetched by id lock.a(). Records already at 1 are
    // skipped, so rerunning issues no write for them. current is dereferenced without a null
    // check, so this relies on copyRecords having run first.
    var locks = targetDb.b(new Integer[] {boxInt0(1)});
    for (var lock : locks) {
      var current = sourceDb.a(lock.b(), new Integer[0]);
      if (current.c() != 1) {
        sourceDb.a(current, 1, targetDb.a(boxLong1(lock.a())).g());
      }
    }
    log.debug(c$c.f(""));

    log.debug(c$c.f(""));
    log.debug(c$c.f(""));
    var sourceFs = source.d();
    var targetFs = target.d();
    copyFiles(targetFs, sourceFs);
    // Runs only after copyFiles, and it visits target entries filtered by the value 2.
    removeStale();
    log.debug(c$c.f(""));

    // Works like the record pass but for files. Each listed element becomes a long id through
    // unboxLong3, and the source file is found by entry.h(). When that file's d() differs from 1,
    // it gets 1 together with entry.f().
    for (var uid : targetFs.b(new Integer[] {boxInt2(1)})) {
      var entry = targetFs.a(unboxLong3(uid));
      var file = sourceFs.a(entry.h(), new Integer[0]);
      if (file.d() != 1) {
        sourceFs.a(file, 1, entry.f());
      }
    }
    log.debug(c$c.f(""));
    log.debug(c$c.f(""));
  }

  /**
   * Runs in the reverse direction and the reverse order: files, then records, then transports.
   * Before the file and record copies, target entries with no source counterpart are marked.
   */
  @Override
  public final void b() {
    log.debug(c$c.f(""), source.h(), target.h());
    log.debug(c$c.f(""));

    log.debug(c$c.f(""));
    var sourceFs = source.d();
    var targetFs = target.d();

    // Lists every target file with no filter. Each one whose h() key finds nothing in source gets
    // the value 2 and a null third argument. That is the same value removeStale uses to select
    // target files. Marking runs before copyFiles, so only entries already in target are examined.
    var targetLocks = targetFs.b(new Integer[0]);
    if (!targetLocks.isEmpty()) {
      for (var lock : targetLocks) {
        var file = targetFs.a(unboxLong4(lock));
        if (sourceFs.a(file.h(), new Integer[0]) == null) {
          targetFs.a(file, 2, null);
        }
      }
      log.debug(c$c.f(""));
    } else {
      // An empty list skips the loop and logs at info level instead of debug.
      log.info(c$c.f(""));
    }

    // Source handle first, so target receives each file it lacks.
    copyFiles(source.d(), target.d());
    log.debug(c$c.f(""));

    log.debug(c$c.f(""));
    var sourceDb = source.e();
    var targetDb = target.e();
    log.debug(c$c.f(""));
    // Target records are filtered by the two values 8 and 0. Each one whose key lock.b() finds no
    // source record is fetched again by id and written with the value 1 and the UTF-8 bytes that
    // bytesOf8 produces from a c$c.f string.
    var recordLocks = targetDb.b(new Integer[] {boxInt5(8), boxInt6(0)});
    if (!recordLocks.isEmpty()) {
      for (var lock : recordLocks) {
        if (sourceDb.a(lock.b(), new Integer[0]) == null) {
          targetDb.a(targetDb.a(boxLong7(lock.a())), 1, bytesOf8(c$c.f(""), StandardCharsets.UTF_8));
        }
      }
      log.debug(c$c.f(""));
    } else {
      log.info(c$c.f(""));
    }
    // Runs after the marking loop, so records copied in here are not examined by it.
    copyRecords(sourceDb, targetDb);
    log.debug(c$c.f(""));

    log.debug(c$c.f(""));
    copyTransports(source.f(), target.f());
    log.debug(c$c.f(""));
  }

  /**
   * Builds a directory from a root string obtained through stringOf9, resolved through fileOf13
   * then fileOf12, with two more segments joined by pathOf10. For each target file filtered by the
   * value 2, it forms a File named entry.h() inside that directory. Only a file for which check16
   * returns false is logged and has its Path passed to check18.
   */
  private void removeStale() {
    log.debug(a$c.M(""));
    try {
      var sourceFs = source.d();
      var targetFs = target.d();
      var rootPath = stringOf9(a$c.M(""));
      var rootDir = fileOf12(fileOf13(new File(rootPath)));
      var directory = pathOf10(stringOf11(rootDir), new String[] {a$c.M(""), a$c.M("")}).toFile();
      // Each listed element is turned into the long id through unboxLong15 before the entry is
      // fetched.
      for (var uid : targetFs.b(new Integer[] {boxInt14(2)})) {
        var entry = targetFs.a(unboxLong15(uid));
        sourceFs.a(entry.h());
        var localFile = new File(directory, entry.h());
        if (!check16(localFile)) {
          log.info(a$c.M(""), stringOf17(localFile));
          // An IOException for one file is logged at warn and the loop moves on to the next entry.
          try {
            check18(pathOf19(localFile));
          } catch (IOException ex) {
            log.warn(a$c.M(""), stringOf20(localFile), ex);
          }
        }
      }
      log.debug(a$c.M(""));
    } catch (IOException ex) {
      log.error(a$c.M(""));
      throw new IllegalStateException(a$c.M(""));
    }
  }

  /**
   * Lists every source item, casts it to d and fetches the full transport by entry.a(). The
   * transport is added only when the target lookup by transport.f() returns null, so this method
   * never replaces a target transport, and a rerun adds nothing twice.
   */
  private static void copyTransports(e sourceTr, e targetTr) {
    log.debug(c$c.f(""));
    for (var item : sourceTr.a(null, new Integer[0])) {
      var entry = (d) item;
      var transport = sourceTr.a(entry.a());
      if (targetTr.a(transport.f()) == null) {
        targetTr.a(transport);
      }
    }
    log.debug(c$c.f(""));
  }

  /**
   * Lists all source records with no filter and checks the target by the key entry.b(). Only on a
   * miss does it fetch the full record by id entry.a(), converted to Long through boxLong21, and
   * add it. Existing target records keep their content.
   */
  private static void copyRecords(b_2 sourceDb, b_2 targetDb) {
    log.debug(c$c.f(""));
    for (var entry : sourceDb.b(new Integer[0])) {
      if (targetDb.a(entry.b(), new Integer[0]) == null) {
        targetDb.a(sourceDb.a(boxLong21(entry.a())));
      }
    }
    log.debug(c$c.f(""));
  }

  private static void copyFiles(f sourceFs, f targetFs) {
    log.debug(c$c.f(""));
    // Source files are listed with the four filter values 0, 8, 1 and 12. Each id goes through
    // unboxLong26, and an entry is added only when the target has none with the same h().
    for (var uid : sourceFs.b(new Integer[] {boxInt22(0), boxInt23(8), boxInt24(1), boxInt25(12)})) {
      var entry = sourceFs.a(unboxLong26(uid));
      if (targetFs.a(entry.h(), new Integer[0]) == null) {
        targetFs.a(entry);
      }
    }
    log.debug(c$c.f(""));
  }

  // Bootstrap for the call sites below; the last argument holds the encoded call target.
  private static Object dT(
      final java.lang.invoke.MethodHandles.Lookup lookup,
      final String invokedName,
      final java.lang.invoke.MethodType invokedType,
      final String info) {
    // The loop body runs once, because tried is set before any work. Any exception ends the loop
    // and falls through to a BootstrapMethodError that carries no message or cause.
    Exception exception = null;
    boolean tried = false;
    while (!tried) {
      try {
        tried = true;

        int seedOne = 0;
        int seedTwo = 0;
        int seedThree = 0;
        int seedFour = 0;
        // Each key int packs two chars of invokedName, with the odd index in the high 16 bits. For
        // example, chars 'A' (0x41) then 'B' (0x42) give 0x00420041. A name shorter than eight
        // chars throws here and ends as BootstrapMethodError.
        int[] key = new int[4];
        char[] nameChars = invokedName.toCharArray();
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];

        char[] chars = info.toCharArray();
        int size = chars.length;
        // At the start of every block of 8 chars, 48 mixing rounds advance all four seeds. The
        // seeds carry over between blocks, so the keystream depends on position. Positions 0 and 4
        // XOR with the high half of seedOne, 1 and 5 with seedTwo, 2 and 6 with the high half of
        // seedThree, and 3 and 7 with seedFour. The char cast keeps only the low 16 bits. Because
        // the step is XOR, running it twice with the same name restores the input.
        for (int idx = 0; idx < size; ++idx) {
          if (idx % 8 == 0) {
            for (int loop = 0; loop <= 47; ++loop) {
              seedTwo += seedOne + (seedOne << 6 ^ seedOne >> 8) + (key[loop % key.length] + loop);
              seedOne += seedTwo + (seedTwo << 6 ^ seedTwo >> 8) + (key[loop % key.length] + loop);
              seedFour += seedThree + (seedThree << 6 ^ seedThree >> 8) + (key[loop % key.length] + loop);
              seedThree += seedFour + (seedFour << 6 ^ seedFour >> 8) + (key[loop % key.length] + loop);
            }
          }
          switch (idx % 8) {
            case 0 ->
                chars[idx] = (char) (seedOne >> 16 ^ chars[idx]);
            case 1 ->
                chars[idx] = (char) (seedTwo ^ chars[idx]);
            case 2 ->
                chars[idx] = (char) (seedThree >> 16 ^ chars[idx]);
            case 3 ->
                chars[idx] = (char) (seedFour ^ chars[idx]);
            case 4 ->
                chars[idx] = (char) (seedOne >> 16 ^ chars[idx]);
            case 5 ->
                chars[idx] = (char) (seedTwo ^ chars[idx]);
            case 6 ->
                chars[idx] = (char) (seedThree >> 16 ^ chars[idx]);
            case 7 ->
                chars[idx] = (char) (seedFour ^ chars[idx]);
          }
        }

        // After the transform, chars[0] selects the lookup kind and chars[1] is the class-name
        // length n, with the name in chars[2, n+2). chars[n+2] is the method-name length m, the
        // name follows, and the rest is the descriptor. For example, with n=5 and m=3 the class is
        // at 2–6, chars[7]=3, the name is at 8–10 and the descriptor runs from 11 to the end.
        Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));

        java.lang.invoke.MethodHandle mh;
        // Only the marker '¸' selects findStatic. Any other value uses findVirtual, whose handle
        // takes the receiver as its first parameter. Both resolve the descriptor with SyncTask's
        // class loader.
        switch (chars[0]) {
          case '¸' -> {
            var name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            var descriptor = new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3));
            mh = lookup.findStatic(clazz, name,
                java.lang.invoke.MethodType.fromMethodDescriptorString(descriptor, SyncTask.class.getClassLoader()));
          }
          default -> {
            var name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            var descriptor = new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3));
            mh = lookup.findVirtual(clazz, name,
                java.lang.invoke.MethodType.fromMethodDescriptorString(descriptor, SyncTask.class.getClassLoader()));
          }
        }

        // asType adapts the found handle to the call-site type by boxing, unboxing or casting. A
        // ConstantCallSite keeps that target for good.
        return new java.lang.invoke.ConstantCallSite(mh.asType(invokedType));
      } catch (Exception e) {
        exception = e;
      }
    }
    throw new BootstrapMethodError();
  }

  // Helper methods that will call into the bootstrap method.

  private static Integer boxInt0(int one) {
    // Every helper below follows this pattern. It reads its own slot, and if the slot is empty it
    // links through bootstrapHandle and Linkage.site with its MethodType, then keeps the result. A
    // LinkageError is kept instead, so later calls rethrow the same error without linking again.
    // invokeExact needs the argument and cast types to equal the MethodType, here int to Integer,
    // or it throws WrongMethodTypeException.
    var cache = Linkage.cells.get(0);
    if (cache == null) {
      try {
        cache = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(0, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the bootstrap handle itself, shared by all other slots. A reflective lookup
    // failure is turned into a LinkageError by failure and cached like any other.
    var cache = Linkage.cells.get(1);
    if (cache == null) {
      try {
        cache = Linkage.keep(1, MethodHandles.lookup().findStatic(SyncTask.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cache = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        cache = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    // Matches the dT signature: Lookup, String, MethodType and String, returning Object.
    return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
  }

  private static MethodType intToInteger() {
    return MethodType.methodType(Integer.class, new Class<?>[] {int.class});
  }

  private static Long boxLong1(long one) {
    var cache = Linkage.cells.get(2);
    if (cache == null) {
      try {
        cache = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(2, null, e);
      }
    }
    try {
      return (Long) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType longToLong() {
    return MethodType.methodType(Long.class, new Class<?>[] {long.class});
  }

  private static Integer boxInt2(int one) {
    var cache = Linkage.cells.get(3);
    if (cache == null) {
      try {
        cache = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Takes Object and returns primitive long, so the linked target must yield long after asType
   * adaptation.
   */
  private static long unboxLong3(Object one) {
    var cache = Linkage.cells.get(4);
    if (cache == null) {
      try {
        cache = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(4, null, e);
      }
    }
    try {
      return (long) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToLong() {
    return MethodType.methodType(long.class, new Class<?>[] {Object.class});
  }

  private static long unboxLong4(Object one) {
    var cache = Linkage.cells.get(5);
    if (cache == null) {
      try {
        cache = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(5, null, e);
      }
    }
    try {
      return (long) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Integer boxInt5(int one) {
    var cache = Linkage.cells.get(6);
    if (cache == null) {
      try {
        cache = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(6, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Integer boxInt6(int one) {
    var cache = Linkage.cells.get(7);
    if (cache == null) {
      try {
        cache = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Long boxLong7(long one) {
    var cache = Linkage.cells.get(8);
    if (cache == null) {
      try {
        cache = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(8, null, e);
      }
    }
    try {
      return (Long) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Takes two Object arguments; b() passes a string and StandardCharsets.UTF_8.
   */
  private static byte[] bytesOf8(Object one, Object two) {
    var cache = Linkage.cells.get(9);
    if (cache == null) {
      try {
        cache = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBytes(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(9, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) cache.get()).getTarget().invokeExact(one, two);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectsToBytes() {
    return MethodType.methodType(byte[].class, new Class<?>[] {Object.class, Object.class});
  }

  private static String stringOf9(Object one) {
    var cache = Linkage.cells.get(10);
    if (cache == null) {
      try {
        cache = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(10, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToString() {
    return MethodType.methodType(String.class, new Class<?>[] {Object.class});
  }

  /**
   * The second parameter is String[], so callers pass the extra path segments as an array.
   */
  private static Path pathOf10(Object one, String[] two) {
    var cache = Linkage.cells.get(11);
    if (cache == null) {
      try {
        cache = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToPath(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(11, null, e);
      }
    }
    try {
      return (Path) ((CallSite) cache.get()).getTarget().invokeExact(one, two);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectsToPath() {
    return MethodType.methodType(Path.class, new Class<?>[] {Object.class, String[].class});
  }

  private static String stringOf11(Object one) {
    var cache = Linkage.cells.get(12);
    if (cache == null) {
      try {
        cache = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(12, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static File fileOf12(Object one) {
    var cache = Linkage.cells.get(13);
    if (cache == null) {
      try {
        cache = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFile(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(13, null, e);
      }
    }
    try {
      return (File) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToFile() {
    return MethodType.methodType(File.class, new Class<?>[] {Object.class});
  }

  /**
   * Declaring IOException lets removeStale catch IOException around this call; with no call in the
   * try declaring it, the compiler would reject that catch.
   */
  private static File fileOf13(Object one) throws IOException {
    var cache = Linkage.cells.get(14);
    if (cache == null) {
      try {
        cache = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFile(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(14, null, e);
      }
    }
    try {
      return (File) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Integer boxInt14(int one) {
    var cache = Linkage.cells.get(15);
    if (cache == null) {
      try {
        cache = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(15, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static long unboxLong15(Object one) {
    var cache = Linkage.cells.get(16);
    if (cache == null) {
      try {
        cache = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(16, null, e);
      }
    }
    try {
      return (long) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static boolean check16(Object one) {
    var cache = Linkage.cells.get(17);
    if (cache == null) {
      try {
        cache = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(17, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToBoolean() {
    return MethodType.methodType(boolean.class, new Class<?>[] {Object.class});
  }

  private static String stringOf17(Object one) {
    var cache = Linkage.cells.get(18);
    if (cache == null) {
      try {
        cache = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(18, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * The throws clause serves the same purpose for the per-file catch in removeStale. Linkage.pass
   * can raise the IOException unchecked.
   */
  private static boolean check18(Object one) throws IOException {
    var cache = Linkage.cells.get(19);
    if (cache == null) {
      try {
        cache = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(19, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Path pathOf19(Object one) {
    var cache = Linkage.cells.get(20);
    if (cache == null) {
      try {
        cache = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPath(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(20, null, e);
      }
    }
    try {
      return (Path) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToPath() {
    return MethodType.methodType(Path.class, new Class<?>[] {Object.class});
  }

  private static String stringOf20(Object one) {
    var cache = Linkage.cells.get(21);
    if (cache == null) {
      try {
        cache = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(21, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Long boxLong21(long one) {
    var cache = Linkage.cells.get(22);
    if (cache == null) {
      try {
        cache = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(22, null, e);
      }
    }
    try {
      return (Long) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Integer boxInt22(int one) {
    var cache = Linkage.cells.get(23);
    if (cache == null) {
      try {
        cache = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(23, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Integer boxInt23(int one) {
    var cache = Linkage.cells.get(24);
    if (cache == null) {
      try {
        cache = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(24, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Integer boxInt24(int one) {
    var cache = Linkage.cells.get(25);
    if (cache == null) {
      try {
        cache = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(25, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Integer boxInt25(int one) {
    var cache = Linkage.cells.get(26);
    if (cache == null) {
      try {
        cache = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(26, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static long unboxLong26(Object one) {
    var cache = Linkage.cells.get(27);
    if (cache == null) {
      try {
        cache = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(), ""), null);
      } catch (LinkageError e) {
        cache = Linkage.keep(27, null, e);
      }
    }
    try {
      return (long) ((CallSite) cache.get()).getTarget().invokeExact(one);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Caches each linked call site or the linkage error it failed with.
  private static final class Linkage {
    /**
     * Slots 0 to 27 are each owned by exactly one helper. Adding a helper needs a new index and a
     * larger array.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(28);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet succeeds only on an empty slot. Threads that link at the same time all get
      // back the first stored Linkage, so each slot ends with one call site.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }
    /**
     * A stored error is thrown on every read, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * args[2] is the requested MethodType. A returned site whose target type is not exactly equal
     * to it is rejected. Errors pass through unchanged, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (result instanceof java.lang.invoke.CallSite cs) {
          if (!cs.getTarget().type().equals(args[2])) {
            throw new java.lang.invoke.WrongMethodTypeException();
          }
          return cs;
        }
        throw new ClassCastException();
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        // Requires at least two parameters with Lookup first. The bootstrap result is passed
        // through an identity handle for the class in args[2], which casts it to that class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }
    /**
     * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their matching errors, and anything
     * else maps to IncompatibleClassChangeError. The cause is set to the original cause, or to ex
     * when there is none.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError le) {
        return le;
      }
      LinkageError leErr = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        leErr = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        leErr = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        leErr = new NoSuchFieldError(ex.getMessage());
      }
      leErr.initCause(ex.getCause() == null ? ex : ex.getCause());
      return leErr;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
