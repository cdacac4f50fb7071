/*
 * Represents a path step that selects nodes by name along an axis, and carries that name from
 * parsing through static typing to plan construction. The name kept from parsing is turned into a
 * resolved QName by resolve, which must run first, because forcesGeneration and setBase read the
 * name it stores. setBase collects the schema meta nodes the step can reach. getSequenceType folds
 * the step's meta references into one sequence type. translate asks the refinable for a direct
 * axis operator typed from that sequence type and adds it to the execution plan.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NameTestStep extends Step
{
	public static final int STEP_ID = Expression.getUniqueClassId();
	/** A name test.  This may still contain the wildcard *.*  */
    protected XSQName m_originating;
    
    /** The name given from static context 
     */
    protected QName m_name;

	
	/**
	 * Set by resolve when the resolved namespace URI uses complement namespacing. setBase then
	 * emulates it against the schema unless the source fully supports that feature.
	 */
	private boolean m_usingComplementNamespace;
	/**
	 * Wildcard part used to build the *:local and ns:* names when getSequenceType generalises
	 * names across several meta references.
	 */
	protected static final CharString WILD = new CharString("*");
	
	public NameTestStep(int axis, XSQName name) 
	{
		this(axis, name, null);
	}
	
	public NameTestStep(int axis, XSQName name, List<Sequence> predicates) 
	{
		super(axis, predicates);
		assert name != null : "NameTestStep(): name is null.";
		m_originating = name;
		m_name = null;
	}

	/**
	 * Copy constructor used by copy(). The originating XSQName and the resolved QName are assigned
	 * by reference, so the copy shares those objects.
	 */
	private NameTestStep(NameTestStep rhs) throws TLException 
	{ 
		super(rhs);
		m_originating = rhs.m_originating;
		m_name = rhs.m_name;
		m_usingComplementNamespace = rhs.m_usingComplementNamespace;
	}
	
	/**
	 * Resolves in place and returns this. On the attribute axis an unprefixed name first loses its
	 * namespace, and the name is resolved with false as the second argument; other axes pass true.
	 * The complement-namespace flag is derived from the namespace URI of the result.
	 */
	public final Step resolve(StaticContext ns) throws TLException
	{
		// axis 2 is the attribute axis
		boolean useDefaultNamespace = (m_axis == 2) ? true : false;
		
		if (useDefaultNamespace) 
		{ // miss out false positive prefix if possible
			stripDefaultNamespace();
		}
		
		m_name = ns.resolve(m_originating, !useDefaultNamespace);
		m_usingComplementNamespace = ComplementNamespace.usesComplementNamespacing(
			ns, m_name.getNamespaceURI());
		
		return(this);
	}
	
	
	/*
 	 * A step forces generation if the given step is a name test step
	 * with the same resolved name.
	 */
	@Override
	public boolean forcesGeneration(Step nextStep) 
	{
		// step needs to be a name test step
		if (nextStep.getStepKind() == NameTestStep.STEP_ID) 
		{
			NameTestStep step = (NameTestStep) nextStep;
			
			// Reads m_name on both steps, so the next step must also have been resolved.
			return step.m_name.equals(m_name);
		} 
		else 
		{
			return false;
		}
	}
	
	

	/**
	 * Builds the static type from this step's meta references. The first reference that is not the
	 * pseudo root seeds the item type, and each later reference widens it. Data types meet at
	 * their lowest common ancestor, and differing node types become 17. Names generalise: x in
	 * namespace a followed by x in namespace b gives *:x, while a:x followed by a:y gives a:*. The
	 * occurrence is -3 when canBenefit is set and some predicate has a numeric type; otherwise it
	 * is -1.
	 */
	public final SequenceType getSequenceType(boolean canBenefit) 
	{
		Iterator<? extends MetaReference> references = (m_metaReferenceSet != null ? m_metaReferenceSet.iterator() : null);
		if (references == null || !references.hasNext()) 
		{
			// Only node input has elements, attributes, namespaces.
			// Hence this path returns UNTYPED_ATOMIC for non-node input.
			return new SequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC, -1);
		}
		
		StaticContext staticContext = StaticContext.getInstance();
		
		int type = -1;
		
		if (canBenefit && m_predicates != null) 
		{
			SequenceType numericType = new SequenceType(BaseAtomicType.FS_NUMERIC, -4);
			int stepLen = m_predicates.size();
			for (int i = 0; i < stepLen; i++) 
			{
				Sequence predicate = m_predicates.get(i);
				SequenceType predicateType = predicate.getSequenceType();
				if (predicateType != null) 
				{ 
					if (predicateType.matches(numericType)) 
					{
						type = -3;
						break;
					}
				}
			}
		} 
		
		// When the first reference is the pseudo root, its successor seeds the type instead.
		MetaNode schema = references.next().getMetaNode();
		
		if (schema == SchemaDefinition.PSEUDO_ROOT)
		{ // skip past pseudo root node
			schema = references.next().getMetaNode();
		}
		
		int dataType = schema.getDataType();
		int nodeType = schema.getNodeType();
		QName name = schema.getName();
		// A negative unique id marks a name that is not yet in the static name table, so it is
		// added to get an interned name for the item type.
		if (name.getUniqueId() < 0) 
		{
			name = staticContext.getNameTable().add(name);
		}
		if (staticContext.getXQueryVersion() == XQueryVersion.XQUERY_1_0_NOV2005
			&& name.isAnyLocalName() && name.isAnyNamespace())
		{ 
			// For a node test of * or @* under XQuery 1.0 Nov 2005,
			// resolve the namespace of the unprefixed name.
			try 
			{
				name = staticContext.getNameTable().get(
					staticContext.resolve((CharArrayReference) null, getAxis() != 2), 
					SchemaDefinition.ANY.getLocalName());
			} 
			catch (TLException e) 
			{
				assert false;
			}
		}
		
		// Untyped data becomes 4 on the attribute axis and 5 on other axes. The loop below repeats
		// this after each widening.
		if (AnalysisTools.isUntyped(dataType)) 
		{
			dataType = (getAxis() == 2 ? 4 : 5);
		}
		
		SequenceType results = new SequenceType(ItemTypeFactory.getItemType(nodeType, dataType, name), type);
		
		while (references.hasNext()) 
		{
			MetaReference reference = references.next();
			schema = reference.getMetaNode();
			
			if (schema == SchemaDefinition.PSEUDO_ROOT)
			{
				continue;
			}
			assert nodeType == schema.getNodeType();
			int nextDataType = schema.getDataType();
			int nextNodeType = schema.getNodeType();
			if (nextDataType != dataType) 
			{
				dataType = AnalysisToolsNov2005.lowestCommonAncestor(dataType, nextDataType);
			}
			
			if (nextNodeType != nodeType) 
			{
				nodeType = 17;
			}
			
			if (AnalysisTools.isUntyped(dataType)) 
			{
				dataType = (getAxis() == 2 ? 4 : 5);
			}
			QName nextName = schema.getName();
			boolean anyNamespace = name.equalsNamespaceURI(nextName);
			boolean anyLocalName = name.equalsLocalName(nextName);
			// When both parts differ, the name falls back to the any name. The local-name test
			// below then turns it into that namespace with a wildcard local name.
			if (!anyNamespace && !anyLocalName) 
			{
				name = SchemaDefinition.ANY;
			} 
			else if (!anyNamespace) 
			{
				name = staticContext.getNameTable().get(WILD, name.getLocalName());
			} 
			
			if (!anyLocalName)
			{
				name = staticContext.getNameTable().get(name.getNamespaceURI(), WILD);
			}
			else 
			{
				if (name.getUniqueId() < 0)
				{
					name = staticContext.getNameTable().add(name);
				}
			}
			
			results.add(ItemTypeFactory.getItemType(nodeType, dataType, name));
		}
		return (results);
	}

	public final Sequence extractBase()
	{
		return(null);
	}

	/**
	 * Fills metaNodes with the schema nodes this name reaches from context. With complement
	 * namespacing and no full support from the source, the result is computed here. For local name
	 * x and a parsed set {u1, u2}, nameNodes holds x in every namespace, dupeNodes holds u1:x and
	 * u2:x, and their difference is included in metaNodes.
	 */
	public final void setBase(Queriable source, SchemaIterator metaNodes, MetaNode context, 
		boolean isConstructed, SchemaDefinition schemaRoot, Stack handles)
	{
		assert schemaRoot != null;
		
		if (m_usingComplementNamespace && !(source != null
			&& XQueryFeatureSupport.isFullySupported(source, XQueryFeatures.COMPLEMENT_NAMESPACE)))
		// source can be null, so we have to be careful...
		{
			SchemaIterator nameNodes = new SchemaIterator();
			SchemaIterator dupeNodes = new SchemaIterator();
			QNameTable table = StaticContext.getInstance().getNameTable();
			// This ignores prefix
			Set<? extends CharArrayReference> set = ComplementNamespace.parse(m_name
					.getNamespaceURI());
			nameNodes.target(schemaRoot);
			schemaRoot.getMetaNodes(nameNodes, getAxis(), table.get(SchemaDefinition.ANY
					.getNamespaceURI(), m_name.getLocalName()), null, context);
			
			// The excluded namespaces are looked up only when some node with this local name
			// exists at all.
			if (nameNodes.hasNext())
			{
				dupeNodes.target(schemaRoot);
				Iterator<? extends CharArrayReference> iter = set.iterator();
				while (iter.hasNext())
				{
					dupeNodes.lock();
					schemaRoot.getMetaNodes(dupeNodes, getAxis(), table.get(iter.next(),
							m_name.getLocalName()), null, context);
					dupeNodes.unlock();
				}
			}

			metaNodes.target(schemaRoot);
			nameNodes.minus(dupeNodes);
			metaNodes.include(nameNodes);
		}
		else
		{
			schemaRoot.getMetaNodes(metaNodes, getAxis(), m_name, null, context);
		}
	}

	public final void verify() { }
	
	/**
	 * The node kind passed to the refinable comes from getSequenceType(true), so a numeric
	 * predicate affects the operator's type. require(2) is set only when the plan has an input
	 * scope and the refinable did not originate from it.
	 */
	public final Provider translate(XQueryExpression expr, ExecutionPlan ip, int nextOperator, Refinable refinable) 
	{
		refinable = refinable.direct(expr, getAxis(), nextOperator, m_metaReferenceSet, 
			getSequenceType(true).getItemType().getBasicType());
		
		Provider inputScope = ip.getInScope();
		
		if (inputScope != null && refinable.getOrigin() != inputScope) 
		{
			refinable.require(2);
		}
		
		return (Provider) ip.add(refinable);
	}

	public final int getNodeTest() 
	{
		return 2;
	}

	public final void simplify(StepList steps) { }

	public Step copy() throws TLException
	{
		return new NameTestStep(this);
	}
	
	public int getStepKind() 
	{
		return STEP_ID;
	}
	
	/**
	 * If the prefix is empty, set the namespace to empty.
	 */
	private void stripDefaultNamespace()
	{
		assert (m_axis == 2) : 
			"Not the attribute axis.";
		
		// Only an unprefixed name that carries a namespace is changed. A prefixed attribute name
		// keeps its namespace.
		if(m_originating.getPrefix() == null &&
			m_originating.getNamespaceURI() != null)
		{
			// Because copies share this XSQName object, the change is seen by every step built
			// from it by copy().
			m_originating.setNamespaceURI((CharArrayReference) null);
		}
	}
	
	
	
	
}
