package ru.branora.terminal.agent.c;

import java.util.TimerTask;

final class ExitTask extends TimerTask {

	/**
	 * The argument is accepted but not stored, so the task keeps no state of its own and run reads
	 * everything it needs from static members.
	 */
	ExitTask(final AgentConnection after) {
	}

	@Override
	public final void run() {
		// Builds the message first: a new StringBuilder seeded from a$d.C, passed with the int
		// AgentConnection.instances through extend, turned to text and written to System.err, with
		// each step going through a call site resolved on first use.
		print(System.err, toText(extend(new StringBuilder(a$d.C("")), AgentConnection.instances)));
		// Comes after the print, so the message is written before this call runs; the same
		// instances value is passed as the int argument alongside the Runtime.
		exit(runtime(), AgentConnection.instances);
	}

	// Bootstrap for the call sites below: info is decrypted with a key taken from the first
	// eight chars of name into the owner class, the member name and its method descriptor.
	private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String info) {
		class Loader {
		
			Object loadCallSite(final java.lang.invoke.MethodType type) throws Exception {
				int keyA;
				int keyB;
				int keyC;
				int keyD;
			
				// Packs the first eight chars of name into four ints, two chars each, with the
				// even-indexed char in the low 16 bits.
				final int[] sigKey = new int[]{
					(name.toCharArray()[1] << 16) | name.toCharArray()[0],
					(name.toCharArray()[3] << 16) | name.toCharArray()[2],
					(name.toCharArray()[5] << 16) | name.toCharArray()[4],
					(name.toCharArray()[7] << 16) | name.toCharArray()[6]
				};
			
				final char[] chars = info.toCharArray();
				
				// All four keys start at zero, so the decoded text depends only on name and info.
				keyA = 0;
				keyB = 0;
				keyC = 0;
				keyD = 0;
			
				final int fin = chars.length;
				for (int i = 0; i < fin; i++) {
					// the key stream is advanced every eight chars
					if (i % 8 == 0) {
						// Forty-eight mixing rounds; the int arithmetic wraps on overflow and >>
						// keeps the sign, and each round folds in sigKey[j % 4] plus j.
						for (int j = 0; j <= 47; j++) {
							keyB += keyA + ((keyA << 6) ^ (keyA >> 8)) + (sigKey[j % 4] + j);
							keyA += keyB + ((keyB << 6) ^ (keyB >> 8)) + (sigKey[j % 4] + j);
							keyD += keyC + ((keyC << 6) ^ (keyC >> 8)) + (sigKey[j % 4] + j);
							keyC += keyD + ((keyD << 6) ^ (keyD >> 8)) + (sigKey[j % 4] + j);
						}
					}
					// Positions 4 to 7 reuse the slices of positions 0 to 3: the high 16 bits of
					// keyA and keyC, and the low 16 bits of keyB and keyD, kept by the char cast.
					switch (i % 8) {
						case 0: {
							chars[i] ^= (char) (keyA >> 16);
							break;
						}
						case 1: {
							chars[i] ^= (char) (keyB);
							break;
						}
						case 2: {
							chars[i] ^= (char) (keyC >> 16);
							break;
						}
						case 3: {
							chars[i] ^= (char) (keyD);
							break;
						}
						
						case 4: {
							chars[i] ^= (char) (keyA >> 16);
							break;
						}
						case 5: {
							chars[i] ^= (char) (keyB);
							break;
						}
						case 6: {
							chars[i] ^= (char) (keyC >> 16);
							break;
						}
						case 7: {
							chars[i] ^= (char) (keyD);
							break;
						}
					}
				}
				
				// Decoded layout: chars[1] is the class name length n, the name sits at indexes 2
				// to n+1, chars[n+2] is the member name length m, the member name follows, and the
				// descriptor runs from n+m+3 to the end. For example, n=3 and m=2 give a
				// descriptor starting at index 8.
				final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				
				java.lang.invoke.MethodHandle mh;
				
				// first char 184 (invokestatic) selects a static method, anything else a virtual one
				switch (chars[0]) {
					case 184: {
						// The descriptor is resolved against this class's loader, so any types it
						// names must be visible from there.
						java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.fromMethodDescriptorString(
							new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
							ExitTask.class.getClassLoader()
						);
						mh = lookup.findStatic(owner,
							new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							mt
						);
						break;
					}
					default: {
						java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.fromMethodDescriptorString(
							new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
							ExitTask.class.getClassLoader()
						);
						mh = lookup.findVirtual(owner,
							new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							mt
						);
					}
				}
				
				// Adapts the found handle to the exact type of the call site; if no conversion
				// exists, asType throws WrongMethodTypeException, which the loop below turns into
				// a BootstrapMethodError.
				mh = mh.asType(type);
				
				// A ConstantCallSite keeps this target for good, so each call site is linked at
				// most once.
				return new java.lang.invoke.ConstantCallSite(mh);
			}
		}
		
		Exception exception = null;
		
		// The loop body runs once: it either returns the call site or throws, while any Error
		// passes through uncaught.
		for(;;) {
			try {
				return new Loader().loadCallSite(type);
			} catch (Exception loadingException) {
				exception = loadingException;
			}
			
			throw new BootstrapMethodError();
		}
		
	}
	
	
	// Keeps each linked call site, or the error raised while linking it, in a fixed slot.
	private static final class Linkage {
	
		/**
		 * Six slots: 0 print, 1 the bootstrap handle, 2 toText, 3 extend, 4 exit, 5 runtime.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
	
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
	
		/**
		 * compareAndSet fills only an empty slot, so threads that race all get the first stored
		 * entry. A stored error stays cached and is thrown again on every later call.
		 */
		static Linkage keep(final int cellIndex, final Object value, final LinkageError error) {
			cells.compareAndSet(cellIndex, null, new Linkage(value, error));
			return cells.get(cellIndex);
		}
	
		Object get() {
			if (error != null) {
				throw error;
			}
			
			return value;
		}
		
		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target has exactly the
		 * requested type. Other Errors propagate as they are, and any other Throwable is wrapped
		 * in a BootstrapMethodError.
		 */
		static Object link(
			final java.lang.invoke.MethodHandle bootstrapMethod,
			final java.lang.invoke.MethodHandles.Lookup lookup,
			final String name,
			final java.lang.invoke.MethodType type,
			final String info
		) {
			try {
				final Object callSite = bootstrapMethod.invokeWithArguments(lookup, name, type, info);
			
				if (!(callSite instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(type)) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
			
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup. The identity
		 * handle then checks the result against type.
		 */
		static Object constant(
			final java.lang.invoke.MethodHandle bootstrapMethod,
			final java.lang.invoke.MethodHandles.Lookup lookup,
			final String name,
			final Class<?> type,
			final String info
		) {
			try {
				if (bootstrapMethod.type().parameterCount() < 2
				|| bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class
				) {
					throw new BootstrapMethodError();
				}
				
				return java.lang.invoke.MethodHandles.identity(type).invoke(bootstrapMethod.invokeWithArguments(lookup, name, type, info));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		/**
		 * Maps a reflective failure to the matching LinkageError, reusing a LinkageError cause as
		 * it is. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
		 * whose cause is that exception.
		 */
		static LinkageError failure(final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			
			LinkageError e = new IncompatibleClassChangeError(exception.getMessage());
			
			if (exception instanceof IllegalAccessException) {
				e = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(exception.getMessage());
			}
			
			e.initCause(exception.getCause() == null ? exception : exception.getCause());
			
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T {
			throw (T) exception;
		}
	}
	
	private static final java.lang.invoke.MethodType printType() {
		return java.lang.invoke.MethodType.methodType(void.class, Object.class, Object.class);
	}
	
	/**
	 * invokeExact needs the exact type (Object,Object)void from printType, which is why both
	 * parameters are declared as Object.
	 */
	private static final void print(final Object stream, final Object message) {
		Linkage linkage = Linkage.cells.get(0);
		try {if(linkage == null) try {linkage = Linkage.keep(0, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", printType(), ""), null); } catch (LinkageError e) {linkage = Linkage.keep(0, null, e); }
		((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(stream, message); } catch (Throwable exception) {throw Linkage.pass(exception);}
	}
	
	/**
	 * A lookup failure is stored in slot 1 as a LinkageError, so every later linking attempt fails
	 * the same way.
	 */
	private static final java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if(linkage == null) try {linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ExitTask.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) {linkage = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) {linkage = Linkage.keep(1, null, e); }
		return (java.lang.invoke.MethodHandle) linkage.get();
	}
	/**
	 * Must match the parameters and return type of bootstrap, or findStatic fails.
	 */
	private static final java.lang.invoke.MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(Object.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class);
	}
	
	private static final java.lang.invoke.MethodType toTextType() {
		return java.lang.invoke.MethodType.methodType(String.class, Object.class);
	}
	
	/**
	 * Slot 2; the String cast must match the String return in toTextType for invokeExact to accept
	 * it.
	 */
	private static final String toText(final Object instance) {
		Linkage linkage = Linkage.cells.get(2);
		try {if(linkage == null) try {linkage = Linkage.keep(2, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", toTextType(), ""), null); } catch (LinkageError e) {linkage = Linkage.keep(2, null, e); }
		return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance); } catch (Throwable exception) {throw Linkage.pass(exception);}
	}
	
	private static final java.lang.invoke.MethodType extendType() {
		return java.lang.invoke.MethodType.methodType(StringBuilder.class, Object.class, int.class);
	}
	
	/**
	 * Slot 3; takes an Object and an int and returns a StringBuilder, as extendType declares.
	 */
	private static final StringBuilder extend(final Object instance, final int delta) {
		Linkage linkage = Linkage.cells.get(3);
		try {if(linkage == null) try {linkage = Linkage.keep(3, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", extendType(), ""), null); } catch (LinkageError e) {linkage = Linkage.keep(3, null, e); }
		return (StringBuilder) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, delta); } catch (Throwable exception) {throw Linkage.pass(exception);}
	}
	
	private static final java.lang.invoke.MethodType exitType() {
		return java.lang.invoke.MethodType.methodType(void.class, Object.class, int.class);
	}
	
	/**
	 * Slot 4; the (Object,int)void shape must match exitType exactly.
	 */
	private static final void exit(final Object instance, final int status) {
		Linkage linkage = Linkage.cells.get(4);
		try {if(linkage == null) try {linkage = Linkage.keep(4, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", exitType(), ""), null); } catch (LinkageError e) {linkage = Linkage.keep(4, null, e); }
		((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, status); } catch (Throwable exception) {throw Linkage.pass(exception);}
	}
	
	private static final java.lang.invoke.MethodType runtimeType() {
		return java.lang.invoke.MethodType.methodType(Runtime.class);
	}
	
	/**
	 * Slot 5; the call site takes no arguments and returns a Runtime.
	 */
	private static final Runtime runtime() {
		Linkage linkage = Linkage.cells.get(5);
		try {if(linkage == null) try {linkage = Linkage.keep(5, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", runtimeType(), ""), null); } catch (LinkageError e) {linkage = Linkage.keep(5, null, e); }
		return (Runtime) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(); } catch (Throwable exception) {throw Linkage.pass(exception);}
	}
}
