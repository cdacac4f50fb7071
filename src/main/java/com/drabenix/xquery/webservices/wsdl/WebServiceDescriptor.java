/*
 * Represents one web-service operation as an overloadable XQuery function: every WSDInstance holds
 * one argument signature with its return type, output parts, extended-argument count,
 * implementation and extra ports. The constructor seeds the first instance, and overload merges
 * instances from another descriptor with the same name, either rejecting or recording signatures
 * that already exist. resolve must run before an instance counts as decorated, and getBase checks
 * the first instance's state to decide the return type. At translation, translateArgs and
 * translate each pick the matching instance and add Argument providers and then a WebServiceCall
 * to the execution plan.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.WebServiceCall;
import com.drabenix.xquery.webservices.transport.WebService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebServiceDescriptor
	extends FunctionDescriptor
	implements Decorator, Transformer
{
	/**
	 * One entry per accepted signature, with the constructor's instance first; every lookup scans
	 * this list in order and takes the first match.
	 */
	private final List<WSDInstance> m_instances;
	/**
	 * Set only through setPortName; getPortName, error messages in overload and addPort all read
	 * it, so it must be set before those calls.
	 */
	private QName m_portName;
	/**
	 * Guards resolve so that each instance is decorated at most once.
	 */
	private boolean m_isResolved;

	/**
	 * Shared by all descriptors and rebuilt by every constructor: a document holding an element
	 * named "result" of xs:anyType, which getBase puts into the first return-type slot.
	 */
	private static ImmutableSequenceType WEBSERVICE_RETURN_TYPE;
	/**
	 * Stands in for a null output array, so getOutput never returns null.
	 */
	private static final NamedSequenceType[] NO_PARTS = new NamedSequenceType[0];

	public WebServiceDescriptor(QueryRuntime runtime, XQueryExpression name, QName portType, NamedSequenceType[] arguments, int numExtendedArgs, NamedSequenceType[] output)
	{
		// The return type starts unresolved and wraps the argument parts; WSDInstance.decorate
		// replaces it with its resolved form.
		SequenceType returnType = new SequenceType(
			new Document(new UnresolvedWSDLReturnType(runtime, arguments)),
			-3);
		WSDInstance instance;

		WEBSERVICE_RETURN_TYPE
			= new ImmutableSequenceType(
				new Document(
					new Element(
						runtime.getNameTable().get(null, "result"),
						BaseAtomicType.XS_ANY_TYPE)),
				-3);
		addArgumentTypes(returnType, arguments);
		instance = new WSDInstance(returnType, arguments, numExtendedArgs, output);
		m_lexicalName = name;
		m_instances = new ArrayList<>();
		m_instances.add(instance);
		m_name = portType;
		// The descriptor registers itself in both inherited roles, matching the Decorator and
		// Transformer interfaces it implements.
		m_transformer = this;
		m_decorator = this;
	}

	/**
	 * The flag is set before the loop, so repeated or concurrent calls decorate nothing twice, and
	 * a decorate that throws is not retried by a later call.
	 */
	public final synchronized void resolve()
		throws TLException
	{
		if( !m_isResolved )
		{
			m_isResolved = true;
			for( Iterator iter = m_instances.iterator(); iter.hasNext(); )
				((WSDInstance) iter.next()).decorate();
		}
	}

	public void overload(QueryRuntime runtime, WebServiceDescriptor wsd)
		throws TLException
	{
		overload( runtime, wsd, false );
	}

	/**
	 * Each incoming instance is compared only with the instances present before the call, because
	 * numInstances is captured first. On a signature match the incoming instance is dropped: with
	 * confirmed, the other port is recorded on the existing instance, and otherwise an overload
	 * error is reported. For example, if this holds (int) and wsd holds (int) and (string), only
	 * (string) is appended.
	 */
	public void overload( QueryRuntime runtime, WebServiceDescriptor wsd, boolean confirmed )
		throws TLException
	{
		int numInstances = m_instances.size();

		for( Iterator inner = wsd.m_instances.iterator(); inner.hasNext(); )
		{
			WSDInstance instance2 = (WSDInstance) inner.next();
			NamedSequenceType[] signature = instance2.getArguments();
			boolean accept = true;

			// There is no break after a match, so a signature matching several existing instances
			// records a port or reports an error for each of them.
			for( int i=0; i<numInstances; i++ )
			{
				WSDInstance instance1 = m_instances.get(i);
				if( instance1.signatureMatches(signature) )
				{
					accept = false;
					if( confirmed )
					{
						instance1.addPort( wsd.m_portName );
					}
					else
					{
						runtime.error(
							WSDLException.wsdlFunctionOverloaded(
								toSignature(runtime, wsd, instance2),
								wsd.m_portName.toString(),
								toSignature(runtime, this, instance1),
								m_portName.toString()
							)
						);
					}
				}
			}
			if( accept )
				m_instances.add(instance2);
		}
	}

	/**
	 * The match is by argument count only, so among overloads of equal arity only the first
	 * receives the implementation. If no arity matches, the call does nothing.
	 */
	public void setWebServiceImplementation(WebService impl, int numArgs)
	{
		WSDInstance inst = null;
		Iterator i = m_instances.iterator();

		while( i.hasNext() )
		{
			inst = (WSDInstance) i.next();
			if( inst.getArguments().length == numArgs )
				break;
			else
				inst = null;
		}
		if( inst != null )
			inst.m_implementation = impl;
	}

	/**
	 * Uses the same arity lookup as setWebServiceImplementation and returns null when no instance
	 * has numArgs arguments.
	 */
	public WebService getWebServiceImplementation(int numArgs)
	{
		WSDInstance inst = null;
		Iterator i = m_instances.iterator();

		while( i.hasNext() )
		{
			inst = (WSDInstance) i.next();
			if( inst.getArguments().length == numArgs )
				break;
			else
				inst = null;
		}
		return (inst != null ? inst.m_implementation : null);
	}

	public void setPortName(QName portName)
	{
		m_portName = portName;
	}

	/**
	 * Dereferences m_portName, so setPortName must have been called.
	 */
	public CharArrayReference getPortName()
	{
		return m_portName.getClarkForm();
	}

	public final Iterator<WSDInstance> instances()
	{
		return m_instances.iterator();
	}

	/**
	 * With no instances this returns null. Otherwise it returns the virtual base, and if the first
	 * instance is still undecorated it first replaces only slot 0 of the inherited return types
	 * with the shared result type.
	 */
	public MetaReferenceSet getBase(ArgumentList args)
		throws TLException
	{
		Iterator it = m_instances.iterator();

		if( it.hasNext() )
		{
			if( !((WSDInstance) it.next()).isDecorated() )
			{
				// only the first return type slot is replaced
				if( 0 < m_returnType.length )
					m_returnType[0] = WEBSERVICE_RETURN_TYPE;
			}
			return StaticContext.getVirtualBase();
		}
		else
			return null;
	}

	/**
	 * Finds the instance that matches the call's argument expressions, then translates the regular
	 * arguments from the last one down to index 0, then the extended arguments from the final
	 * argument downwards. Each provider lands at its own index.
	 */
	public Provider[] translateArgs(ExecutionPlan plan,
									ArgumentList args,
									SequenceType[] types,
									SequenceType returnType,
									Provider context)
		throws TLException
	{
		WSDInstance cur = null;
		Iterator it = m_instances.iterator();

		while( it.hasNext() )
		{
			cur = (WSDInstance) it.next();
			if( cur.signatureMatches(args) )
				break;
			else
				cur = null;
		}
		assert cur != null : "FunctionDefinition.translateArgs(): Unable to find a matching signature";

		int numArgs = args.getCount();
		Argument[] argProviders = new Argument[numArgs];
		int numExtendedArgs = cur.m_extendedArgumentCount;
		// Index of the last regular argument; for example, 5 arguments with 2 extended give n = 2,
		// so indices 2, 1, 0 are translated and then 4, 3.
		int n = numArgs - numExtendedArgs - 1;

		// first translate the regular (non-extended) arguments
		for( int i=n; i>=0; i-- )
			translateArgument( plan, args, types, context, argProviders, i );

		// now translate the extended arguments
		n = numArgs - 1;
		for( int i=0; i<numExtendedArgs; i++ )
		{
			translateArgument( plan, args, types, context, argProviders, n );
			n--;
		}
		return argProviders;
	}

	/**
	 * Here the instance is matched on the providers' basic types rather than on the argument
	 * expressions. The call node gets the call's lexical name, this descriptor's name, the
	 * instance's argument and output parts, and a style flag, and it is added to the plan.
	 */
	public Provider translate(
		ExecutionPlan plan,
		ArgumentList args,
		Provider[] argProviders,
		SequenceType resultType,
		Provider context)
		throws TLException
	{
		WSDInstance cur = null;
		Iterator i = m_instances.iterator();

		while( i.hasNext() )
		{
			cur = (WSDInstance) i.next();
			if( cur.signatureMatches(argProviders) )
				break;
			else
				cur = null;
		}
		// The style flag depends only on whether the result type is a node type.
		int styleBit = resultType.isNode() ? 4 : 8;

		assert cur != null : "FunctionDefinition.translateArgs(): Unable to find a matching signature";
		return (Provider) plan.add(
			new WebServiceCall(
				args.getOwner().getLexicalValue(),
				m_name,
				argProviders,
				cur.getArguments(),
				styleBit,
				cur.getOutput()));
	}

	/**
	 * Translates one argument expression, wraps it in an Argument that carries the declared type,
	 * adds it to the plan and stores it at the same index.
	 */
	private static void translateArgument(ExecutionPlan plan,
										  ArgumentList args,
										  SequenceType[] types,
										  Provider context,
										  Provider[] argProviders,
										  int index)
		throws TLException
	{
		Sequence argSeq = args.argumentAt(index);
		Provider argProvider = argSeq.translate(plan, context);
		// Indexes past the declared types reuse the last one; for example, with 3 types, index 4
		// uses types[2].
		SequenceType argType = types[(index >= types.length) ? (types.length-1) : index];
		Argument arg = new Argument(
			args.getOwner().getLexicalValue(),
			argSeq.getLexicalValue(),
			argProvider,
			argType,
			FunctionCallExpression.argInputMode(argSeq));

		arg.setSource(2);
		// A runtime type check is requested only when the analysis says the static type does not
		// guarantee the declared one.
		if( AnalysisTools.isDynamicCheckRequired(argSeq.getSequenceType(), argType) )
			arg.requireDynamicTypeCheck();
		plan.add(arg);
		argProviders[index] = arg;
	}

	/**
	 * One signature of the operation. Its return, argument and output types stay unresolved until
	 * decorate runs.
	 */
	class WSDInstance
	{
		private SequenceType m_returnType;
		private final NamedSequenceType[] m_arguments;
		private final NamedSequenceType[] m_output;
		private boolean m_isDecorated;
		protected WebService m_implementation;
		private int m_extendedArgumentCount;
		/**
		 * Stays null until addPort; once it exists, it holds this descriptor's port followed by
		 * every confirmed duplicate's port.
		 */
		private List m_ports;

		private WSDInstance( SequenceType returnType,
							 NamedSequenceType[] arguments,
							 int numExtendedArgs,
							 NamedSequenceType[] output)
		{
			m_returnType = returnType;
			m_arguments = arguments;
			m_extendedArgumentCount = numExtendedArgs;
			m_output = ( output != null ? output : NO_PARTS );
		}

		final SequenceType getReturnType() { return m_returnType; }
		final NamedSequenceType[] getArguments() { return m_arguments; }
		final NamedSequenceType[] getOutput() { return m_output; }

		/**
		 * The argument counts must be equal first.
		 */
		final boolean signatureMatches(ArgumentList args)
		{
			SequenceType argType, type;
			boolean result = ( args.getCount() == m_arguments.length );

			if( result )
			{
				for( int i=0; i<m_arguments.length; i++ )
				{
					argType = args.argumentAt(i).getSequenceType();
					type = m_arguments[i];
					if( argType != null && type != null )
					{
						// Untyped arguments always match. Otherwise either type may derive from
						// the other, so both widening and narrowing are accepted, or the argument
						// matches as the call's static check allows (numeric promotion).
						if( !argType.isUntyped()
							&& !argType.isDerivedFrom(type)
							&& !type.isDerivedFrom(argType)
							&& !argType.argumentMatches(type, StaticContext.isNov2003()) )
						{
							result = false;
							break;
						}
					}
					else
					{
						// A missing type on either side accepts the whole signature at once, and
						// the later arguments are not examined.
						result = true;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * Compares each provider's basic type code with the basic type of the declared type's
		 * lowest common ancestor; subclassing in either direction counts as a match.
		 */
		final boolean signatureMatches(Provider[] args)
		{
			int argType, type;
			boolean result = ( args.length == m_arguments.length );

			if( result )
			{
				for( int i=0; i<m_arguments.length; i++ )
				{
					argType = args[i].getType();
					type = m_arguments[i].lowestCommonAncestor().getBasicType();
					if( !AnalysisToolsNov2005.subClassOf(argType, type)
						&& !AnalysisToolsNov2005.subClassOf(type, argType) )
					{
						result = false;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * overload uses this to compare declared signatures; derivation in either direction counts
		 * as the same signature.
		 */
		final boolean signatureMatches(SequenceType[] args)
		{
			SequenceType argType, type;
			boolean result = ( args.length == m_arguments.length );

			if( result )
			{
				for( int i=0; i<m_arguments.length; i++ )
				{
					argType = args[i];
					type = m_arguments[i];
					if( !argType.isDerivedFrom(type)
						&& !type.isDerivedFrom(argType) )
					{
						result = false;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * A missing return type defaults to item with the -2 occurrence code. The return type is
		 * reassigned from resolve, while argument and output parts are resolved in place.
		 */
		final SequenceType decorate()
			throws TLException
		{
			if( m_returnType == null )
				m_returnType = new SequenceType(
					Item.ITEM,
					-2);
			m_returnType = m_returnType.resolve();
			int len = m_arguments.length;
			for( int i=0; i<len; i++ )
				m_arguments[i].resolve();
			for( int i=0; i<m_output.length; i++ )
				m_output[i].resolve();
			m_isDecorated = true;
			return m_returnType;
		}

		final boolean isDecorated() { return m_isDecorated; }

		/**
		 * Becomes true once addPort has recorded a second port for this signature.
		 */
		final boolean isAmbiguous()
		{
			return ( m_ports != null ) && !m_ports.isEmpty();
		}

		final Iterator ports()
		{
			return ( m_ports == null ? (Iterator) NullIterator.getInstance()
									 : m_ports.iterator() );
		}

		/**
		 * The first call seeds the list with the enclosing descriptor's port. For example, with
		 * own port A, addPort(B) gives [A, B].
		 */
		final void addPort(QName port)
		{
			if( m_ports == null )
			{
				m_ports = new ArrayList();
				m_ports.add(m_portName);
			}
			m_ports.add(port);
		}
	}

	/**
	 * Builds the text used in overload errors: the lexical name, prefixed with {namespace} when
	 * the name has no colon and a namespace URI exists, then '(' and the arguments, formatted by
	 * formatArg with 1-based positions and separated by commas.
	 */
	private static String toSignature(QueryRuntime runtime, WebServiceDescriptor wsd, WSDInstance inst)
	{
		assert null != inst.m_arguments    : "WebServiceDescriptor::toSignature(): m_arguments is null.";
		assert null != inst.m_returnType   : "WebServiceDescriptor::toSignature(): m_returnType is null.";

		UnsyncStringBuffer sb = new UnsyncStringBuffer();
		CharArrayReference name = wsd.m_lexicalName;
		QName qName = wsd.m_name;
		NamedSequenceType[] args = inst.m_arguments;

		if( name.indexOf(':') < 0 && qName.getNamespaceURI() != null )
		{
			sb.append('{').append(qName.getNamespaceURI()).append('}');
		}
		sb.append(name);
		sb.append('(');
		switch( args.length )
		{
			case 0:
				break;

			case 1:
				formatArg(runtime, 1, args[0], sb);
				break;

			default:
				formatArg(runtime, 1, args[0], sb);
				for( int i=1; i<args.length; i++ )
				{
					sb.append(",");
					formatArg(runtime, i+1, args[i], sb);
				}
				break;
		}
		return sb.toString();
	}
}
