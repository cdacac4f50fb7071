package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Content expression of unknown node kind, such as an enclosed expression; its value is compiled
 * as is instead of being stored as a fixed node.
 */
public class GenericNodeExpression extends NodeExpression {

	/**
	 * Copy constructor, used only by copy().
	 */
	private GenericNodeExpression(GenericNodeExpression original) throws TLException {
		
		super(original);
	}

	public GenericNodeExpression(XQueryExpression literal, Sequence value) {
		super(literal, value);
	}
	
	/**
	 * The third argument is passed to setDepth, not used as the node type; getNodeType always
	 * answers 17.
	 */
	public GenericNodeExpression(XQueryExpression literal, Sequence value, int type) {
		super(literal, value);
		setDepth(type);
	}

	/* (non-Javadoc)
	 * @see Expression#translate(ExecutionPlan, Provider)
	 */
	public final Provider translate(ExecutionPlan p, Provider a) throws TLException {
		// Composes instead of translating, so the enclosed value yields output that can be merged
		// into the surrounding constructor.
		return getValue().compose(p, a);
	}
	
	/* (non-Javadoc)
	 * @see NodeExpression.getNodeType()
	 */
	public final int getNodeType() {
		return 17; // enclosed expression
	}

	/**
	 * Checks whether <code>expression</code> could be a part of a single XML
	 * element together with <code>this</code>. Some content expressions (most
	 * notably enclosed expressions) represent a generic, unknown type of XML
	 * node. If the result does not start with a text node, it is not possible to
	 * merge with preceding expressions (this is the lookahead specification).
	 * 
	 * @param expression
	 *            The tested expression.
	 * @return <code>true</code> if <code>expression</code> could be a part
	 *         of the same node as <code>this</code>, and <code>false</code>
	 *         otherwise.
	 */
	public boolean isPartOfSameNode(NodeExpression expression) {
		
		boolean same;
		
		// If this expression cannot end with text, nothing after it can merge into the same text
		// node, so the kind of the next expression does not matter.
		if (!couldEndWithText()) {
			
			same = false;
		}
		else {

			switch (expression.getNodeType()) {

			case 3: // text node
				
				same = true;
				break;
				
			case 17: // another enclosed expression
				
				// Cast is sound only because node type 17 is reported solely by this class.
				same = ((GenericNodeExpression) expression).couldStartWithText();
				break;
				
			default:
				
				same = false;
				break;
			}
		}
		
		return same;
	}

	/* (non-Javadoc)
	 * @see Expression.getSequenceType()
	 */
	public SequenceType getSequenceType() {
		
		return getValue().getSequenceType();
	}

	/**
	 * A value made static by inlining (a literal argument of an untyped parameter) is made a
	 * concrete node anew, as constant enclosed content is, since this class is never stored.
	 */
	public Sequence getConcreteNode() throws TLException {
		
		Sequence result = simplify();
		if (result == this && !isDynamic()) {
			ConcreteNodeExpression concrete = new ConcreteNodeExpression(getLexicalValue(), getValue());
			concrete.setDepth(getDepth());
			result = concrete.getConcreteNode();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see NodeExpression#store(OutputSequence, int, NodeExpression)
	 */
	public void store(OutputSequence out, int size, NodeExpression next) throws TLException {
		
		// Never called for this class; content reaches the output through translate instead.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see Expression#copy()
	 */
	public Sequence copy() throws TLException {
		
		return new GenericNodeExpression(this);
	}
	
	/**
	 * Determines whether 'this' expression could evaluate to an XML element whose
	 * first child is an XML text node
	 */
	public final boolean couldStartWithText(){
		
		boolean result= false;
		
		Sequence sequences = getValue();
		
		int count = sequences.getCount();
		
		for (int i=0; i<count; i++){
			
			SequenceType type = sequences.itemAt(i).getSequenceType();
		
			// An atomic item counts as possible text, because it is serialized as text inside a
			// constructor.
			result = !type.isNode() || type.matchesItemType(SimpleNode.TEXT, true);
			// Stop at the first item that may be text, or at the first item that must be present,
			// since it hides every item after it. Optional items that are neither are skipped.
			if (result || ! type.isOptional())
				break;
		}
		
		return result;
	}

	/**
	 * Determines whether 'this' expression could evaluate to an XML element whose
	 * last child is an XML text node
	 */
	public final boolean couldEndWithText(){
		
		boolean result= false;
		
		Sequence sequences = getValue();
		
		// Mirror of couldStartWithText, walking from the last item backwards.
		for (int i=sequences.getCount()-1; i>=0; i--){
			
			SequenceType type = sequences.itemAt(i).getSequenceType();
		
			result = !type.isNode() || type.matchesItemType(SimpleNode.TEXT, true);
			if (result || ! type.isOptional())
				break;
		}
		
		return result;
	}
}
