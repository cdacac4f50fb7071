/*
 * Models the processing-instruction() kind test, optionally restricted to one target. A test
 * without a target stands for every processing instruction, so derivation, matching and
 * common-ancestor checks treat it as the wider side, and named tests relate only through equal
 * targets. The unique id carries the target's name-table id so ItemTypeFactory can rebuild the
 * test.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * This class represents a representation of a processing instruction
 * item type.
 */
public class ProcessingInstruction extends KindTest
{
    //-Instance fields:
    private final CharArrayReference m_target;
    
    //-Constructors:
    public ProcessingInstruction (final CharArrayReference target)
    {
        m_target = target;
    }
    
    //-Inherited (abstract) implementation: ItemType
    final public QName getNodeName ()
    {
        // Builds a new QName with no namespace around the target on each call, as getComponentName
        // does.
        return new QName (null, m_target);
    }
    
    final public ItemType resolve ()
    {
        if (m_target != null && !XSDNCName.validate (m_target))
            //- An invalid target is not reported here.
            ;

        return this;
    }
    
    final public void writeLexicalForm (
        final QueryRuntime runtime, final Writer writer, final boolean writePrefix)
    throws IOException
    {
        writer.write ("processing-instruction(");
        if (m_target != null)
            writer.write (
                m_target.getArray (), m_target.getOffset (), m_target.getLength ());
        writer.write (")");
    }
    
    public void writeLexicalForm (final QueryRuntime runtime, final Writer writer)
    throws IOException 
    {
        writeLexicalForm (runtime, writer, false);
    }
    
    public long getUniqueId (final QueryRuntime queryRuntime)
    {
        // Packs node type 7 and the target's name-table id with no component; target id 5 gives (7
        // << 40) | (5 << 24). No target packs 0, which the factory decodes to the shared generic
        // test.
        return ItemTypeFactory.createUniqueId (getNodeType (), getName (queryRuntime), 0);
    }
    
    final public int getNodeType () 
    {
        return 7;
    }
    
    final public ItemType fnDataItemType (final QueryRuntime queryRuntime, final CharSequence sourceArg)
    {
        return BaseAtomicType.getBaseAtomicType (48);
    }
    
    final public int getBasicType () 
    {
        assert false : "SimpleNode::getBasicType: No basic type available.";
        throw new RuntimeException ("Simple node " + toString () + " has not basic type.");
    }
    
    final protected boolean isBaseOf (final ItemType itemType, final boolean atomizationCheck)
    {
        // A null target here returns true for any test of node type 7. Target a is the base of
        // another target-a test, but not of a target-b test or of the shared generic test, which
        // is excluded before the cast.
        boolean isBaseOf = false;
        if (itemType.getNodeType () == 7)
        {
            //- A test without target is the base of every processing instruction test
            isBaseOf = m_target == null;
            if (!isBaseOf && itemType != SimpleNode.PROCESSING_INSTRUCTION)
            {
                final ProcessingInstruction itemTypeImpl = (ProcessingInstruction) itemType;
                final CharArrayReference target = itemTypeImpl.m_target;
                isBaseOf = target != null && target.equals (m_target);
            }
        }
        return isBaseOf;
    }
    
    final public boolean matches (final ItemType itemType, final boolean atomizationCheck)
    {
        // Derivation read the other way: this test matches itemType when itemType is its base, so
        // a target-a test matches any target-less test.
        return itemType.isBaseOf (this, atomizationCheck);
    }

    final public QName getComponentName ()
    {
        return new QName (null, m_target);
    }
    
    //-Inherited implementation: KindTest
    protected KindTest determineCommonality (final KindTest kindTest)
    {
        // With the shared generic test, or when this has no target, the result is the generic
        // test; two target-a tests give this, and targets a and b give the generic test.
        KindTest commonality;
        if (kindTest == SimpleNode.PROCESSING_INSTRUCTION)
            // The other test matches every processing instruction
            commonality = kindTest;
        else
            if (m_target == null)
                // This test has no target, so the generic processing instruction test is the ancestor
                commonality = SimpleNode.PROCESSING_INSTRUCTION;
            else
            {
                final ProcessingInstruction kindTestImpl = (ProcessingInstruction) kindTest;
                if (kindTestImpl.m_target != null && m_target.equals (kindTestImpl.m_target))
                    // Same target, ancestor is this test
                    commonality = this;
                else
                    commonality = SimpleNode.PROCESSING_INSTRUCTION;
            }
        return commonality;
    }
    
    public String toString ()
    {
        return "processing-instruction(" + (m_target != null ? m_target + ")" : ")");
    }
    
    public final CharArrayReference getTarget ()
    {
        return m_target;
    }
    
    //-Helper methods:
    private int getName (final QueryRuntime queryRuntime)
    {
        // Looks the target up with a null namespace, like the QName from getNodeName; no target
        // gives 0.
        return  m_target != null ? 
                    queryRuntime.getNameTable ().get (null, m_target).getUniqueId () :
                    0;
    }
}
