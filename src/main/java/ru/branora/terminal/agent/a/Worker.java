package ru.branora.terminal.agent.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Worker
{
   public final static Logger log = LoggerFactory.getLogger(Worker.class);   
   private a target;

   public Worker(a target)
   {
      this.target = target;
   }

   public final void start()
   {
      log.info(c$c.f(""));

      try
      {
         invokeFirst(target);
      }
      catch (Throwable t)
      {
         log.error(c$c.f(""), t);
      }
      log.info(c$c.f(""));
   }

   public final void stop()
   {
      log.info(c$c.f(""));

      try
      {
         invokeSecond(target);
      }
      catch (Throwable t)
      {
         log.error(c$c.f(""), t);
      }
      log.info(c$c.f(""));
   }

   // Lazily linked values: cell 0 holds the first call site, cell 1 the
   // bootstrap method handle and cell 2 the second call site. A cell keeps
   // either the linked value or the linkage error that occurred.
   private static final AtomicReferenceArray<Linkage> cells =
         new AtomicReferenceArray<Linkage>(3);

   private static final class Linkage
   {
      final Object value;      // The bootstrap method handle or call site reference
      final LinkageError error;   // The cached linkage error


      Linkage(Object val, LinkageError t)
      {

         value = val;
         error = t;
      }

      static Linkage keep(int i, Object value, LinkageError t)
      {
         // Whichever value is stored first wins
         cells.compareAndSet(i, null, new Linkage(value, t));
         return cells.get(i);
      }

      Object get()
      {
         if (error != null)
            throw error;
         return value;
      }

      static Object site(MethodHandle site, Object... argsAndType)
      {
         try
         {
            Object result = site.invokeWithArguments(argsAndType);
            // Verify the result of the bootstrap method
            if (! (result instanceof CallSite))
               throw new ClassCastException();
            if (! ((CallSite)result).getTarget().type().equals(argsAndType[2]))
               throw new WrongMethodTypeException();
            return result;
         }
         catch (Error eor)
         {
            throw eor;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bsm, Object... argsAndType)
      {
         try
         {
            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) argsAndType[2]).invoke(bsm.invokeWithArguments(argsAndType));
         }
         catch (Error eor)
         {
            throw eor;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException e)
      {
         if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
         LinkageError link = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException)
            link = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException)
            link = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException)
            link = new NoSuchFieldError(e.getMessage());
         link.initCause(e.getCause() == null ? e : e.getCause());
         return link;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T
      {
         throw (T) t;
      }
   }

   private static Object cB(MethodHandles.Lookup caller, String name, MethodType type, String info)
   {
      boolean found = false;
      Exception ex0 = null;
      while (!found)
      {
         try
         {
            found = true;
            //Runtime decrypt the encrypted information string.
            int n0 = 0, n1 = 0, n2 = 0, n3 = 0;
            int key[] = new int[4];
            char[] chars = name.toCharArray();
            key[0] = (chars[1] << 16 | chars[0]);
            key[1] = (chars[3] << 16 | chars[2]);
            key[2] = (chars[5] << 16 | chars[4]);
            key[3] = (chars[7] << 16 | chars[6]);
            chars = info.toCharArray();
            for (int l = 0, r = chars.length; l < r; l++)
            {
               if (l % 8 == 0)
               {
                  for (int i = 0; i <= 47; i++)
                  {
                     n1 += (n0 + (n0 << 6 ^ n0 >> 8) + (key[i % 4] + i));
                     n0 += (n1 + (n1 << 6 ^ n1 >> 8) + (key[i % 4] + i));
                     n3 += (n2 + (n2 << 6 ^ n2 >> 8) + (key[i % 4] + i));
                     n2 += (n3 + (n3 << 6 ^ n3 >> 8) + (key[i % 4] + i));
                  }
               }
               switch (l % 8)
               {
                  case 0:
                     chars[l] = (char) (chars[l] ^ (n0 >> 16));
                     break;
                  case 1:
                     chars[l] = (char) (chars[l] ^ (n1));
                     break;
                  case 2:
                     chars[l] = (char) (chars[l] ^ (n2 >> 16));
                     break;
                  case 3:
                     chars[l] = (char) (chars[l] ^ (n3));
                     break;
                  case 4:
                     chars[l] = (char) (chars[l] ^ (n0 >> 16));
                     break;
                  case 5:
                     chars[l] = (char) (chars[l] ^ (n1));
                     break;
                  case 6:
                     chars[l] = (char) (chars[l] ^ (n2 >> 16));
                     break;
                  case 7:
                     chars[l] = (char) (chars[l] ^ (n3));
                     break;
               }
            }

            Class<?> refc = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle mh = null;
            switch (chars[0])
            {
               case 184:
                  mh = caller.findStatic(refc,
                                         new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                         MethodType.fromMethodDescriptorString(
                                               new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                               Worker.class.getClassLoader()));
                  break;
               default:
                  mh = caller.findVirtual(refc,
                                          new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                          MethodType.fromMethodDescriptorString(
                                                new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                                Worker.class.getClassLoader()));
                  break;
            }
            mh = mh.asType(type);
            return new ConstantCallSite(mh);
         }
         catch (Exception e)
         {
            ex0 = e;
         }
      }
      throw new BootstrapMethodError();
   }

   private static MethodType bootstrapType()
   {
      return MethodType.methodType(Object.class, new Class<?>[]
                                         {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
   }

   private static MethodType bootstrapTarget()
   {
      return MethodType.methodType(void.class, new Class<?>[]
                                         {Object.class});
   }

   private static void invokeFirst(Object obj)
   {
      Linkage res = cells.get(0);
      if (res == null)
         try
         {
            res = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bootstrapTarget(), ""), null);
         }
         catch (LinkageError e)
         {
            res = Linkage.keep(0, null, e);
         }
      try
      {
         ((CallSite) res.get()).getTarget().invokeExact((Object) obj);
      }
      catch (Throwable t)
      {
         throw Linkage.pass(t);
      }
   }

   private static MethodHandle bootstrapHandle()
   {
      Linkage res = cells.get(1);
      if (res == null)
      {
         try
         {
            res = Linkage.keep(1, MethodHandles.lookup().findStatic(Worker.class, "", bootstrapType()), null);
         }
         catch (ReflectiveOperationException roe)
         {
            res = Linkage.keep(1, null, Linkage.failure(roe));
         }
         catch (LinkageError e)
         {
            res = Linkage.keep(1, null, e);
         }
      }
      return (MethodHandle) res.get();
   }

   private static void invokeSecond(Object obj)
   {
      Linkage res = cells.get(2);
      if (res == null)
         try
         {
            res = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bootstrapTarget(), ""), null);
         }
         catch (LinkageError e)
         {
            res = Linkage.keep(2, null, e);
         }
      try
      {
         ((CallSite) res.get()).getTarget().invokeExact((Object) obj);
      }
      catch (Throwable t)
      {
         throw Linkage.pass(t);
      }
   }
}
