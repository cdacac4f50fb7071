/*
 * Represents a user-defined XQuery function as a descriptor that holds one FDInstance per argument
 * count, each with its own body, return type and argument variables. compile runs the static
 * pipeline in a fixed order (decorate, inline, simplifyFunctionBodies, resolveReturnTypes) and
 * uses the static context's prolog-item set to detect circular dependencies. Call sites pick an
 * instance by arity alone. simplify may replace a call with a static or inlined body, while
 * translate and compose emit a UDFCall provider, wrapped in an ArgumentCheck when the body's type
 * does not fit the return type. createExecutionPlan builds each instance's callable plan once,
 * binds argument providers from slot 4 up and caches the method descriptor that getDescriptor
 * hands to UDFCall.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.prolog.PrologItem;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.UDFExecutionPlan;
import com.drabenix.xquery.plan.physical.ArgumentProvider;
import com.drabenix.xquery.plan.physical.EndTextNode;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Temporary;
import com.drabenix.xquery.plan.physical.functions.AbstractCall;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.ArgumentCheck;
import com.drabenix.xquery.plan.physical.functions.DeepCopy;
import com.drabenix.xquery.plan.physical.functions.UDFCall;
import com.drabenix.xquery.plan.physical.functions.UDFSingleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as its own decorator, transformer and simplifier, and for some return types as
 * its composer, so the inherited descriptor dispatch comes back to the methods below.
 */
public class FunctionDefinition
    extends FunctionDescriptor
    implements Decorator, Simplifier, Transformer, PrologItem, Composer
{
    private final XQueryArtifact m_artifact;
    /**
     * Holds one entry per argument count, since overload reports a redeclaration for an existing
     * count. Its positions line up with the inherited m_signatures and m_returnType arrays because
     * addArgumentTypes is always called just before each add.
     */
    protected final List<FDInstance> m_instances;
    /**
     * Once decorationComplete sets this, incrementInvocationCount stops counting. The counts that
     * inline later uses to decide on copying are therefore frozen at that point.
     */
    private boolean m_decorationComplete;
    /**
     * Makes compile run the pipeline only once, even though resolve calls compile again.
     */
    private boolean m_isCompiled;
    /**
     * Copied into every instance; a module function instance is never inlineable and always gets
     * an execution plan.
     */
    private boolean m_isModuleFunction;
    private int m_order;
    
	public FunctionDefinition(XQueryArtifact p_artifact,
							  QName p_name,
							  List<ArgumentVariable> p_arguments,
							  Sequence p_expression,
							  SequenceType p_returnType,
							  boolean p_isModuleFunction,
							  int p_order)
    	throws TLException
    {
        // Delegates with p_isExternal false.
        this(p_artifact, p_name, p_arguments, p_expression, p_returnType, p_isModuleFunction, false, p_order);
    }

	public FunctionDefinition(XQueryArtifact p_artifact,
			  QName p_name,
			  List<ArgumentVariable> p_arguments,
			  Sequence p_expression,
			  SequenceType p_returnType,
			  boolean p_isModuleFunction,
			  boolean p_isExternal,
			  int p_order)
		throws TLException
	{
		m_artifact    = p_artifact;
		m_instances   = new ArrayList<FDInstance>();
		m_name        = p_name;
		// Built once with signature index 0 and shared by overloads added later; each call also
		// carries the matching instance's descriptor.
		m_implementation = buildMethodName(p_name, 0, p_isExternal);
		m_decorator   = this;
		m_transformer = this;
		m_isCompiled  = false;
		m_isModuleFunction = p_isModuleFunction;
		m_order = p_order;

		FDInstance s = new FDInstance(p_expression, p_returnType, p_arguments, m_isModuleFunction);
		// Must stay just before the add below so that signature positions in the inherited arrays
		// match positions in m_instances, which setLexicalValue and getLexicalValue rely on.
		addArgumentTypes(p_returnType, s.getArguments());
		m_instances.add(s);

		// A single atomic return type gets no composer and goes through translate only. A node
		// type or a possibly multiple type is composed through compose.
		if (!p_returnType.isSingle() || p_returnType.isNode())
		{
			setComposer(this);
		}
	}

    /**
	 * @return Returns the order.
	 */
	public int getOrder()
    {
		return m_order;
	}

	/**
	 * Re-entry is detected through the shared prolog-item set. If this definition is already in
	 * the set, compilation is in progress further up the call stack. Finding it there is an error
	 * only when a variable also sits in the set, so functions that merely call each other
	 * recursively pass.
	 */
	public void compile()
        throws TLException
    {
        StaticContext s = StaticContext.getInstance();
        Set        t = s.getPrologItems();

        if (!(t.contains(this)))
        {
            // Added before the pipeline and removed after it, so a reference back to this function
            // while it is being decorated or inlined takes the else branch.
            t.add(this);

            if (!m_isCompiled)
            {
                // Decoration must come first, because it resolves argument and return types and
                // sets the body's base. Inlining and simplification work on the decorated body,
                // and resolveReturnTypes reads the body's sequence type.
                s.beginPrologItem(this);
                decorate(s);
                inline(null);
                simplifyFunctionBodies();
                resolveReturnTypes(s);
                m_isCompiled = true;
                s.endPrologItem(this);
            }

            t.remove(this);
        }
		else
		{
			for (PrologItem i : (Set<PrologItem>)t)
			{
				if (i.isVariable())
				{
					StaticContext tl = StaticContext.getInstance();
					tl.error(StaticException.circularFunction());
				}
			}
		}
    }

	public boolean isVariable()
	{
		return false;
	}
	
	/**
	 * Returns null when no instance has the call's argument count.
	 */
	public MetaReferenceSet getBase(ArgumentList p_arguments)
		throws TLException
	{
		MetaReferenceSet base = null;
		
		for (FunctionDefinition.FDInstance i : m_instances)
		{
			if (i.signatureMatches(p_arguments.getCount()))
			{
				base = i.getBase(StaticContext.getInstance());
				break;
			}
		}
		
		return base;
	}
	
    /**
     * Returns null, which leaves the call in place, when no instance matches the count or when the
     * matching instance produces no replacement.
     */
    public Sequence simplify(ArgumentList p_arguments)
        throws TLException
    {
        Iterator         t = m_instances.iterator();
        StaticContext s = StaticContext.getInstance();

        while (t.hasNext())
        {
            FunctionDefinition.FDInstance i    = (FunctionDefinition.FDInstance)t.next();

            if (i.signatureMatches(p_arguments.getCount()))
            {
                return i.simplify(p_arguments, s);
            }
        }

        return null;
    }

    public Provider[] translateArgs(ExecutionPlan      p_plan,
        ArgumentList                         p_arguments,
        SequenceType[]                       p_requiredTypes,
        SequenceType                         p_returnType,
        Provider                             p_consumer)
        throws TLException
    {
        return null;
    }

    /**
     * Selects the instance by the number of argument providers, not by their types. Here
     * actualType is the instance's declared return type and declaredType is the type computed for
     * the body.
     */
    public Provider translate(ExecutionPlan      p_plan,
        ArgumentList                         p_arguments,
        Provider[]                           p_args,
        SequenceType                         p_returnType,
        Provider                             p_consumer)
        throws TLException
    {
        FDInstance                      instance = null;

        for (FunctionDefinition.FDInstance i : m_instances)
        {
            if (i.signatureMatches(p_args))
            {
                instance = i;
                break;
            }
        }

        assert instance != null : "FunctionDefinition.translateArgs(): Unable to find a matching signature";

        
        SequenceType actualType = instance.getReturnType();
        SequenceType declaredType = instance.m_functionBody.getSequenceType();
        
        Provider result = new UDFCall(p_arguments.getOwner().getLexicalValue(),
                                            instance.getDescriptor(),
                                            m_implementation,
                                            p_args,
                                            actualType);
        // An atomized call reads its result back as typed values.
        if (p_arguments.getOwner().isFNDataApplied())
            result.require(1);

		// The call is added to the plan before any check is wrapped around it, so the
		// ArgumentCheck consumes a provider the plan already holds.
		p_plan.add(result);
		
		// An ArgumentCheck is added when the body type is not derived from the return type, or
		// when the occurrence indicators need a run-time check. Its flag says whether the value is
		// atomic, taken as not a node.
		if (!declaredType.isDerivedFrom(actualType, false) ||
			AnalysisTools.occurrenceRequiresCheck(declaredType, actualType))
		{
			result = new ArgumentCheck(result.getLexicalForm(),
									   result.getLexicalForm(),
									   result,
									   actualType,
									   !actualType.isNode(),
									   true);
			
			p_plan.add(result);
		}

        return result;
    }

    public void compose(ExecutionPlan p_plan,
        ArgumentList                         p_arguments,
        Provider[]                           p_predecessors,
        SequenceType                         p_returnType,
        Provider                             p_consumer)
        throws TLException
    {
        Provider result = translate(p_plan, p_arguments, p_predecessors, p_returnType, p_consumer);
        // A provider that need not be exhausted is marked for direct composition, unless it is
        // atomized or gives atomics only into a constructor (stored as text there, so they join
        // the constructor's text); any other provider is stored through the owning expression.
        if (!(result.mustBeExhausted()) && !p_arguments.getOwner().isFNDataApplied()
            && !(p_plan.isInConstructorExpresssion() && !p_returnType.isNode()))
        {
            // markAsDirectComposition exists only on AbstractCall, so the provider translate
            // returned must be one on this path.
            assert (result instanceof AbstractCall);
            ((AbstractCall)result).markAsDirectComposition();
        }
		else
		{
			Expression.store(p_arguments.getOwner(), p_plan, result);
		}
    }

    public void resolve()
        throws TLException
    {
        // compile does the work only the first time, so repeated resolution costs nothing.
        compile();
    }

    public boolean isUserDefined()
    {
        return true;
    }

	public XQueryArtifact getArtifact()
	{
		return m_artifact;
	}
	
    /**
     * Builds one standalone plan per instance. Each plan holds a UDFCall that takes as arguments
     * the providers set on the instance's argument variables; createExecutionPlan is the code that
     * sets them.
     */
    public List<ExecutionPlan> translateAll()
        throws TLException
    {
        List          results = new ArrayList();
        Iterator         t = m_instances.iterator();

        while (t.hasNext())
        {
            FunctionDefinition.FDInstance i               = (FunctionDefinition.FDInstance)t.next();
            ExecutionPlan                   p                  = new ExecutionPlan();
            ArgumentVariable[]                              variables    =
                i.getArgumentVariables();
            Provider[]                           arguments =
                new Provider[variables.length];
            String                          descriptor =
                i.getDescriptor();

            for (int j = 0; j < variables.length; j++)
            {
                arguments[j] = variables[j].getProvider();
            }

            p.add(new UDFCall(i.getExpression(),
                                    descriptor,
                                    m_implementation,
                                    arguments,
                                    i.getReturnType()));
            results.add(p);
        }

        return results;
    }

    /**
     * Replaces each instance's body with its inlined form. compile passes a null context here.
     */
    public final void inline(MetaReferenceSet p_context)
        throws TLException
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            i.inlineBody(p_context);
        }
    }

    /**
     * Returns false when no instance has that argument count.
     */
    public boolean isRecursive(int p_count)
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            if (i.signatureMatches(p_count))
            {
                return i.isRecursive();
            }
        }

        return false;
    }

    public final boolean isRecursive(ArgumentList p_arguments)
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            if (i.signatureMatches(p_arguments))
            {
                return i.isRecursive();
            }
        }

        return false;
    }

    /**
     * Adds another arity. An existing instance with the same argument count is reported as a
     * redeclaration through the static context before the new instance is built.
     */
    public void overload(SequenceType              p_returnType,
                  ArgumentVariable[]                          p_arguments,
                  Sequence                   p_expr)
        throws TLException
    {
        Iterator         t = m_instances.iterator();
        StaticContext s = StaticContext.getInstance();

        while (t.hasNext())
        {
            FunctionDefinition.FDInstance i = (FunctionDefinition.FDInstance)t.next();
            
            if (i.signatureMatches(p_arguments))
            {
                s.error(StaticException.functionRedeclared(getName().toString(),
                                                                 p_arguments.length));
            }
        }

        FunctionDefinition.FDInstance instance  =
            new FDInstance(p_expr, p_returnType, p_arguments, m_isModuleFunction);
        
        // Keeps the inherited signature arrays in step with m_instances, as in the constructor.
        addArgumentTypes(p_returnType, instance.getArguments());
        m_instances.add(instance);
    }

    /**
     * Decorates every instance and copies each resolved return type into the inherited return-type
     * array. The slot is found by matching the signature length. With instances of arity 1 and 2,
     * for example, the arity-2 instance's type, ITEM_STAR when none was declared, goes to the slot
     * whose signature has length 2.
     */
    public final void decorate(StaticContext p_context)
        throws TLException
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            SequenceType returnType = i.decorate(p_context);
            
            // Update the return type with the real one.
            for (int j = 0; j < m_returnType.length; j++)
            {
                if (m_signatures[j].length == i.getArgumentVariables().length)
                {
                    m_returnType[j] = returnType;
                    break;
                }
            }
        }
    }

    /**
     * Freezes the invocation counts; see incrementInvocationCount.
     */
    public final void decorationComplete()
    {
        m_decorationComplete = true;
    }
    
    /**
     * Determinism is the AND over all instances. With one deterministic body and one
     * non-deterministic body, markDeterminism receives false for the whole definition.
     */
    public void simplifyFunctionBodies()
        throws TLException
    {
        boolean          isDeterministic = true;
        Iterator         t               = m_instances.iterator();
        StaticContext s               =
            StaticContext.getInstance();

        while (t.hasNext())
        {
            FunctionDefinition.FDInstance i               = (FunctionDefinition.FDInstance)t.next();

            i.simplifyBody(s);
            isDeterministic &= i.isDeterministic();
        }

        markDeterminism(isDeterministic);
    }

    public void resolveReturnTypes(StaticContext p_context)
        throws TLException
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            i.validateReturnTypes(p_context);
        }
    }

    /**
     * May build the matching instance's execution plan as a side effect, because
     * FDInstance.getDescriptor creates the plan when no descriptor is cached yet. Returns null
     * when no arity matches.
     */
    public String getDescriptor(ArgumentList p_actual)
        throws TLException
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            if (i.signatureMatches(p_actual))
            {
                return i.getDescriptor();
            }
        }

        return null;
    }

    /**
     * Only the number of types is compared; the types themselves are ignored.
     */
    public CharArrayReference getExpression(SequenceType[] p_types)
        throws TLException
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            if (p_types.length == i.getArguments().length)
            {
                return i.getExpression();
            }
        }

        return null;
    }

    /**
     * Relies on index i of m_signatures naming the same arity as index i of m_instances.
     */
    public final void setLexicalValue(int p_count, CharArrayReference reference)
    {
        for (int i = 0; i < m_signatures.length; i++)
        {
            if (m_signatures[i].length == p_count)
            {
                m_instances.get(i).m_lexical = reference;
            }
        }
    }

    public final CharArrayReference getLexicalValue(int p_count)
    {
        for (int i = 0; i < m_signatures.length; i++)
        {
            if (m_signatures[i].length == p_count)
            {
                return m_instances.get(i).m_lexical;
            }
        }

        // Returns NULL_REFERENCE rather than null when no instance has that count.
        return CharArrayReference.NULL_REFERENCE;
    }

    /**
     * Produces plans only for module functions, recursive instances and instances that are not
     * inlineable; every other instance yields no plan here. Each plan is built at most once per
     * instance.
     */
    public UDFExecutionPlan[] getExecutionPlans(StaticContext p_context,
                                                          CharArrayReference              p_key)
        throws TLException
    {
        assert (p_context.getErrorCount() == 0) :
            "Error: Plan generation should not occur when there are errors";

        Iterator               t     = m_instances.iterator();
        List returnPlans = new ArrayList();

        while (t.hasNext())
        {
            FunctionDefinition.FDInstance i = (FunctionDefinition.FDInstance)t.next();

            if (isModuleFunction() ||
                i.isRecursive() ||
                !i.isInlineable())
            {
                returnPlans.add(i.createExecutionPlan(p_key));

            }
        }

        UDFExecutionPlan[]                          results =
            new UDFExecutionPlan[returnPlans.size()];

        returnPlans.toArray(results);

        return results;
    }
    
    public Simplifier getSimplifier()
    {
    	return this;
    }
    
	/**
	 * Counts only until decoration is complete. Calls from the query body and calls from other
	 * function bodies are kept apart, and getInvocationCount combines them.
	 */
	public void incrementInvocationCount(ArgumentList p_arguments,
											boolean p_isQueryInvocation)
	{
		if (!(m_decorationComplete))
		{
			Iterator    t = m_instances.iterator();
	
			while (t.hasNext())
			{
				FunctionDefinition.FDInstance i = (FunctionDefinition.FDInstance)t.next();
		
				if (i.signatureMatches(p_arguments))
				{
					i.incrementInvocationCount(p_isQueryInvocation);
					break;
				}
			}
		}
	}
	
    /**
     * Marks only the instance with that argument count.
     */
    public void markAsRecursive(int p_count)
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            if (i.signatureMatches(p_count))
            {
                i.markAsRecursive();
            }
        }
    }

    /**
     * Returns the expansion for the instance whose arity matches the call.
     */
    public Sequence inline(ArgumentList      p_arguments,
                                       MetaReferenceSet       p_base)
        throws TLException
    {
        StaticContext s = StaticContext.getInstance();

        for (FunctionDefinition.FDInstance i : m_instances)
        {
            if (i.signatureMatches(p_arguments))
            {
                return i.inline(s, p_base, p_arguments);
            }
        }

        // No instance has the same number of arguments: the call stays, and its simplify reports
        // the mismatch.
        return null;
    }

    /**
     * Inlines every body with a null context, as inline(null) does.
     */
    public final void inlineAll()
    	throws TLException
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            i.inlineBody(null);
        }
    }

    /**
     * Any later simplifyBody on these instances does nothing.
     */
    public void markAsSimplified()
    {
        for (FunctionDefinition.FDInstance i : m_instances)
        {
            i.markSimplified();
        }
    }

    public final boolean isModuleFunction()
    {
        return m_isModuleFunction;
    }
    
    
    //
    // Implementation
    //

    protected String buildMethodName(QName p_name, int p_signatureIndex, boolean p_isExternal)
    {
    	// Concatenates the prefix, the name's unique id, an underscore and the index. A unique id
    	// of 42 at index 0 gives "udf42_0".
    	return new StringBuffer(UDF_BASIS).append(p_name.getUniqueId()).append('_').append(p_signatureIndex).toString();
    }
    
	protected static final String UDF_BASIS = "udf";

    /**
     * Holds one arity of the function. As an inner class it reads the outer m_name and
     * m_implementation when building its plan.
     */
    public class FDInstance
    {
    	/**
    	 * Set through the outer setLexicalValue. It stays null when setLexicalValue is never
    	 * called for this arity.
    	 */
    	private CharArrayReference     m_lexical;
        /**
         * Replaced in place by inlineBody and simplifyBody, so it always holds the latest form of
         * the body.
         */
        private Sequence            m_functionBody;
        /**
         * May be null until decorate replaces it with ITEM_STAR or with the resolved declared
         * type.
         */
        private SequenceType            m_returnType;
        private final SequenceType[]    m_arguments;
        /**
         * Set by getBase, setBaseReferenceSet and validateReturnTypes. getBase puts the virtual
         * base here while the body is undecorated.
         */
        private MetaReferenceSet         m_baseReferenceSet;
        private ArgumentVariable[] m_argumentVariables;
        /**
         * Calls from the query body; the next field counts calls from other function bodies.
         */
        private int                     m_invocationCount;
        private int                     m_udfInvocationCount;
        private boolean                 m_isRecursive;
        private boolean                 m_isSimplified;
        /**
         * Cached from the execution plan; getDescriptor builds the plan when this is still null.
         */
        private String                  m_descriptor;
        private UDFExecutionPlan        m_executionPlan;
        /**
         * Counts how many times inline has run, to decide whether this expansion gets its own copy
         * of argument values.
         */
        private int     				m_copyCount;
        private boolean					m_isModuleFunction;

        /**
         * Rejects duplicate argument names by setting one bit per name's unique id. For f($a, $a),
         * the second $a finds its bit already set and an error is reported.
         */
        private FDInstance(Sequence            p_expression,
                           SequenceType                    p_returnType,
                           List<ArgumentVariable> p_arguments,
                           boolean							p_isModuleFunction)
                    throws TLException
        {
			m_functionBody   = p_expression;
			m_returnType     = p_returnType;
			m_arguments      = new SequenceType[p_arguments.size()];
			m_argumentVariables = new ArgumentVariable[p_arguments.size()];
			m_isModuleFunction = p_isModuleFunction;
			BitVector alreadyDefined = new BitVector();

			for (int i = 0; i < m_arguments.length; i++)
			{
				ArgumentVariable variable = p_arguments.get(i);
				QName name = variable.getName();
				int uniqueId = name.getUniqueId();

				if (alreadyDefined.test(uniqueId))
				{
					StaticContext s = StaticContext.getInstance();
					s.error(StaticException.multipleUdfArgumentsWithSameName(getName().toString(),
																						name.toString()));
				}
				else
				{
					alreadyDefined.set(uniqueId);
				}

				// The new SequenceType gets the argument's local name as its alias and is stored
				// on the variable as well as in m_arguments, so both hold the same object.
				SequenceType type = new SequenceType(variable.getSequenceType());

				type.setAlias(variable.getName().getLocalName());
				variable.setSequenceType(type);
				m_argumentVariables[i] = variable;
				m_arguments[i] = variable.getSequenceType();
			}
		}

        /**
         * Used by overload. It does not check for duplicate names and keeps the caller's array as
         * its argument variables.
         */
        private FDInstance(Sequence            p_expression,
                           SequenceType                    p_returnType,
                           ArgumentVariable[]                             p_arguments,
                           boolean							p_isModuleFunction)
        {
			m_functionBody   = p_expression;
			m_returnType     = p_returnType;
			m_arguments      = new SequenceType[p_arguments.length];
			m_argumentVariables = p_arguments;
			m_isModuleFunction = p_isModuleFunction;

			for (int i = 0; i < m_arguments.length; i++)
			{
				SequenceType type = new SequenceType(p_arguments[i].getSequenceType());

				type.setAlias(p_arguments[i].getName().getLocalName());
				p_arguments[i].setSequenceType(type);
				m_arguments[i] = p_arguments[i].getSequenceType();
			}
		}

        public final boolean isDeterministic()
        {
            return !(m_functionBody.is(8));
        }

        final void inlineBody(MetaReferenceSet p_context)
            throws TLException
        {
            m_functionBody = m_functionBody.inline(p_context);
        }
        
        final QName getName()
        {
            return FunctionDefinition.this.getName();
        }

        public final SequenceType getReturnType()
        {
            return m_returnType;
        }

        final SequenceType[] getArguments()
        {
            return m_arguments;
        }

        /**
         * Builds the execution plan, keyed by the query class name, when no descriptor is cached,
         * because the descriptor comes from the plan.
         */
        public String getDescriptor()
            throws TLException
        {
            if (m_descriptor == null)
            {
                createExecutionPlan(StaticContext.getInstance().getQueryClassName());
            }

            return m_descriptor;
        }

        final ArgumentVariable[] getArgumentVariables()
        {
            return m_argumentVariables;
        }

        /**
         * When this instance is already on the function stack, the call is recursive. Every
         * instance the context's iterator yields, up to and including this one, is then marked
         * recursive.
         */
        public MetaReferenceSet getBase(StaticContext p_context)
        {
            if (p_context.isInFunctionStack(this))
            {
				Iterator j = p_context.functionsInContext();
				
				while (j.hasNext())
				{
					FDInstance i = (FDInstance)j.next();
					i.markAsRecursive();
					
					if (i == this)
					{
						break;
					}
				}
            }

            // A body that has no sequence type yet has not been decorated, so the virtual base is
            // used in its place.
            // (read the field: getSequenceType() asserts it is set)
            if (m_functionBody instanceof Expression ? ((Expression) m_functionBody).m_sequenceType == null
                : m_functionBody.getSequenceType() == null)
            {
                m_baseReferenceSet = StaticContext.getVirtualBase();
            }

            return m_baseReferenceSet;
        }

        public void setBaseReferenceSet(MetaReferenceSet p_base)
        {
            m_baseReferenceSet = p_base;
        }

        /**
         * All signatureMatches overloads compare argument counts only, never types.
         */
        final boolean signatureMatches(ArgumentList p_arguments)
        {
            return m_arguments.length == p_arguments.getCount();
        }

        final boolean signatureMatches(int p_count)
        {
            return m_arguments.length == p_count;
        }

        public final boolean signatureMatches(Provider[] p_arguments)
        {
            return m_arguments.length == p_arguments.length;
        }

        /**
         * Pushes this instance on the function stack so that getBase can detect recursion during
         * decoration. It binds the arguments only while the body's setBase runs, then removes the
         * bindings and pops the stack. A missing return type becomes ITEM_STAR.
         */
        final SequenceType decorate(StaticContext p_context)
            throws TLException
        {
			p_context.addToFunctionStack(this);
            m_returnType = m_returnType == null ? ImmutableSequenceType.ITEM_STAR : m_returnType.resolve();
            
            int length = m_argumentVariables.length;

            for (int i = 0; i < length; i++)
            {
                ArgumentVariable p = m_argumentVariables[i];
                p.resolveSequenceType();
                p_context.setBinding(p);
            }

            m_functionBody.setBase(null, true, null, new Stack());

            for (int i = 0; i < m_argumentVariables.length; i++)
            {
                p_context.removeBinding(m_argumentVariables[i].getName());
            }

			p_context.endCurrentFunction();

			return m_returnType;
        }

        /**
         * The flag is set before simplifying, so a recursive path that reaches this instance again
         * during simplification does not simplify the body a second time.
         */
        final void simplifyBody(StaticContext p_context)
            throws TLException
        {
            if (!m_isSimplified)
            {
                m_isSimplified = true;
                m_functionBody = m_functionBody.simplify();
            }
        }

        /**
         * When the return type's node type is 16, the body is first told to apply fn:data. The
         * body's type is then matched against the return type, using the rules selected by the
         * static context's Nov2003 flag. A mismatch is reported as a type error.
         */
        final void validateReturnTypes(StaticContext p_context)
            throws TLException
        {
            boolean isNov2003 = StaticContext.isNov2003();
			boolean callsFnData = m_returnType.getNodeType() == 16;

			if (callsFnData)
			{
				m_functionBody.callFnData();
			}

			SequenceType bodyType = m_functionBody.getSequenceType();
			if (!bodyType.argumentMatches(m_returnType, isNov2003))
			{
				p_context.error(StaticException.typeMismatch(bodyType.toString(), m_returnType.toString()));
			}

            // A node-typed body supplies its own meta information as the base reported to callers.
            if (bodyType.isNode())
            {
                m_baseReferenceSet = m_functionBody.getMetaInfo();
            }
        }

        final boolean signatureMatches(ArgumentVariable[] p_arguments)
        {
            return m_arguments.length == p_arguments.length;
        }

        /**
         * Builds and caches the plan on first use, and records the method descriptor that UDFCall
         * needs.
         */
        public final UDFExecutionPlan createExecutionPlan(CharArrayReference p_key)
            throws TLException
        {
            if (m_executionPlan == null)
            {
                ArgumentVariable[]     arguments      =
                    m_argumentVariables;
                boolean                      isNonMultipleAtomicReturnType = isNonMultipleAtomic(m_returnType);

                m_executionPlan =
                    new UDFExecutionPlan(m_name.getLocalName(),
                                               m_implementation,
                                               m_arguments,
                                               m_returnType,
                                               m_isRecursive);

                m_descriptor = m_executionPlan.getMethodDescriptor();

                // Argument slots start at index 4.
                int argIndex = 4;
                ArgumentVariable                    variable;
                
                for (int i = 0; i < arguments.length; i++)
                {
                    variable = arguments[i];

                    boolean isNonMultipleAtomic = isNonMultipleAtomic(variable.getSequenceType());

                    Provider provider   =
                        new ArgumentProvider(variable.getLexicalValue(),
                                                   (short)argIndex++,
                                                   variable.getName(),
                                                   isNonMultipleAtomic,
                                                   variable.getBasicType(),
                                                   variable.mayBeMultiple());

                    m_executionPlan.add(provider);

                    // A provider that is not a singleton is wrapped in a Temporary, and the
                    // wrapper becomes the variable's provider, so uses of the argument inside the
                    // body read through it.
                    if (!provider.isSingleton())
                    {
                        provider = new Temporary(new XQueryExpression(variable.getName().getClarkForm()), provider, 0);
                        m_executionPlan.add(provider);
                    }

                    variable.setProvider(provider);
                }

				// A single atomic result is translated and passed through UDFSingleton and
				// DeepCopy. Any other result is composed directly into the plan. Both paths end
				// with an EndTextNode.
				if (isNonMultipleAtomicReturnType)
				{
					Provider result = m_functionBody.translate(m_executionPlan, null);
					int returnBasicType = m_returnType.getBasicType();
					boolean isSingletonLoaded = false;

					// Only a result that is not a singleton may get an occurrence check, built as
					// an Argument with two error codes. UDFSingleton is told whether that check
					// was added.
					if (!result.isSingleton())
					{
						if (AnalysisTools.occurrenceRequiresCheck(m_functionBody.getSequenceType(), m_returnType))
						{
							isSingletonLoaded = true;
                            m_executionPlan.add(new Argument(new XQueryExpression(getLiteralName()),
                                                                   result.getLexicalForm(),
                                                                   result,
                                                                   m_returnType.getItemType(),
                                                                   m_returnType.getOccurrenceIndicator(),
                                                                   0,
                                                                   "xq-dynamic-10021",
                                                                   "xq-dynamic-10022"));
						}
					}
					// A singleton is converted to the declared type as well.
					m_executionPlan.add(new UDFSingleton(result, returnBasicType, isSingletonLoaded));
                    m_executionPlan.add(new DeepCopy(returnBasicType));
				}
				else
				{
					m_functionBody.compose(m_executionPlan, null);
				}

				m_executionPlan.add(new EndTextNode(true));
            }

            return m_executionPlan;
        }
        
        /**
         * xs:integer qualifies; every node type, and every type that may hold several items, does
         * not.
         */
        private boolean isNonMultipleAtomic(SequenceType p_sequenceType)
        {
			return !p_sequenceType.isNode() && !p_sequenceType.mayBeMultiple();
		}

        /**
         * A recursive instance is never replaced. Otherwise a static body, or an inlineable body
         * outside the processing of a function body, is returned; null keeps the call.
         */
        final Sequence simplify(ArgumentList p_arguments,
                                             StaticContext p_context)
            throws TLException
        {
            Sequence                  result      = null;

            if (!m_isRecursive)
            {
                simplifyBody(p_context);

                // A static body can replace the call, without argument binding (simplified, since
                // a module function's body is read back unsimplified); otherwise inlining happens
                // only outside a function body being processed.
                if (m_functionBody.isStatic())
                {
                    result = m_functionBody.simplify();
                }
                else if (!p_context.isProcessingUDF() &&
                         isInlineable())
                {
                    result = inline(p_context, null, p_arguments);
                }
            }

            return result;
        }

        /**
         * Expands the body for one call site. The arguments are bound while the body is copied,
         * then each argument is wrapped around the copy in an InlinedUDFExpression, and a non-node
         * result is cast to the return type. When the instance is not inlineable, the original
         * body is still inlined with p_base, but null is returned.
         */
        final Sequence inline(StaticContext p_context,
                                          MetaReferenceSet p_base,
                                          ArgumentList             p_callArgs)
            throws TLException
        {
            Sequence       inliner        = m_functionBody;
            List<InlinedUDFExpression> overriders = null;
            boolean                        needsCopy      = false;
            
            m_copyCount++;
			int invocationCount = getInvocationCount();
			// Every expansion except the last counted invocation copies argument values. With
			// three invocations, the first and second expansions (copy counts 1 and 2) copy and
			// the third does not; a single invocation never copies.
			needsCopy = invocationCount > 1 && m_copyCount < invocationCount;
            boolean isInlineable = isInlineable();

            if (isInlineable)
            {
                overriders = new ArrayList<InlinedUDFExpression>();

				UDFToken token = new UDFToken(this, p_callArgs, p_callArgs.getOwner().getLexicalValue());
                int                            length    =
                    m_argumentVariables.length;

                for (int i = 0; i < length; i++)
                {
                    p_context.setBinding(m_argumentVariables[i]);
                }

                inliner = m_functionBody.copy(); 

                for (int i = 0; i < length; i++)
                {
                    p_context.removeBinding(m_argumentVariables[i].getName());
                }

                // The wrappers are applied from the last argument to the first, so the first
                // argument's wrapper ends up outermost.
                for (int i = m_argumentVariables.length - 1; i >= 0; i--)
                {
                    inliner = new InlinedUDFExpression(token,
                                                             i,
                                                             inliner,
                                                             m_argumentVariables[i],
                                                             needsCopy);
                    overriders.add((InlinedUDFExpression)inliner);
                }
                
                if (!m_returnType.isNode())
                {
                	inliner = new CastExpression(p_callArgs.getOwner().getLexicalValue(), true, m_returnType, inliner, true);
                }
            }

            // Overrides are active only while the wrapped body is inlined and are ended right
            // after, so argument substitution does not outlive this expansion.
            if (overriders != null)
            {
                for (InlinedUDFExpression s : overriders)
                {
                    s.beginOverride();
                }
            }

            Sequence inlinedBody = inliner.inline(p_base);

            if (overriders != null)
            {
                for (InlinedUDFExpression s : overriders)
                {
                    s.endOverride();
                }
            }

            return isInlineable ? inlinedBody : null;
        }
        
        public boolean isInvoked()
        {
			return m_invocationCount > 0 || m_udfInvocationCount > 0;
        }

		/**
		 * Returns zero when the query body never calls this instance, even if other functions do.
		 * Otherwise it returns the sum: 2 query calls plus 3 calls from functions gives 5.
		 */
		final int getInvocationCount()
		{
			return m_invocationCount == 0 ? 0 : m_invocationCount + m_udfInvocationCount;
		}

        final void markAsRecursive()
        {
            m_isRecursive = true;
        }

        public final boolean isRecursive()
        {
            return m_isRecursive;
        }

        /**
         * A module function instance is never inlineable. Any other instance is inlineable unless
         * it is recursive or the BLOCK_INLINING option is set; the option defaults to false.
         */
        public boolean isInlineable()
        	throws TLException
        {
            if (!m_isModuleFunction)
            {
				return !isRecursive() && 
					!XQueryOptions.getBooleanOption(StaticContext.getInstance(), XQueryOptions.BLOCK_INLINING, false);
            }
            else
            {
            	return false;
            }
        }

        public void markSimplified()
        {
            m_isSimplified = true;
        }

        final void incrementInvocationCount(boolean p_isQueryInvocation)
        {
            if (p_isQueryInvocation)
            {
                m_invocationCount++;
            }
            else
            {
                m_udfInvocationCount++;
            }
        }

        public String toString()
        {
            return m_name.toString() +
                   " " +
                   m_functionBody.toString();
        }
        
        /**
         * Returns the body's lexical value, which translateAll uses as the lexical form of each
         * standalone call.
         */
        XQueryExpression getExpression()
		{
			return m_functionBody.getLexicalValue();
		}
    }
}
