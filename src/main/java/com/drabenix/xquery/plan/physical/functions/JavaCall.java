package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.JavaFunctionDescriptor;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.java.JavaMethod;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;

/**
 * Physical operator for Java method invocation.
 */

public class JavaCall extends AbstractCall
{
	/** The argument converters. */
	private final ArgumentConverter[] m_argumentConverters;

	/** The return converter. */
	private final ArgumentConverter m_returnMethod;

	/** The input mode required by the argument converters. */
	private int m_inputMode;

	/** The descriptor of this method. */
	private final JavaFunctionDescriptor m_javaFunctionDescriptor;

	/** True when this function uses method body whose implementor is loadable by a custom class loader. */
	private final boolean m_usesCustomClassLoader;

	/** Variable to hold a build-in or custom class loader. */
	private VarReference m_classLoaderVar;

	/** Variable to hold the java method instance used for invocation and garbage collection. */
	private VarReference m_javaMethodVar;

	/** The tag name of this operator within the physical plan. */
	private static final CharArrayReference LOCAL_NAME = new CharString("java-call");

	/**
	 * Class info used to reach the static helpers below from generated code.
	 */
	private static final ClassInfo CLASS = new ClassInfo(JavaCall.class);

	/** Provides permission checking if a java function manager is available. */
	private static final MethodInfo PERMISSION_CHECK = new MethodInfo(
			CLASS,
			"permissionCheck",
			new Class[] {
				DynamicContext.class,
				String.class,
				String.class},
			void.class);

	private static final MethodInfo SWITCH_CLASS_LOADER = new MethodInfo(
		CLASS,
		"switchClassLoader",
		new Class[] {
			ClassLoader.class},
		ClassLoader.class);

	private static final MethodInfo GET_CUSTOM_CLASS_LOADER = new MethodInfo(
		CLASS,
		"getCustomClassLoader",
		new Class[] {
			String.class},
		ClassLoader.class);

	/**
	 * Constructs a physical call to a Java method defined by a descriptor.
	 * 
	 * @param expression the query expression.
	 * @param argumentConverters the argument converters.
	 * @param returnType the return type.
	 * @param inputMode the required input mode.
	 * @param javaFunctionDescriptor the descriptor.
	 */
	public JavaCall(
		XQueryExpression expression,
		ArgumentConverter[] argumentConverters,
		JavaSequenceType returnType,
		int inputMode,
		JavaFunctionDescriptor javaFunctionDescriptor)
	{
		super(expression);
		m_javaFunctionDescriptor = javaFunctionDescriptor;
		m_implementor = javaFunctionDescriptor.getImplementor();
		m_implementation = javaFunctionDescriptor.getImplementation();
		m_argumentConverters = argumentConverters;
		m_returnType = returnType;
		m_inputMode = inputMode;
		m_returnMethod = returnType.getBindingMethod().getConverter(returnType, this, false);
		// Fixed at construction: the class loader switch is only generated when a custom loader is
		// registered for this descriptor at compile time.
		m_usesCustomClassLoader = XQueryClassLoader.getInstance().getClassLoader(m_javaFunctionDescriptor.getDescriptorId()) != null;
		assert(m_returnMethod != null) : "JavaCall(): returnMethod is null.";

		// Only sequence returns create an input sequence in the preamble, so only they need an
		// entry point.
		if (isSequenceReturn())
			m_setsEntryPoint = true;
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
		throws TLException
	{
		assert(nameTable != null) : "PhysicalCall::render(): nameTable is null.";
		assert(outputSequence != null) : "PhysicalCall::render(): outputSequence is null.";

		int attributeIndex = 0;
		QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		outputSequence.storeElement(++attributeIndex, Physical.NAMESPACE_PREFIX, qName, depth, null, true);
		outputSequence.storeAttribute(
			++attributeIndex,
			null,
			nameTable.get(null, "function"),
			new CharString(m_implementation),
			depth + 1,
			null,
			null,
			true);
		outputSequence.storeAttribute(
			++attributeIndex,
			null,
			nameTable.get(null, "is-reset-required"),
			XSBoolean.getBoolean(isResetRequired()),
			depth + 1,
			null,
			null,
			true);
	}

	public void setup(CompilerCache compilerCache)
	{
		super.setup(compilerCache);
		m_resultVar = VarReference.create(JavaLang.OBJECT, compilerCache);
		m_classLoaderVar = m_usesCustomClassLoader
			? VarReference.create(JavaLang.CLASS_LOADER, compilerCache)
			: null;
		m_javaMethodVar = VarReference.create(JavaMethod.CLASS, compilerCache);
		m_returnMethod.setup(compilerCache);
	}

	/** {@inheritDoc} */
	public Source getOrigin()
	{
		return this;
	}

	public final short getStackUsage()
	{
		// Two slots are reserved per argument. For example, three arguments reserve 6, because
		// long and double values take two slots each.
		return (short) (m_argumentConverters.length << 1);
	}

	public final short getStackNetUsage()
	{
		// All argument values are consumed, and the result and the duplicate left by render
		// remain. For example, three arguments give a net change of -1.
		return (short) (2 - m_argumentConverters.length);
	}	

	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert(byteCodeOutputStream != null) : "JavaCall::render(): byteCodeOutputStream is null.";
		assert(compilerCache != null) : "JavaCall::render(): compilerCache is null.";

		// check at run time whether this function may be called
		checkPermission(compilerCache, byteCodeOutputStream);

		// The result is cleared first, so that a reset before the first call finds null and not
		// stale data.
		byteCodeOutputStream.push(null);
		byteCodeOutputStream.store(m_resultVar);

		if (m_classLoaderVar != null)
		{
			byteCodeOutputStream.push(m_javaFunctionDescriptor.getDescriptorId());
			byteCodeOutputStream.invoke(GET_CUSTOM_CLASS_LOADER);
			byteCodeOutputStream.store(m_classLoaderVar);
		}

		m_returnMethod.preamble(compilerCache, byteCodeOutputStream);

		// For a sequence return, the InputSequence is built and started once here. Render only
		// feeds it the converted return value.
		if (isSequenceReturn())
		{
			m_returnMethod.reference(compilerCache, byteCodeOutputStream);
			byteCodeOutputStream.write(ByteCode.DUP);
			byteCodeOutputStream.push(getLexicalForm());
			byteCodeOutputStream.push(7);
			byteCodeOutputStream.push(m_inputMode);
			byteCodeOutputStream.push(isResetRequired());
			byteCodeOutputStream.invoke(InputSequence.CREATE);
			includeMetaNodes(byteCodeOutputStream, null);
			if (isIterated())
				useIterable(compilerCache, byteCodeOutputStream);
			byteCodeOutputStream.invoke(InputSequence.START);
		}

		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		// The method object is created once per query instance with room for every argument.
		// Render binds the arguments into it on each call.
		byteCodeOutputStream.push(m_javaFunctionDescriptor.identify(StaticContext.getInstance()));
		byteCodeOutputStream.push(m_argumentConverters.length);
		byteCodeOutputStream.invoke(JavaMethod.CONSTRUCT);
		byteCodeOutputStream.store(m_javaMethodVar); 
		
		return byteCodeOutputStream;
	}

	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		compilerCache.addInitializer(this);

		// bind argument values
		for (int i = m_argumentConverters.length - 1 ; i >= 0; --i)
		{
			ClassInfo classInfo = m_argumentConverters[i].getConversionClass();
			MethodInfo bindMethod = JavaMethod.getBindMethod(classInfo.fetchClass());

			// A long or double takes two stack slots, so swap cannot move it. Dup_x2 then pop
			// reorders the method reference around the wide value instead.
			boolean isWide = (classInfo == ClassInfo.PRIMITIVE_DOUBLE || classInfo == ClassInfo.PRIMITIVE_LONG);

			// method
			byteCodeOutputStream.load(m_javaMethodVar);

			// value on top of stack
			if (isWide)
			{
				byteCodeOutputStream.dupX2();
				byteCodeOutputStream.pop();	// remove the duplicate method
			}
			else
				byteCodeOutputStream.swap();

			// index
			byteCodeOutputStream.push(i);

			// value on top of stack
			if (isWide)
			{
				byteCodeOutputStream.dupX2();
				byteCodeOutputStream.pop();	// remove the duplicate index
			}
			else
				byteCodeOutputStream.swap();

			// bind
			byteCodeOutputStream.invoke(bindMethod);
		}

		// The context class loader is swapped in around the invocation. The same variable holds
		// the previous loader afterwards, so the second switch restores it.
		if (m_usesCustomClassLoader)
		{
			byteCodeOutputStream.load(m_classLoaderVar);
			byteCodeOutputStream.invoke(SWITCH_CLASS_LOADER);	// switch loaders
			byteCodeOutputStream.store(m_classLoaderVar);	// store the old loader
		}

		// invoke
		MethodInfo invokeMethod = JavaMethod.getInvokeMethod(m_returnMethod.getConversionClass().fetchClass());
		byteCodeOutputStream.load(m_javaMethodVar);
		byteCodeOutputStream.invoke(invokeMethod);
		// Only the Object-returning invoke needs a cast to the class the return converter expects.
		if (invokeMethod == JavaMethod.INVOKE_OBJECT)
			byteCodeOutputStream.checkCast(getLexicalForm(), m_returnMethod.getConversionClass()); 

		if (m_usesCustomClassLoader)
		{
			byteCodeOutputStream.load(m_classLoaderVar);
			byteCodeOutputStream.invoke(SWITCH_CLASS_LOADER);	// switch loaders
			byteCodeOutputStream.store(m_classLoaderVar);	// store the old loader
		}
		
		// convert the return value
		m_returnMethod.render(compilerCache, byteCodeOutputStream);

		if (isSequenceReturn())
		{
			// For a sequence, an entry point is set after the value is stored, so later items
			// resume at this point without calling the method again.
			byteCodeOutputStream.store(m_resultVar);
			setEntryPoint(byteCodeOutputStream, compilerCache);
			byteCodeOutputStream.load(m_resultVar);
			byteCodeOutputStream.dup();	// for sequence completion check
			byteCodeOutputStream.invoke(InputSequence.NEXT);
		}
		else
		{
			// A single value is both returned on the stack and kept in m_resultVar for later
			// reference.
			byteCodeOutputStream.dup();	// keep the value on the stack
			byteCodeOutputStream.store(m_resultVar);
		}

		// reset all argument providers
		for (int i = 0; i < m_argumentConverters.length; ++i)
			m_argumentConverters[i].getProvider().reset(compilerCache, byteCodeOutputStream);

		return byteCodeOutputStream;
	}

	public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		m_returnMethod.cleanUp(compilerCache, byteCodeOutputStream);

		// Cleanup also runs when the query fails. If the method threw between the two switches in
		// render, the variable still holds the previous loader instead of the custom one, so the
		// previous loader is put back here.
		if (m_usesCustomClassLoader)
		{
			byteCodeOutputStream.load(m_classLoaderVar);
			byteCodeOutputStream.push(m_javaFunctionDescriptor.getDescriptorId());
			byteCodeOutputStream.invoke(GET_CUSTOM_CLASS_LOADER);
			int fixup = byteCodeOutputStream.ifObjectsEqual();
			byteCodeOutputStream.load(m_classLoaderVar);
			byteCodeOutputStream.invoke(SWITCH_CLASS_LOADER);	// switch loaders
			byteCodeOutputStream.store(m_classLoaderVar);	// store the custom loader
			byteCodeOutputStream.land(fixup);
		}

		// Dropping the method reference in cleanup releases it and the bound argument values for
		// garbage collection.
		byteCodeOutputStream.push(null);
		byteCodeOutputStream.store(m_javaMethodVar);
	}

	public void resetProvider(
	    CompilerCache compilerCache,
	    ByteCodeOutputStream byteCodeOutputStream)
	{
		// Only node or sequence results are held in an InputSequence. A single atomic value needs
		// no reset.
		if (isResetRequired() && (m_returnType.isNode() || !m_returnType.isSingle()))
		{
			byteCodeOutputStream.load(m_resultVar);
			byteCodeOutputStream.invoke(InputSequence.RESET);	// reset before re-use
		}
	}

	public final void require(int requirement)
	{
		super.require(requirement);

		// Requirement 1 selects input mode 8 for complex types and 1 otherwise. Requirement 0 selects
		// 0 for complex types and 1 otherwise. Other requirements leave the input mode unchanged.
		if (requirement == Provider.GET_TYPED_VALUE)
			m_inputMode = AnalysisTools.isComplexDataType(getType()) ? 8 : 1;
		else if (requirement == Provider.STORE_ALL)
			m_inputMode = AnalysisTools.isComplexDataType(getType()) ? 0 : 1;
	}

	public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		m_returnMethod.reference(compilerCache, byteCodeOutputStream);
	}	

	protected ChildReference directImpl(
		XQueryExpression expression,
		int dataType,
		int predicates,
		MetaReferenceSet metaReferenceSet,
		int kind)
	{
		// Node navigation over the result is only valid when the function returns a node sequence.
		assert(isSequenceReturn() && m_returnType.isNode()) : "JavaCall::direct(): function does not return nodes!";
		return new Reference(expression, dataType, metaReferenceSet, this, kind, predicates, false);
	}

	protected Provider getSelfAxisIndirect(XQueryExpression expression, int dataType, int predicates)
	{
		return new Reference(expression, 7, Refinable.INCLUDE_ALL, this, predicates, dataType, true);
	}

	/**
	 * Called from generated code before the call runs. It does nothing when no function manager is
	 * present, and fails when the name no longer resolves to a descriptor.
	 */
	public static void permissionCheck(DynamicContext dynamicContext, String namespaceUri, String localName)
		throws TLException
	{
		JavaFunctionManager javaFunctionManager = dynamicContext.getJavaFunctionManager();
		if (javaFunctionManager != null) {
			QName functionName = dynamicContext.getQName(namespaceUri, localName);
			FunctionDescriptor descriptor = dynamicContext.getFunctionDescriptor(functionName, true);
			if (descriptor != null) {
				// The cast assumes that any descriptor found under this name describes a Java
				// function.
				javaFunctionManager.checkPermission(functionName, ((JavaFunctionDescriptor) descriptor).getAllowedGroups());
			}
			else {
				dynamicContext.fatal(StaticException.undefinedFunction(localName, namespaceUri));
			}
		}
	}

	/**
	 * Checks with the function manager if this function is allowed to be called.
	 * The byte code generated uses three stack slots, and always returns
	 * the stack to its original state.
	 *
	 * @param compilerCache the meta data caching unit.
	 * @param byteCodeOutputStream the byte code instruction stream.
	 * @see JavaFunctionManager
	 */
	private void checkPermission(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert(compilerCache != null) : "JavaCall::checkPermission(): compilerCache is null.";
		assert(byteCodeOutputStream != null) : "JavaCall::checkPermission(): byteCodeOutputStream is null.";

		QName functionName = m_javaFunctionDescriptor.getName();
		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		byteCodeOutputStream.push(functionName.getNamespaceURI());
		byteCodeOutputStream.push(functionName.getLocalName());
		byteCodeOutputStream.invoke(PERMISSION_CHECK);
	}

	/**
	 * Installs the given loader as the thread's context loader and returns the previous one, so
	 * that calling it twice restores the original.
	 */
	public static ClassLoader switchClassLoader(ClassLoader loader)
	{
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		return old;
	}

	public static ClassLoader getCustomClassLoader(String descriptorId)
	{
		return XQueryClassLoader.getInstance().getClassLoader(new CharString(descriptorId));
	}
}
