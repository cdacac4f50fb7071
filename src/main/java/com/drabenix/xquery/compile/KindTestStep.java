/*
 * Implements a location step that selects nodes by kind rather than by name, holding the kind as
 * an item type: element, attribute, document, processing-instruction, binary and others. resolve
 * replaces the resolvable item type with its resolved form and may move the step onto the
 * attribute axis. The other methods cast m_itemType to ItemType, so they expect resolve to have
 * run first. setBase feeds a schema iterator with the meta nodes the test can reach from a parent,
 * verify reports kinds that are not allowed on the attribute axis, and simplify turns a named
 * processing-instruction test into an unnamed test plus a name predicate. translate asks the input
 * refinable for a directed step and adds it to the execution plan.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeTest;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.conditional.EqualExpression;
import com.drabenix.xquery.compile.functions.FNName;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.ArrayList;
import java.util.List;

public class KindTestStep extends Step
{
    private KindTestStep(KindTestStep source) throws TLException
    {
        // The item type object is shared with the source by reference, not copied, so a later
        // resolve or simplify on the copy replaces only the copy's field.
        super(source);
        m_itemType = source.m_itemType;
    }
    
    public KindTestStep(int axisType, ResolvableItemType itemType)
    {
        // Delegates with a null predicate list; simplify creates the list on demand if it needs to
        // add a predicate.
        this(axisType, itemType, null);
    }
    
    public final Step resolve(StaticContext sc) throws TLException
    {
        // The resolved type replaces the field, and the method returns this, so callers can treat
        // the result as the resolved step.
        m_itemType = m_itemType.resolve();
        // attribute tests are forced onto the attribute axis
        if(((ItemType)m_itemType).getNodeType() == 2)
        {
            // The axis the query wrote is overwritten, so verify later sees axis 2 for every
            // attribute test.
            m_axis = 2;
        }
        
        return this;
    }
    
    public KindTestStep(int axisType, ResolvableItemType itemType, List<Sequence> predicates)
    {
        super(axisType, predicates);
        assert itemType != null : "KindTestStep(): itemType is null.";
        m_itemType = itemType;
    }
    
    public final SequenceType getSequenceType(boolean simplifying)
    {
        return new SequenceType(m_itemType, -1);
    }
    
    public final Sequence extractBase()
    {
        return null;
    }
    
    public final void setBase(Queriable context, SchemaIterator list, MetaNode parent, boolean forNameTest, SchemaDefinition schema, Stack inherited)
    {
        // Node kinds with no case below (for example 3, 7 or 8) add nothing to the iterator.
        ItemType itemType = (ItemType)m_itemType; // we know that this won't be a ResolvableItemType at this point
        
        switch(itemType.getNodeType())
        {
            case 9:
            {
                // a document test selects a document node reachable on the current axis
                switch(getAxis())
                {
                    // Handle 0 is the root; on axis 0 it is included only when the parent is not
                    // already a document node.
                    case 0:
                        if(parent.getNodeType() != 9)
                        {
                            list.target(schema);
                            list.include(0);
                        }
                        break;

                    case 1:
                        // On axis 1 the root is included only when the schema's root is itself a
                        // document node.
                        if(schema.getRoot().getNodeType() == 9)
                        {
                            list.target(schema);
                            list.include(0);
                        }
                        break;

                    case 6:
                        // On axis 6 the candidate is the parent's parent, and it must exist and be
                        // a document node.
                        if(parent.getParent() != null && parent.getParent().getNodeType() == 9)
                        {
                            list.target(schema);
                            list.include(parent.getParent().getHandle());
                        }
                        break;
                        
                    case 5:
                    case 7:
                        // On axes 5 and 7 the candidate is the parent itself.
                        if(parent.getNodeType() == 9)
                        {
                            list.target(schema);
                            list.include(parent.getHandle());
                        }
                        break;

                    default:
                        break;
                }
                break;
            }
                
            case 1:
            {
                Element elementType = (Element)m_itemType;
                QName nodeName = elementType.getNodeName();
                SchemaComponent type = elementType.getType();
                // An unnamed element test is widened to SchemaDefinition.ANY, so only the schema
                // type, if any, narrows the match.
                schema.getMetaNodes(list, getAxis(), nodeName != null ? nodeName:SchemaDefinition.ANY, type, parent);
                break;
            }
            case 2:
            {
                Attribute attributeType = (Attribute)m_itemType;
                QName nodeName = attributeType.getNodeName();
                SchemaComponent type = attributeType.getType();
                // Same lookup as the element case, but with the attribute's name and type.
                schema.getMetaNodes(list, getAxis(), nodeName != null ? nodeName:SchemaDefinition.ANY, type, parent);
                break;
            }
            case 18:
            {
                // Binary tests select by content type instead of by name.
                schema.getBinaryMetaNodes(list, getAxis(), ((Binary)m_itemType).getContentType(), parent);
                break;
            }
                
            case 17:
            {
                // A null name and a null type leave the lookup unfiltered for this kind.
                schema.getMetaNodes(list, getAxis(), null, null, parent);
                break;
            }
        }
    }
    
    /**
     * Reports a static error when a kind test other than types 17, 15 or 2 is used on axis 2.
     */
    public final void verify() throws TLException
    {
        int axis = getAxis();
        int nodeType = ((ItemType)m_itemType).getNodeType();
        
        assert axis == 0 || axis == 1 ||
                axis == 2 || axis == 3 ||
                axis == 4 || axis == 5 ||
                axis == 6 || axis == 7
                : "KindTestStep::verify(): axis is not sound.";
        
        // On axis 2 only node types 17, 15 and 2 are allowed; for example an element test (type 1)
        // reports a mismatch whose message uses the names from AxisTypes.NAMES and NodeTest.NAMES.
        if(axis == 2 && nodeType != 17 && nodeType != 15 && nodeType != 2)
        {
            StaticContext.getInstance().error(StaticException.nodeTestAxisMismatch(AxisTypes.NAMES[axis].toString(), NodeTest.NAMES[nodeType].toString()));
        }
    }
    
    public final Provider translate(XQueryExpression lexicalValue, ExecutionPlan executionPlan, int uniqueId, Refinable inputAttribute)
    {
        // basicType defaults to 4, and nodeTest starts as the code the caller passed in uniqueId.
        int basicType = 4;
        int nodeTest = uniqueId;

        switch(((ItemType)m_itemType).getNodeType())
        {
            case 1:
            case 2:
                // element and attribute tests keep the requested node test and pick the type to obtain
                basicType = uniqueId != 0 ? getSequenceType(true).getItemType().getBasicType() : 1;
                break;
            // Cases 3, 7 and 8 use the same codes that getNodeTest returns, while binary (18) maps
            // to 7 here even though getNodeTest leaves binary at 4.
            case 3:
                nodeTest = 6;
                break;
            case 7:
                nodeTest = 5;
                break;
            case 8:
                nodeTest = 3;
                break;
            case 18:
                nodeTest = 7;
                break;
            default:
                break;
        }

        // By default the step's own meta references are passed on.
        MetaReferenceSet results = m_metaReferenceSet;

        // a step directly below the root of an uncached, unbound input uses the input's included set
        if(nodeTest == 11 &&
           getAxis() == 3 &&
           m_metaReferenceSet.iterator().next().getMetaNode().getParent().getHandle() == 0 &&
           !inputAttribute.isCached() && !inputAttribute.isBound())
        {
            // Only the first entry of the step's meta reference set is checked for a parent with
            // handle 0. Because nodeTest is still the caller's uniqueId for element and attribute
            // tests, this branch runs only when the caller passed 11.
            results = inputAttribute.getIncluded();
        }

        final Refinable refinable = inputAttribute.direct(lexicalValue, getAxis(), nodeTest, results, basicType);
        
        Provider inScope = executionPlan.getInScope();
        if(inScope != null)
        {
            // A refinable whose origin is not the plan's current in-scope provider is marked with
            // require(2); if there is no in-scope provider, nothing is required.
            if(refinable.getOrigin() != inScope)
            {
                refinable.require(2);
            }
        }
        
        return (Provider)executionPlan.add(refinable);
    }
    
    /**
     * Maps the node kind to a node-test code: for example an attribute test gives 11 and a
     * document test gives 9. Kinds not listed, such as 17 or binary, fall back to 4.
     */
    public final int getNodeTest()
    {
        int nodeTest = 4;
        
        switch(((ItemType)m_itemType).getNodeType())
        {
            case 1:
                nodeTest = 10;
                break;
            case 2:
                nodeTest = 11;
                break;
            case 3:
                nodeTest = 6;
                break;
            case 7:
                nodeTest = 5;
                break;
            case 8:
                nodeTest = 3;
                break;
            case 9:
                nodeTest = 9;
                break;
        }
        
        return nodeTest;
    }
    
    public final void simplify(StepList steps) throws TLException
    {
        // rewrite NodeTest + QName into NodeTest + Predicate
        ItemType it = (ItemType)m_itemType;
        
        // Only a processing-instruction test that names a target is rewritten; every other kind,
        // and an unnamed PI test, is left unchanged.
        if(it.getNodeType() == 7)
        {
            QName target = it.getComponentName();
            if(target != null)
            {
                // The shared unnamed PI type replaces the named one, so the name check is done
                // only by the predicate added below.
                m_itemType = SimpleNode.PROCESSING_INSTRUCTION;
                if(m_predicates == null)
                {
                    m_predicates = new ArrayList<Sequence>();
                }
                // Inserting at index 0 makes the name test the first predicate, ahead of any that
                // the query wrote.
                m_predicates.add(0, createPINameTest(target.getLocalName()));
            }
        }
        
    }
    
    public Step copy() throws TLException
    {
        return new KindTestStep(this);
    }
    
    protected ResolvableItemType m_itemType;
    /**
     * Assigned once, at class initialisation, from Expression's class-id counter.
     */
    public static final int STEP_ID = Expression.getUniqueClassId();
    public int getStepKind()
    {
        return STEP_ID;
    }
    
    /**
     * Returns a three-state answer: TRUE or FALSE when this step's node-test code and axis decide
     * it, and null when undecided. A container with a code outside 2, 3, 5, 6 and 7 always gives
     * null.
     */
    public Boolean isSubsumedBy(Step container) 
    {
        Boolean result = null;
        
        int t1 = getNodeTest();
        int t2 = container.getNodeTest();
        
        switch(t2)
        {
            default:
                break;
                
            case 2:
                // Against a container with code 2 on axis 2, a self-axis step counts as subsumed
                // and a forward-axis step does not. Any other case stays null.
                if(container.getAxis() == 2)
                {
                    if(AxisTypes.isSelfAxis(getAxis()))
                    {
                        result = Boolean.TRUE;
                    }
                    else if(AxisTypes.isForwardAxis(getAxis()))
                    {
                        result = Boolean.FALSE;
                    }
                }
                break;
                
            case 3:
            case 5:
            case 6:
            case 7:
                // A step with the default code 4 is decided by its axis as above. Otherwise,
                // differing codes give FALSE; for example a step with code 3 inside a container
                // with code 6. Equal codes stay null.
                if(t1 == 4)
                {
                    if(AxisTypes.isSelfAxis(getAxis()))
                    {
                        result = Boolean.TRUE;
                    }
                    else if(AxisTypes.isForwardAxis(getAxis()))
                    {
                        result = Boolean.FALSE;
                    }
                }
                else if(t1 != t2)
                {
                    result = Boolean.FALSE;
                }
                break;
        }
        
        return result;
    }
    
    public final boolean isConcrete()
    {
        boolean result = false;
        // Only node types 1, 2 and 9 count as concrete; every other kind, having no matching case,
        // leaves the result false.
        switch(((ItemType)m_itemType).getNodeType())
        {
            case 1:
            case 2:
            case 9:
                result = true;
        }
        
        return result;
    }
    
    /**
     * Builds the predicate name(.) = target for simplify, with the target as a literal of type id
     * 37, and returns the simplified comparison.
     */
    private Sequence createPINameTest(CharArrayReference target) throws TLException
    {
        Sequence result;
        ContextItemExpression selection = new ContextItemExpression();
        List arguments = new ArrayList();
        arguments.add(selection);
        FunctionCallExpression name = new FunctionCallExpression(getLexicalValue(), FNName.NAME, arguments);
        TypedValue string = TypedValueFactory.typedValueFor(37, target);
        LiteralExpression value = new LiteralExpression(string);
        EqualExpression condition = new EqualExpression(getLexicalValue(), name, value, false);
        // The result of simplify may be a different sequence from the comparison, so the lexical
        // value is set on the result itself.
        result = condition.simplify();
        name.setLexicalValue(getLexicalValue());
        result.setLexicalValue(getLexicalValue());
        return result;
    }
}
