/*
 * Runs a Java-implemented query function by reflection in three steps. construct finds the
 * descriptor by its name-table id, picks the signature with the requested arity and resolves the
 * public method. The bind overloads then fill the argument array by offset, and an invoke variant
 * calls the method. The MethodInfo constants describe construct, bind and invoke for generated
 * code, and getBindMethod and getInvokeMethod choose the variant for a Java class. The argument
 * array is the state shared by bind and invoke; slots not bound before invoke stay null.
 */
package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.functions.FunctionDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaMethod {

	private final Class m_class;
	private final Method m_method;
	private final Object[] m_arguments;

	public static final ClassInfo CLASS = new ClassInfo(JavaMethod.class);
	
	public static final MethodInfo CONSTRUCT = new MethodInfo(CLASS, "construct", new Class[] { DynamicContext.class, Integer.TYPE, Integer.TYPE }, JavaMethod.class);
	public static final MethodInfo BIND_OBJECT = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Object.class }, Void.TYPE);
	public static final MethodInfo BIND_LONG = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Long.TYPE }, Void.TYPE);
	public static final MethodInfo BIND_INT = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Integer.TYPE }, Void.TYPE);
	public static final MethodInfo BIND_SHORT = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Short.TYPE }, Void.TYPE);
	public static final MethodInfo BIND_BYTE = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Byte.TYPE }, Void.TYPE);
	public static final MethodInfo BIND_DOUBLE = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Double.TYPE }, Void.TYPE);
	public static final MethodInfo BIND_FLOAT = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Float.TYPE }, Void.TYPE);
	public static final MethodInfo BIND_BOOLEAN = new MethodInfo(CLASS, "bind", new Class[] { Integer.TYPE, Boolean.TYPE }, Void.TYPE);

	/**
	 * The invoke entries take no parameters; each names the unboxing variant for one primitive
	 * return type, and INVOKE_OBJECT covers every other return.
	 */
	public static final MethodInfo INVOKE_OBJECT = new MethodInfo(CLASS, "invoke", Object.class);
	public static final MethodInfo INVOKE_LONG = new MethodInfo(CLASS, "invokeReturnAsLong", Long.TYPE);
	public static final MethodInfo INVOKE_INT = new MethodInfo(CLASS, "invokeReturnAsInt", Integer.TYPE);
	public static final MethodInfo INVOKE_SHORT = new MethodInfo(CLASS, "invokeReturnAsShort", Short.TYPE);
	public static final MethodInfo INVOKE_BYTE = new MethodInfo(CLASS, "invokeReturnAsByte", Byte.TYPE);
	public static final MethodInfo INVOKE_DOUBLE = new MethodInfo(CLASS, "invokeReturnAsDouble", Double.TYPE);
	public static final MethodInfo INVOKE_FLOAT = new MethodInfo(CLASS, "invokeReturnAsFloat", Float.TYPE);
	public static final MethodInfo INVOKE_BOOLEAN = new MethodInfo(CLASS, "invokeReturnAsBoolean", Boolean.TYPE);
	
	private JavaMethod(Class clazz, Method method, int arity) {
		m_class = clazz;
		m_method = method;
		m_arguments = new Object[arity];
	}

	public static JavaMethod construct(DynamicContext context, int uniqueId, int arity) throws TLException {

		FunctionDescriptor descriptor = context.getFunctionDescriptor(context.getNameTable().get(uniqueId), false);
		assert descriptor != null && descriptor.isJavaFunction() : "JavaMethod::construct(): identified function IS NOT a java function.";

		SequenceType[] arguments = null;
		SequenceType[][] signatures = descriptor.getSignatures();
		// Keeps the first signature whose length equals arity; if none does, the loop ends holding
		// the last signature.
		for(int ii = 0; ii < signatures.length; ii++) {
			arguments = signatures[ii];
			if(arguments.length == arity) 
				break;
		}
		assert arguments != null;

		Class[] types = new Class[arguments.length];

		// e.g. a signature bound to int and String gives {int.class, String.class} for the lookup.
		for(int ii = 0; ii < arguments.length; ii++) {
			types[ii] = ((JavaSequenceType)arguments[ii]).getBinding();
		}
		
		Class clazz = descriptor.getImplementor();
		Object instance = null;
		Method method;
		try {
			// getMethod finds public methods only, declared or inherited, with exactly these
			// parameter classes.
			method = clazz.getMethod(descriptor.getImplementation(), types);
		} 
		catch(NoSuchMethodException x) {
			// Reports the missing method with the readable text from buildSignature rather than
			// the reflection exception; the cast relies on the descriptor being a Java function as
			// asserted.
			throw QueryException.functionImplementationNotFound(((JavaFunctionDescriptor)descriptor).buildSignature(types));
		}

		return new JavaMethod(clazz, method, arity);
	}

	public final void bind(int offset, Object value) {
		m_arguments[offset] = value;
	}

	/**
	 * Primitive binds box the value because reflection takes an Object array and unboxes each
	 * wrapper back to the primitive parameter type.
	 */
	public final void bind(int offset, long value) {
		m_arguments[offset] = new Long(value);
	}

	public final void bind(int offset, int value) {
		m_arguments[offset] = new Integer(value);
	}

	public final void bind(int offset, short value) {
		m_arguments[offset] = new Short(value);
	}

	public final void bind(int offset, byte value) {
		m_arguments[offset] = new Byte(value);
	}

	public final void bind(int offset, double value) {
		m_arguments[offset] = new Double(value);
	}

	public final void bind(int offset, float value) {
		m_arguments[offset] = new Float(value);
	}

	public final void bind(int offset, boolean value) {
		// Uses the shared Boolean constants instead of allocating a wrapper.
		m_arguments[offset] = value ? Boolean.TRUE : Boolean.FALSE;
	}

	public final Object invoke() throws TLException {
		try {
			return m_method.invoke(m_class, m_arguments);
		} catch(InvocationTargetException e) {
			// Exceptions thrown by the Java function arrive wrapped. A TLException is rethrown
			// unchanged so query errors keep their type, and any other exception becomes a user
			// error carrying its message.
			Throwable x = e.getTargetException();
			if(x instanceof com.drabenix.error.TLException)
				throw (com.drabenix.error.TLException)x;

			throw QueryException.userError(x.getMessage());
		} catch(Throwable e) {
			// Other failures, such as an argument array that does not fit the parameters, also
			// become user errors.
			throw QueryException.userError(e.getMessage());
		}
	}

	public final int invokeReturnAsInt() throws TLException {
		// Reflection returns a primitive result boxed, so this cast and unboxing assume an int
		// return; the other invokeReturnAs methods do the same for their own type.
		return ((Integer)invoke()).intValue(); 
	}

	public final long invokeReturnAsLong() throws TLException {
		return ((Long)invoke()).longValue(); 
	}

	public final short invokeReturnAsShort() throws TLException {
		return ((Short)invoke()).shortValue(); 
	}

	public final byte invokeReturnAsByte() throws TLException {
		return ((Byte)invoke()).byteValue(); 
	}

	public final double invokeReturnAsDouble() throws TLException {
		return ((Double)invoke()).doubleValue(); 
	}

	public final float invokeReturnAsFloat() throws TLException {
		return ((Float)invoke()).floatValue(); 
	}

	public final boolean invokeReturnAsBoolean() throws TLException {
		return ((Boolean)invoke()).booleanValue(); 
	}

	public static MethodInfo getBindMethod(Class clazz) {
		MethodInfo minfo = BIND_OBJECT;
		// Only the seven listed primitives get their own overload; char, void and every reference
		// or array class keep BIND_OBJECT. For example int.class gives BIND_INT while
		// Integer.class gives BIND_OBJECT.
		if(clazz.isPrimitive() && clazz.isArray() == false) {
			if(clazz == Long.TYPE) {
				minfo = BIND_LONG;
			}
			else if(clazz == Integer.TYPE) {
				minfo = BIND_INT;
			}
			else if(clazz == Short.TYPE) {
				minfo = BIND_SHORT;
			}
			else if(clazz == Byte.TYPE) {
				minfo = BIND_BYTE;
			}
			else if(clazz == Double.TYPE) {
				minfo = BIND_DOUBLE;
			}
			else if(clazz == Float.TYPE) {
				minfo = BIND_FLOAT;
			}
			else if(clazz == Boolean.TYPE) {
				minfo = BIND_BOOLEAN;
			}
		}

		return minfo;
	}

	public static MethodInfo getInvokeMethod(Class clazz) {
		MethodInfo minfo = INVOKE_OBJECT;
		// Same selection for results; a void method maps to INVOKE_OBJECT, whose reflective invoke
		// returns null for it.
		if(clazz.isPrimitive() && clazz.isArray() == false) {
			if(clazz == Long.TYPE) {
				minfo = INVOKE_LONG;
			}
			else if(clazz == Integer.TYPE) {
				minfo = INVOKE_INT;
			}
			else if(clazz == Short.TYPE) {
				minfo = INVOKE_SHORT;
			}
			else if(clazz == Byte.TYPE) {
				minfo = INVOKE_BYTE;
			}
			else if(clazz == Double.TYPE) {
				minfo = INVOKE_DOUBLE;
			}
			else if(clazz == Float.TYPE) {
				minfo = INVOKE_FLOAT;
			}
			else if(clazz == Boolean.TYPE) {
				minfo = INVOKE_BOOLEAN;
			}
		}

		return minfo;
	}
}
