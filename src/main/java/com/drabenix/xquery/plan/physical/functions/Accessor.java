/*
 * Generates code that calls a void method, named by m_implementation, on a target class chosen
 * from the argument type, and passes it a preallocated result local whose class is given by the
 * basic return type; that local is later pushed as a single value. The constructor resolves the
 * target class as InputSequence for node arguments and otherwise as the TYPE_TABLE entry for the
 * argument's basic type. setup must run before push or code rendering, because setup allocates the
 * local. The code render emits the call and then the provider's reset code, and the plan render
 * writes one element carrying the method name as an attribute.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnyAtomicType;
import com.drabenix.xml.types.XSAnySimpleType;
import com.drabenix.xml.types.XSAnyType;
import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSByte;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSEntities;
import com.drabenix.xml.types.XSEntity;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSHexBinary;
import com.drabenix.xml.types.XSId;
import com.drabenix.xml.types.XSIdRef;
import com.drabenix.xml.types.XSIdRefs;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLanguage;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSNCName;
import com.drabenix.xml.types.XSNMToken;
import com.drabenix.xml.types.XSNMTokens;
import com.drabenix.xml.types.XSName;
import com.drabenix.xml.types.XSNegativeInteger;
import com.drabenix.xml.types.XSNonNegativeInteger;
import com.drabenix.xml.types.XSNonPositiveInteger;
import com.drabenix.xml.types.XSNormalizedString;
import com.drabenix.xml.types.XSNotation;
import com.drabenix.xml.types.XSPositiveInteger;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSShort;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSToken;
import com.drabenix.xml.types.XSUnsignedByte;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xml.types.XSUnsignedLong;
import com.drabenix.xml.types.XSUnsignedShort;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.TransientClassInfo;
import com.drabenix.xquery.codegen.TransientMethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Accessor extends AbstractProvider {
	/**
	 * Provider for this accessor.
	 */
	protected Provider m_provider;
	
	/**
	 * The call target for the function implementation.
	 */
	protected Class<?> m_implementor;
	
	/**
	 * The AccessorImpl method to call.
	 */
	protected String m_implementation;
	
	/**
	 * The basic return type -- Can be any atomic.
	 */
	protected int m_returnType;
	
	/**
	 * Result object of the class for m_returnType; setup allocates it, and push asserts that it
	 * exists.
	 */
	private VarReference m_localVar;
	
	/**
	 * Element and attribute local names used when the node is written into a plan description.
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString("accessor");
	
	private static final String VALUE = "value";
	
	/**
	 * Translates from basic type to Java type callee.
	 */
	private final static Class<?>[] TYPE_TABLE = {
		null,
		XSAnyType.class,			// ANY
		XSAnySimpleType.class,	// ANY_SIMPLE
		XSAnyAtomicType.class,	// ANY_ATOMIC
		XSUntypedAtomic.class,	// UNTYPED_ATOMIC
		null,
		null,
		null,
		null,
		null,
		
		// Atomic types
		XSAnyURI.class,				// ANY_URI
		XSBase64Binary.class,				// BASE_64_BINARY
		XSBoolean.class,				// BOOLEAN
		XSByte.class,				// BYTE
		XSDate.class,				// DATE
		XSDateTime.class,				// DATE_TIME
		XSDayTimeDuration.class,				// DAY_TIME_DURATION
		XSDecimal.class,				// DECIMAL
		XSDouble.class,				// DOUBLE
		XSDuration.class,				// DURATION
		XSEntities.class,				// ENTITIES
		XSEntity.class,				// ENTITY
		XSFloat.class,				// FLOAT
		XSGDay.class,				// G_DAY
		XSGMonth.class,				// G_MONTH
		XSGMonthDay.class,				// G_MONTH_DAY
		XSGYear.class,				// G_YEAR
		XSGYearMonth.class,			// G_YEAR_MONTH
		XSHexBinary.class,			// HEX_BINARY
		XSId.class,					// ID
		XSIdRef.class,				// ID_REF
		XSIdRefs.class,				// ID_REFS
		XSInt.class,				// INT
		XSInteger.class,			// INTEGER
		XSLanguage.class,			// LANGUAGE
		XSLong.class,				// LONG
		XSName.class,				// NAME
		XSNCName.class,				// NC_NAME
		XSNegativeInteger.class,	// NEGATIVE_INTEGER
		XSNMToken.class,				// NM_TOKEN
		XSNMTokens.class,				// NM_TOKENS
		XSNonNegativeInteger.class,	// NON_NEGATIVE_INTEGER
		XSNonPositiveInteger.class,	// NON_POSITIVE_INTEGER
		XSNormalizedString.class,	// NORMALIZED_STRING
		XSNotation.class,				// NOTATION
		XSPositiveInteger.class,	// POSITIVE_INTEGER
		XSQName.class,		// Q_NAME
		XSShort.class,				// SHORT
		XSString.class,				// STRING
		XSTime.class,				// TIME
		XSToken.class,				// TOKEN
		XSUnsignedByte.class,		// UNSIGNED_BYTE
		XSUnsignedInt.class,		// UNSIGNED_INT
		XSUnsignedLong.class,		// UNSIGNED_LONG
		XSUnsignedShort.class,		// UNSIGNED_SHORT
		XSYearMonthDuration.class,				// YEAR_MONTH_DURATION
		
		null
	};
	
	
	/**
	 * Resolves the target class and return type at once, so a null argType or returnType fails
	 * here and not later. A basic type outside TYPE_TABLE throws ArrayIndexOutOfBoundsException.
	 */
	public Accessor(XQueryExpression analysisContext, Provider provider, String implementation, SequenceType argType, SequenceType returnType) {
		super(analysisContext);
		assert provider != null : "Accessor(): provider is null.";
		assert implementation != null : "Accessor(): implementation is null.";
		assert argType != null : "Accessor(): argumentType is null.";
		assert returnType != null : "Accessor(): returnType is null.";
		m_provider = provider;
		m_implementor = intuitImplementor(argType);
		m_implementation = implementation;
		m_returnType = intuitReturnType(returnType);
	}
	
	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		assert nameTable != null : "Bind::render(): nameTable is null.";
		assert outputSequence != null : "Bind::render(): outputSequence is null.";
		int pos = 0;
		// The element takes position 1 and the attribute position 2, and the post-increment puts
		// the attribute one level deeper than the element.
		outputSequence.storeElement(++pos, Physical.NAMESPACE_PREFIX,
									nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
									depth++, null, false);
		outputSequence.storeAttribute(++pos, null, nameTable.get(null, VALUE),
									  new CharString(m_implementation),
									  depth, null, null, true);
	}
	
	public void setup(CompilerCache cache) {
		super.setup(cache);
		// Runs after super.setup and gives the local the class of the basic return type.
		m_localVar = VarReference.create(m_returnType, cache);
	}
	
	/**
	 * The peak stack use is the argument, the result local and its dup_x1 copy; on return the call
	 * consumes one slot.
	 */
	public final short getStackUsage() {
		return 3;
	}

	public final short getStackNetUsage() {
		return -1;
	}

	protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// The method is looked up on the target class with a single parameter of the return class
		// and a void return; the result object is that parameter and is not a returned value.
		final Class returnClass = XMLTypes.getClassInfo(m_returnType).fetchClass();
		TransientClassInfo clazz = new TransientClassInfo(m_implementor);
		TransientMethodInfo method = new TransientMethodInfo(clazz, m_implementation, 
			new Class[] { returnClass }, void.class);
		// When the provider is a sequence and the target class is a TypedValue type, the item's
		// typed value is fetched and cast to that class so the call has a receiver of the right
		// type; singleton providers are used unchanged.
		if (!m_provider.isSingleton() && TypedValue.class.isAssignableFrom(m_implementor)) {
			byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
			byteCodeOutputStream.checkCast(getLexicalForm(), clazz);
		}
		// Stack trace: [arg] becomes [arg, local], and DUP_X1 turns it into [local, arg, local],
		// so a reference to the result remains after the void call consumes its operands.
		byteCodeOutputStream.load(m_localVar);	// accessor.value
		byteCodeOutputStream.write(ByteCode.DUP_X1);
		byteCodeOutputStream.invoke(method);		// accessor.method (method is void.)
		((Argument)m_provider).resetProvider(cache, byteCodeOutputStream);	// Needed for reset.
		return byteCodeOutputStream;
	}

	public final boolean isSingleton() {
		// The result is always one value held in the local, whatever the provider yields.
		return true;
	}

	public final void push(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		assert byteCodeOutputStream != null : "Accessor::push(): byteCodeOutputStream is null.";
		assert m_localVar != null : "Accessor::push(): local value not initialized.";
		byteCodeOutputStream.load(m_localVar);
	}

	public final int getType() {
		return m_returnType;
	}

	/**
	 * Return types must be atomic and complete; the basic type id returned here is used by
	 * getType, by setup to pick the local's class and by render to pick the parameter class.
	 */
	protected static int intuitReturnType(SequenceType returnType) {
		assert !returnType.isNode() && returnType.getItemType() != Item.ITEM :
			"Accessor::intuitReturnType(): returnType is not basic.";
		assert returnType.getItemType() != null : "Accessor::intuitReturnType(): returnType incomplete.";
		return returnType.getItemType().getBasicType();
	}

	protected static Class<?> intuitImplementor(SequenceType argumentType) {
		// Example: a node argument always maps to InputSequence whatever its item type; otherwise
		// the basic type id indexes TYPE_TABLE, where index 0, indexes 5 to 9 and the last slot
		// hold null.
		return argumentType.isNode() ? InputSequence.class : TYPE_TABLE[argumentType.getItemType().getBasicType()];
	}
}
