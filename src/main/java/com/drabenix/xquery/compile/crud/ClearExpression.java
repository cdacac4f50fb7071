package com.drabenix.xquery.compile.crud;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>ClearExpression</code> is represented by the
 * <p><code>   tig:clear-collection()</code></p> function.
 */
public class ClearExpression extends CRUDExpression {

    static public final int CLASS_ID = getUniqueClassId();
    /**
     * Collection name
     */
    private Sequence m_collectionName;
	/**
	 * Represents the "clear-collection()" function in the tig namespace.
	 */
	private static final QName TIG_CLEAR_COLLECTION = new QName( Namespaces.TIG_URI, new CharString( "clear-collection" ) );

    /**
     *  Constructs a clear expression.
     */
    public ClearExpression() {
    }
    
    /**
     * Construct a ClearExpression from an existing one
     * 
     * @param other ClearExpression
     * 
     * @throws TLException
     */
    private ClearExpression( ClearExpression other ) throws TLException {
      // The collection name is copied, so the copy shares no operand tree with the source; it must
      // not be null here.
      super();
      
      // Deep copy
      this.m_collectionName = other.m_collectionName.copy();
    }    
    
    /**
     * Indicates whether or not the expression can be reordered 
     * 
     * @param order boolean value of whether or not sequence can be unordered
     * 
     * @see com.drabenix.xquery.compile.Sequence#setIsUnordered(boolean order)
     */
    public void setIsUnordered(boolean order) {
    	// The collection name must be set before this is called.
    	assert (m_collectionName != null) : "ClearExpression::setIsUnordered(): m_collectionName is null.";
        super.setIsUnordered(order);
        this.m_collectionName.setIsUnordered( order );
    }
    
    /**
     * Set the name of the collection to clear
     * 
     * @param name Sequence representing the collection name
     */
    public void setCollectionName( Sequence name ) {
        this.m_collectionName = name;
    }

    /**
     *  Returns the <code>int</code> identifier designated to all clear expression objects.
     */
    public int getClassId() {
        return CLASS_ID;
    }

    public Sequence simplify() throws TLException {
    	StaticContext privateStaticContext = StaticContext.getInstance();
    	
    	// This code fragment warn user when --xquery-flagger options is set
    	// and an expression fragment is detected

    	CharArrayReference flaggerAttributeValue = privateStaticContext.getOption(XQueryOptions.XQUERY_FLAGGER);
    	// A warning is logged only when the flagger option is present and equals XSBoolean.TRUE.
    	if (flaggerAttributeValue != null) {
      		if (flaggerAttributeValue.equals(XSBoolean.TRUE)) {
      			privateStaticContext.log(
      					2,
      					QueryException.xqueryFlagger("clear collection"));
      		}
    	}

    	// The expression is rewritten as a call to clear-collection in the tig namespace with the
    	// collection name as its only argument, and that call is simplified in turn.
    	List args = new ArrayList(1);
    	args.add(this.m_collectionName);
    	return new FunctionCallExpression(this.getLexicalValue(), TIG_CLEAR_COLLECTION, args).simplify();
    }

    // Not translated; simplify() replaces this expression with a function call
    public final Provider translate(ExecutionPlan plan, Provider input) {
      // Returns null; translate is not expected to be reached because simplify() replaces this
      // node first.
      return null;
    }

    public void setBase( MetaReferenceSet set, boolean force, SchemaDefinition definition,  Stack stack) throws TLException {
        assert (m_collectionName != null) : "ClearExpression::setBase: m_collectionName is null.";
        if ( set != null ) {
            // The reference count of the set is raised once for this expression before binding the
            // operand with useRefs true.
            set.incrementRefs();
        }
        this.m_collectionName.setBase( set, true, definition,  stack);
    }

    public Sequence copy() throws TLException {
      return new ClearExpression (this);
    }

    public Sequence inline(final MetaReferenceSet set) throws TLException {
  		// The inlined result replaces the collection name; this node itself is returned unchanged.
  		this.m_collectionName = this.m_collectionName.inline(set);
  		return this;
  	}
}
