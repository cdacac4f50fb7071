package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.ArgumentVariable;
import com.drabenix.xquery.compile.functions.FNAbs;
import com.drabenix.xquery.compile.functions.FNCeiling;
import com.drabenix.xquery.compile.functions.FNFloor;
import com.drabenix.xquery.compile.functions.FNRound;
import com.drabenix.xquery.compile.functions.FNRoundHalfToEven;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.Collection;
import java.util.List;

/**
 * This class represents the descriptor of either built-in or user-defined functions.
 */
public class FunctionDescriptor {
	/**
	 * Numerical value for full support.
	 */
	public static final int FULL_SUPPORT = 0;
	/**
	 * Numerical value for partial support.
	 */
	public static final int PARTIAL_SUPPORT = 1;
	/**
	 * Numerical value for unsupported functions.
	 */
	public static final int NO_SUPPORT = 2;
	/**
	 * Numerical value for unsupported functions that can't even be tolerate.
	 */
	public static final int UNSUPPORTED = 3;
	/**
	 * Numerical value for experimental functions (partial or no support
	 * depending on the support).
	 */
	public static final int EXPERIMENTAL = 4;


	protected	CharArrayReference	m_prefix;
	protected	XQueryExpression				m_lexicalName;
	protected	QName								m_name;
	protected	CharArrayReference	m_description;
	protected	SequenceType[][]		m_signatures;
	protected	SequenceType[]			m_returnType;
	protected	Decorator				m_decorator;
	protected	Simplifier				m_simplifier;
	protected	Transformer				m_transformer;
	protected	Composer				m_composer;
	protected	int						m_levelOfSupport;
	protected Class<?>						m_implementor;
	protected String       				m_implementation;
	protected	boolean					m_isAbstract;
	protected	boolean					m_acceptsImplicit;
	protected	boolean					m_isCustomCall;
	/**
	 * Set once a zero-argument signature is added; afterwards further empty signatures are
	 * ignored.
	 */
	private		boolean					m_isEmptySignature;
	private		boolean					m_isSpecialNumeric;
	/**
	 * Null means not yet declared; isDeterministic reads null as false and markDeterminism accepts
	 * only one assignment.
	 */
	private		Boolean					m_isDeterministic;
    /**
     * Null means not yet declared; getAccessRights reads null as PUBLIC and setAccessRights
     * accepts only one assignment.
     */
    private     AccessRights			m_accessRights;

	/**
	 * Shared empty arrays for the no-argument constructor; addArgumentTypes replaces rather than
	 * mutates them, so sharing is harmless.
	 */
	private static final	SequenceType[]	NO_TYPES			=	new SequenceType[0];
	private static final SequenceType[][]	EMPTY_RETURN	=	new SequenceType[0][];

	/**
	 * Creates a function descriptor without type definition.
	 */
	public FunctionDescriptor(
	) {
		this(EMPTY_RETURN, NO_TYPES);
	}

	/**
	 * @param p_argumentTypesMatrix The sequence types of the arguments.
	 * @param p_returnType The sequence types for the return.
	 */
	public FunctionDescriptor(
		SequenceType[][]				p_argumentTypesMatrix,
		SequenceType[]					p_returnType
	)
	{
		m_signatures = p_argumentTypesMatrix;
		m_returnType = p_returnType;
		m_isCustomCall = false;
		m_isEmptySignature = false;
	}

	protected FunctionDescriptor(
			List<ArgumentVariable> args, SequenceType returnType) {
			// Builds a single signature from the argument variables with one matching return type.
			this(getSignature(args), new SequenceType[] { returnType } );
	}

	protected	FunctionDescriptor(
		FunctionDescriptor	p_descriptor
	)
	{
		// Shallow copy: arrays, name objects and helpers are shared with the source descriptor.
		super();
		m_acceptsImplicit	=	p_descriptor.m_acceptsImplicit;
		m_composer			=	p_descriptor.m_composer;
		m_decorator			=	p_descriptor.m_decorator;
		m_simplifier		=	p_descriptor.m_simplifier;
		m_transformer		=	p_descriptor.m_transformer;
		m_description		=	p_descriptor.m_description;
		m_implementation	=	p_descriptor.m_implementation;
		m_implementor		=	p_descriptor.m_implementor;
		m_isAbstract		=	p_descriptor.m_isAbstract;
		m_isCustomCall		=	p_descriptor.m_isCustomCall;
		m_isDeterministic	=	p_descriptor.m_isDeterministic;
		m_isEmptySignature	=	p_descriptor.m_isEmptySignature;
		m_isSpecialNumeric	=	p_descriptor.m_isSpecialNumeric;
		m_levelOfSupport	=	p_descriptor.m_levelOfSupport;
		m_lexicalName		=	p_descriptor.m_lexicalName;
		m_name				=	p_descriptor.m_name;
		m_prefix				=	p_descriptor.m_prefix;
		m_returnType		=	p_descriptor.m_returnType;
		m_signatures		=	p_descriptor.m_signatures;
        m_accessRights      =   p_descriptor.m_accessRights;
	}	 	

	private static SequenceType[][] getSignature(List<ArgumentVariable> args) {
		SequenceType[] arguments = new SequenceType[args.size()];
		for(int i = 0; i < arguments.length; i++) {
			arguments[i] = args.get(i).getSequenceType();
		}
		// One signature, e.g. three argument variables give a 1x3 matrix.
		return new SequenceType[][] { arguments };
	}
	/**
	 * @return the implementing class.
	 */
	public final	Class<?>	getImplementor(
	)
	{
		return	m_implementor;
	}

	/**
	 * @return the implementing method.
	 */
	public final	String	getImplementation(
	)
	{
		return	m_implementation;
	}

	/**
	 * Gets the artifact representing the module to which the function belongs.
	 *
	 * @return The artifact representing the module to which the function belongs.
	 */
	public	XQueryArtifact	getArtifact(
	)
	{
		return	null;
	}

	/**
	 * Sets the options
	 *
	 * @param p_runtime The runtime context.
	 * @param p_options The set of function options.
	 *
	 * @throws TLException if an error occurs.
	 */
	public final void apply(
		QueryRuntime							p_runtime,
		Collection<FunctionOption>	p_options
	)
		throws TLException
	{
		if	(p_options != null)
		{
			for	(FunctionOption option : p_options)
			{
				option.apply(p_runtime, this);
			}
		}
	}

	/**
	 * Get access rights of the function.
	 * Defaults to public when no access rights were set.
	 *
	 * @return Access rights.
	 */
	public AccessRights getAccessRights(
	)
	{
		return	m_accessRights != null ? m_accessRights : AccessRights.PUBLIC;
	}
	
	/**
	 * Gets a copy of this function.
	 *
	 * @return A copy of the function.
	 */
	public FunctionDescriptor copy(
	)
	{
		return	new FunctionDescriptor(this);
	}

	/**
	 * Informational.
	 * By default, functions always exist.
	 *
	 * @return If true, then the function exists.
	 */
	public	boolean	exists(
	)
	{
		return	true;
	}

	/**
	 * Indicates if the function is deterministic (the default case is not deterministic).
	 *
	 * @return true if the function is deterministic.
	 */
	public final boolean isDeterministic(
	)
	{
		return	m_isDeterministic != null && m_isDeterministic;
	}

	/**
	 * Marks the determinism of the function.
	 *
	 * @param p_deterministic The flag to mark the determinism.
	 *
	 * @return	False if the determinism was already defined, true else.
	 */
	public final boolean markDeterminism(
		boolean	p_deterministic	
		)
	{
		// Only the first call succeeds, yet the value is overwritten even when it returns false,
		// so the last mark wins.
		boolean	result	=	m_isDeterministic == null;

			m_isDeterministic	=	p_deterministic;
		return	result;
	}

	/**
	 * Resolves the function signatures (i.e., internal use).
	 */
	public void resolve(
		) throws TLException
	{
	}

	/**
	 * Informational. A Function is said to be special numeric iff it is fn:abs, fn:ceiling,
	 * fn:floor, fn:round, or fn:round-half-to-even.
	 *
	 * @return	True if the function is special numeric, false else.
	 */
	public final boolean isSpecialNumeric(
	)
	{
		return	m_isSpecialNumeric;
	}

	/**
	 * @return the prefix.
	 */
	public final	CharArrayReference	getPrefix(
	)
	{
		return	m_prefix;
	}

	/**
	 * @return the name.
	 */
	public final	XQueryExpression	getLexicalName(
	)
	{
		return	m_lexicalName;
	}

	/**
	 * @return the name.
	 */
	public final	QName	getName(
	)
	{
		return	m_name;
	}

	/**
	 * @return the description.
	 */
	public final	CharArrayReference	getDescription(
	)
	{
		return	m_description;
	}

	/**
	 * @return the argument types.
	 */
	public final	SequenceType[][]		getSignatures(
	)
	{
		return	m_signatures;
	}

	/**
	 * Returns the return type of this function based on the argument types.
	 *
	 * @param argTypes The array of the actual argument types.
	 *
	 * @return the sequence type of the return values based on the given argument types.
	 */
	public SequenceType	getReturnType(
		SequenceType[]	argTypes
	)
	{
		assert m_signatures != null :
			"BuiltInFunction::getReturnType(): m_signatures is null.";
		assert m_returnType != null :
			"BuiltInFunction::getReturnType(): m_returnType is null.";
		assert m_returnType.length > 0 :
			"BuiltInFunction::getReturnType(): m_returnType has no values.";

		// Matches by array identity, not by element types, so only the exact array stored in
		// m_signatures selects its return type; otherwise the first return type is used.
		for (int i = 0; i < m_signatures.length; i++)
			if (m_signatures[i] == argTypes)
				return m_returnType[i];

		//TODO: This is actually wrong, the return type really should be determined by the arguments passed
		return m_returnType[0];
	}

	/**
	 * @return the decorator.
	 */
	public Decorator	getDecorator(
	)
	{
		return	m_decorator;
	}

	/**
	 * @return the simplifier.
	 */
	public Simplifier	getSimplifier(
	)
	{
		return	m_simplifier;
	}

	/**
	 * @return the transformer.
	 */
	public final	Transformer	getTransformer(
	)
	{
		return	m_transformer;
	}

	/**
	 * @return the composer.
	 */
	public final	Composer	getComposer(
	)
	{
		return	m_composer;
	}

	/**
	 * @return	the level of support.
	 */
	public final	int	getLevelOfSupport(
	)
	{
		return	m_levelOfSupport;
	}

	/**
	 * Informational. 
	 * The default supported level of support is yes for all supportable functions.
	 * In the case of experimental function, the result may vary depending on
	 * the support configuration.
	 *
	 * @param	p_runtime	The query-context.	
	 * @return	Yes, if the function is supported.
	 * @throws TLException 
	 */
	public final	boolean	isSupported(
		QueryRuntime	p_runtime
	)
		throws TLException
	{
		boolean	result;

			// FULL_SUPPORT, PARTIAL_SUPPORT and any unknown value count as supported; EXPERIMENTAL
			// depends on the runtime option and defaults to false.
			switch	(m_levelOfSupport)
			{
				case NO_SUPPORT		:
				case UNSUPPORTED	:
				{
					result	=	false;
					break;
				}
				case EXPERIMENTAL	:
				{
					result	=	XQueryOptions.getBooleanOption(p_runtime, XQueryOptions.EXPERIMENTAL, false);
					break;
				}
				default				:
				{
					result	=	true;
					break;
				}
			}
		return	result;
	}

	/**
	 * Informational.
	 * @return	True if the function is abstract, false else.
	 */
	public final	boolean	isAbstract(
	)
	{
		return	m_isAbstract;
	}

	/**
	 * @param p_arguments The argument list.
	 * @param p_expectation true indicates the use for expectation, false the return type.
	 */
	public void		incrementInvocationCount(
		ArgumentList	p_arguments,
		boolean			p_expectation
	)
	{
	}

	/**
	 * @return true iff the function accepts implicit arguments.
	 */
	public final	boolean acceptsImplicit(
	)
	{
		return	m_acceptsImplicit;
	}

	/**
	 * @return	If true, the function is a custom call.
	 */
	public boolean	isCustomCall(
	)
	{
		return	m_isCustomCall;
	}

	/**
	 * @return	If true, the function is implemented in Java.
	 */
	public boolean	isJavaFunction(
	)
	{
		return	false;
	}

	/**
	 * @return	The XQuery statement if the function is a select function, null else.
	 */
	public XQueryStatement	asStatement(
	)
	{
		return	null;
	}

	/**
	 * Used to format the arguments defs of the signature
	 *
	 * @param p_runtime the runtime context
	 * @param argNum the argument order
	 * @param argType the argument type
	 * @param sb the SB used to format the signature
	 */
	protected static void formatArg(QueryRuntime p_runtime, int argNum, SequenceType argType, UnsyncStringBuffer sb)
	{
		// Argument numbers are one-based; a null type prints "..." as a variadic marker.
		assert 0 < argNum: "FunctionDescriptor::formatArg(int,SequenceType,UnsyncStringBuffer): Invalid argument's order.";
		assert null != sb: "FunctionDescriptor::formatArg(int,SequenceType,UnsyncStringBuffer): unsyncStringBuffer is null.";

		if (null == argType)
			sb.append("...");
		else 
		{
			sb.append('$');

			CharArrayReference alias = argType.getAlias();
			if (alias!=null)
				sb.append(alias);
			else
				sb.append("arg").append(argNum);

			sb.append(" as ");
			argType.toString(p_runtime, sb, true);
		}
	}


	/**
	 * Formats a function signature.
	 *
	 * @param runtime The runtime context.
	 * @param sigNum the index of the signature to format, starting with 0
	 * @return the signature as a String
	 */
	public String toSignature(QueryRuntime runtime, int sigNum)
	{
		assert null != m_signatures: "FunctionDescriptor::toSignature(int): m_signatures is null.";
		assert null != m_returnType: "FunctionDescriptor::toSignature(int): m_returnType is null.";
		assert -1 < sigNum && sigNum < m_signatures.length: "FunctionDescriptor::toSignature(int): IndexOutOfBound.";

		UnsyncStringBuffer sb = new UnsyncStringBuffer();
		SequenceType[] argSequence =  m_signatures[sigNum];

		// function name and its StartElement
		sb.append("declare function ");			

		// An unprefixed name is qualified with the namespace URI in braces, e.g. {uri}local.
		if ((m_lexicalName.indexOf(':') < 0) && (m_name.getNamespaceURI()!=null))
			sb.append('{').append(m_name.getNamespaceURI()).append('}');
		sb.append(m_lexicalName).append('(');

		// Arguments are comma-separated, numbered from 1 in the default $argN alias.
		switch (argSequence.length) {
			case 0: break;
			case 1: formatArg(runtime, 1, argSequence[0], sb); break;
			default:
				formatArg(runtime, 1, argSequence[0], sb);
				for (int i=1; i<argSequence.length; ++i) {
					sb.append(",");
					formatArg(runtime,i+1,argSequence[i], sb);
				}
		}

		sb.append(')').append(" as ");
		m_returnType[sigNum].toString(runtime,sb);
		sb.append(" external;");
		return sb.toString();
	}

	/**
	 * Informational. 
	 * A Function is said to be constructor iff it is user defined constructor function.
	 *
	 * @return	True if the function is a constructor function, false else.
	 */
	public boolean isConstructor()
	{
		return false;
	}

    /**
     * Sets the access rights of the function.
     *
     * @param p_accessRight The new access rights.
     *
     * @return True if the value was set, false else.
     */
    public final boolean setAccessRights(
        AccessRights    p_accessRight
    )
    {
        // Only the first call succeeds, but the value is always overwritten, so the last option
        // applied wins.
        boolean    result   =  m_accessRights == null;

            m_accessRights  =   p_accessRight;
        return  result;
    }
	
	/**
	 * Sets the prefix/name pair for the function.
	 *
	 * @param p_prefix The prefix.
	 * @param p_name The name.
	 */
	public final void setName(
		CharArrayReference	p_prefix,
		QName					p_name
	)
	{
		m_prefix		=	p_prefix;
		m_name		=	p_name;
		UnsyncStringBuffer	b;
		if	(m_prefix != null)
		{
			// Capacity is prefix length plus one for the colon plus the local name length, e.g.
			// "fn" and "abs" give 6.
			b	=	new UnsyncStringBuffer(m_prefix.length() + 1 + m_name.getLocalName().length())
						.append(m_prefix).append(':').append(m_name.getLocalName());
		}
		else
		{
			b	=	new UnsyncStringBuffer(m_name.getLocalName().length()).append(m_name.getLocalName());
		}
		m_lexicalName =	new XQueryExpression(b);
	}

	public	final	CharArrayReference	getLiteralName(
	)
	{
		// Lazily builds the lexical name the same way setName does when setName was never called.
		if	(m_lexicalName == null)
		{
			CharArrayReference	result;

				if	(m_prefix == null)
				{
					result	=	getName().getLocalName();
				}
				else
				{
					result	=	new UnsyncStringBuffer()
									.append(m_prefix).append(':').append(getName().getLocalName());
				}
				m_lexicalName	=	new XQueryExpression(result);
		}
		return	m_lexicalName;
	}
	/**
	 * Sets the description for the function.
	 *
	 * @param p_description The descriptio.
	 */
	public final void setDescription(
		CharArrayReference	p_description
	)
	{
		m_description = p_description;
	}

	/**
	 * Sets the decorator of the function.
	 *
	 * @param p_decorator	The decorator.
	 */
	public final void setDecorator(
		Decorator	p_decorator
	)
	{
		m_decorator = p_decorator;
	}

	/**
	 * Sets the simplifier of the function.
	 *
	 * @param p_simplifier	The simplifier.
	 */
	public void setSimplifier(
		Simplifier	p_simplifier
	)
	{
		m_simplifier	=	p_simplifier;
		// Compared by instance identity with the shared simplifiers; the flag is only ever set,
		// never cleared, by a later call.
		if	(m_simplifier != null
				&&
				(	m_simplifier == FNAbs.getInstance()																		||
					m_simplifier == FNCeiling.getInstance()																||
					m_simplifier == FNFloor.getInstance()																	||
					m_simplifier == FNRound.getInstance()																	||
					m_simplifier == FNRoundHalfToEven.getInstance()
				)
			)
		{
			m_isSpecialNumeric	=	true;
		}
	}

	/**
	 * Sets the transformer of the function.
	 *
	 * @param p_transformer	The transformer.
	 */
	public final void setTransformer(
		Transformer	p_transformer
	)
	{
		m_transformer = p_transformer;
	}

	/**
	 * Sets the composer of the function.
	 *
	 * @param p_composer	The composer.
	 */
	public final void setComposer(
		Composer	p_composer
	)
	{
		m_composer = p_composer;
	}

	/**
	 * Sets the level of support.
	 *
	 * @param	p_levelOfSupport	The level of support.
	 */
	public final void setLevelOfSupport(
		int	p_levelOfSupport
	)
	{
		m_levelOfSupport = p_levelOfSupport;
	}

	/**
	 * @return true iff the function is user defined.
	 */
	public boolean isUserDefined(){
		return false;
	}
	
	/**
	 * Sets the implementation class.
	 *
	 * @param	p_implementor	The java class name that implementing the function.
	 */
	public final void setImplementor(
		Class<?>					p_implementor
	)
	{
		m_implementor	=	p_implementor;
	}

	/**
	 * Sets the implementor method.
	 *
	 * @param	p_implementation	The java implementation method of the function.
	 */
	public final void setImplementation(
		String						p_implementation
	)
	{
		m_implementation	=	p_implementation;
	}

	/**
	 * Adds a new function signature and its return type to this function.
	 *
	 * @param	p_returnType			The sequence type of the return value of the function.
	 * @param	p_argumentTypes		The sequence types of the arguments of the function.
	 */
	public void addArgumentTypes(
		SequenceType				p_returnType,
		SequenceType[]	p_argumentTypes
	)
	{
		// A second empty signature is skipped so a function keeps at most one zero-argument
		// overload.
		if	(!m_isEmptySignature || p_argumentTypes.length != 0)
		{
			// Both arrays grow by one and stay parallel, so signature i keeps return type i; each
			// call copies, making repeated additions quadratic.
			SequenceType[][]	tmpSig	=	new SequenceType[m_signatures.length + 1][];

				// add the new params into a new array.
				System.arraycopy(m_signatures, 0, tmpSig, 0, m_signatures.length);
			m_signatures	=	tmpSig;
				// add the new return type at the end
			SequenceType[] tmpReturn = new SequenceType[m_signatures.length];
				System.arraycopy(m_returnType, 0, tmpReturn, 0, m_returnType.length);
			m_returnType = tmpReturn;

			// we add the new return type and signature
			m_returnType[m_signatures.length - 1] = p_returnType;
			m_signatures[m_signatures.length - 1] = p_argumentTypes;
			if	(!m_isEmptySignature)
			{
				m_isEmptySignature	=	p_argumentTypes.length == 0;
			}
		}
	}

	/**
	 * Sets if the function is abstract.
	 *
	 * @param p_isAbstract If true, the function is abstract.
	 */
	public final	void	setIsAbstract(
		boolean	p_isAbstract
	)
	{
		m_isAbstract	=	p_isAbstract;
	}

	/**
	 * If <code>true</code>, implicit arguments are accepted.
	 *
	 * @param	p_acceptsImplicit If true, implicit arguments are accepted.
	 */
	public final	void	setAcceptsImplicit(
		boolean	p_acceptsImplicit
	)
	{
		m_acceptsImplicit	=	p_acceptsImplicit;
	}

	/**
	 * If true, the function is implemented by the  {@link com.drabenix.xquery.functions.CustomCall}
	 * interface.
	 *
	 * @param p_value The value.
	 */
	public void setIsCustomCall(
			boolean p_value)
	{
		m_isCustomCall = p_value;
	}

    /**
     * Flag to check whether a user defined function is a module function.
     * By default all function are not module functions.
     *
     * @return True if the function is a module function. False else.
     */
    public boolean  isModuleFunction(
        )
    {
        return  false;
    }

    /**
     * Informational. A function is visible iff its access rights are public.
     * @return  True if the function is visible. False else.
     */
    public  boolean isVisible(
        )
    {
        return  getAccessRights() == AccessRights.PUBLIC;
    }
}
