package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class TextNodeExpression
extends NodeExpression
{
	/**
	 * Shared identifier used by getClassId and compared against other nodes' ids.
	 */
	public static final int          CLASS_ID         = getUniqueClassId();
	private boolean m_atomize,
					m_isStripAllowed,
					m_isWhiteSpaceStripped, 
					m_inComputedConstructor;
	/**
	 * Static type of a text node; replaced by a single string once fn:data has been applied.
	 */
	private static final SequenceType SEQUENCE_TYPE    = new SequenceType(SimpleNode.TEXT, -4);
	
	
	public TextNodeExpression(XQueryExpression owner,
							  Sequence value)
	{
		this(owner, value, true);
	}
	
	
	public TextNodeExpression(XQueryExpression owner,
							  Sequence value,
							  boolean atomize)
	{
		super(owner, value);
	
		m_atomize = atomize;
		m_inComputedConstructor = false;
		// Without atomization each item but the last is told it is incomplete (message 14), so
		// adjacent items are written as one text node.
		if(!m_atomize) correctCompletenessForAdjacency();
	}
	
	
	private TextNodeExpression(TextNodeExpression src)
	throws TLException
	{
		super(src);
	
		m_atomize               = src.m_atomize;
		m_isStripAllowed        = src.m_isStripAllowed;
		m_isWhiteSpaceStripped  = src.m_isWhiteSpaceStripped;
	}
	
	
	/**
	 * Returns the <code>SequenceType</code> of the text node.
	 * 
	 * @return A <code>SequenceType</code>.
	 */
	public SequenceType getSequenceType()
	{
		return (m_fnData == true) ? ImmutableSequenceType.ONE_STRING : SEQUENCE_TYPE;
	}
	
	
	/**
	 * Returns node's type.
	 * 
	 * @return An <code>int</code> for the node's type.
	 */
	public int getNodeType()
	{
		// 3 is the text node type that store and other nodes test against.
		return 3;
	}
	
	
	/**
	 * Simplifies the text node's value.
	 * 
	 * @return This <code>TextNodeExpression</code>.
	 */
	public Sequence simplify()
	throws TLException
	{
		// fn:data is applied to the simplified value, and adjacency completeness is fixed again
		// because simplification can change the item count.
		fnData(super.simplify());
		
		correctCompletenessForAdjacency();
		
		return this;
	}
	
	
	/**
	 * Stores the string of the text node in the stream of the output.
	 * 
	 * @param sos An <code>OutputSequence</code>, the stream where the nodes are being stored.
	 * @param level An <code>int</code> for the level of the node in the rooted tree of nodes.
	 * @param previousNode A <code>NodeExpression</code> for a node that is serialized to the sequence before this text node.
	 */
	public void store(OutputSequence sos, int level, NodeExpression previousNode)
	throws TLException
	{
		assert !isDynamic() : "TextNodeExpression::store(): node is dynamic.";
		boolean skip = false;
		Sequence value = getValue();
		StaticContext context = StaticContext.getInstance();
		CharArrayReference literalValue = getLiteralValue();
		
		// Only under this language version are empty text nodes skipped; a skip is recorded so a
		// following text node of the same class can see it.
		if(context.getXQueryVersion() == XQueryVersion.XQUERY_1_0_NOV2005)
		{
			if(previousNode!=null && previousNode.getNodeType()==3)
				if(previousNode.getClassId() == getClassId())
					skip = previousNode.getSkipped() && literalValue.length()==0;
				else
					skip = literalValue.length() == 0;
			else if(level != 0 || m_inComputedConstructor)
				skip = literalValue.length() == 0;
			
			setSkipped(skip);
		}
		
		// Nothing is written when the white space was stripped, the value is empty or the node was
		// skipped.
		if(m_isWhiteSpaceStripped == false && 
		   value.getCount() > 0 && 
		   skip == false)  
			sos.storeText(1, getLiteralValue(), level+getDepth(), isComplete());
	}
	
	
	/**
	 * Tells whether a node could be part of a node that belongs to the same parent.
	 * 
	 * @param previousNode A <code>NodeExpression</code> representing a node that could be part of the same node. 
	 * 
	 * @return <code>true</code> if previous node is part of this node; <code>false</code> otherwise.
	 */
	public boolean isPartOfSameNode(NodeExpression previousNode)
	{
		boolean result = false;
		
		if(super.isPartOfSameNode(previousNode))
			result = true;
		else if(previousNode.getNodeType() == 17)
			result = ((GenericNodeExpression)previousNode).couldStartWithText();
		
		return result;
	}
	
	
	public void markAsInConstructor()
	{
		m_inComputedConstructor = true;
	}
	
	
	public void tell(int message)
	{
		if(message == 14)
			markAsIncomplete();
	}
	
	
	/**
	 * Translates the text node into plan.
	 * 
	 * @param plan The <code>ExecutionPlan</code> being built.
	 * @param store The <code>Provider</code> where the nodes in translated are stored.
	 * 
	 * @return The <code>Provider</code> for where the translated nodes are stored.
	 */
	public final Provider translate(ExecutionPlan plan,
				 				    Provider store)
	throws TLException
	{
		Provider provider = null;
		PlanStep last = null;
		
		// Text storage mode is scoped to this value's translation and restored by popState.
		plan.pushState();
		plan.storeAsText(true);
		
		if(m_atomize) getValue().callFnData();
		
		provider = getValue().compose(plan, null);
		
		if(provider != null && isComplete()==true)
		{
			last = plan.tail();
			
			// Walks back from the plan tail to the value's provider and marks only the nearest
			// store step as complete.
			while(last != provider)
			{
				if(last.getDisposition() == 'S')
				{
					((Store)last).markAsComplete();
					break;
				}
				
				last = last.previous();
			}
		}
		
		plan.popState();
		
		return provider;
	}
	
	
	public Sequence copy()
	throws TLException
	{
		return new TextNodeExpression(this);
	}
	
	
	public void markAsComplete()
	{
		Sequence value = getValue();
		
		// A text node built from a for expression is not marked complete.
		if(value.getClassId() != ForExpression.CLASS_ID)
			super.markAsComplete();
	}
	
	
	/**
	 * Tells if a node only containes white space characters.
	 * 
	 * @return <code>true</code> if node only contains white space, <code>false</code> otherwise.
	 */
	public final boolean isAllWhiteSpace()
	{
		assert getValue().isStatic() : "TextNodeExpression::isAllWhiteSpace(): text node is not static.";
		
		boolean result = true;
		CharArrayReference reference = ((LiteralExpression)getValue()).getValue();
		
		for(int i=0, length=reference.length(); result && i<length; i++)
			result = CharacterClasses.isWhitespace(reference.charAt(i));
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.compile.Sequence#getClassId()
	 */
	public int getClassId()
	{
		return TextNodeExpression.CLASS_ID;
	}
	
	/**
	 * Sets flag to indicate that text node's white space can be stripped.
	 * 
	 * @see NodeExpression#stripWhiteSpace()
	 */
	public void setStripAllowed()
	{
		m_isStripAllowed = true;
	}
	
	/**
	 * Tells if the node's white space has been stripped.
	 * 
	 * @return <code>true</code> if node's white space has been stripped, <code>false</code> otherwise.
	 */
	public boolean isStrippedOfWhiteSpace()
	{
		return m_isWhiteSpaceStripped;
	}
	
	/**
	 * Tells if it is allowed to strip white space from the node.
	 * 
	 * @return <code>true</code> if allowed to strip white space, <code>false</code> otherwise.
	 */
	public boolean isStripWhiteSpaceAllowed()
	{
		return m_isStripAllowed;
	}

	/**
	 * Strips the white space from text node by releasing the reference.
	 * 
	 * @see TextNodeExpression#setStripAllowed()
	 */
	public void stripWhiteSpace()
	{
		assert m_isStripAllowed : "stripWhiteSpace()::Striping white space is not allowed.";
		
		/* 
		 * A null reference is left untouched.
		 */
		if(getLexicalValue() != CharArrayReference.NULL_REFERENCE)
		{
			getLexicalValue().release();
			getValue().getLexicalValue().release();
			m_isWhiteSpaceStripped = true;
		}
	}
	
	/**
	 * Every item except the last is told 14, marking it incomplete; with one item or none nothing
	 * happens.
	 */
	private void correctCompletenessForAdjacency()
	{
		Sequence value = getValue();
		int count = value.getCount();
		
		if(count > 1)
			for(int i=0, end=count-1; i<end; i++)
				value.itemAt(i).tell(14);
	}
}
