/*
 * Models the item() type as one shared instance at the top of the kind-test hierarchy. It matches
 * and derives only from itself, and it is the base of every type. It is also the common ancestor
 * it returns for any other kind test. Atomizing it yields the untyped atomic type, and its lexical
 * form is the fixed text item().
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * This class represents a representation of the XQuery item() type.
 */
public class Item extends KindTest
{
    //-Class fields:
    public static final Item ITEM = new Item();
    private static final CharArrayReference    
        LEXICAL = new CharString ("item()");
    
    //-Class constructors:
    private Item ()
    {
        // Item singleton
    }
    
    //-Inherited (abstract) implementation: ItemType
    final public ItemType fnDataItemType (
        final QueryRuntime runtime,
        final CharSequence firstArg)
    {
        return BaseAtomicType.XDT_UNTYPED_ATOMIC;
    }
    
    public int getNodeType ()
    {
        // ItemTypeFactory maps this same code back to Item.ITEM, so changing it breaks the round
        // trip through unique ids.
        return 15;
    }
    
    public boolean matches (final ItemType itemType, final boolean strict)
    {
        // Identity is enough because the private constructor leaves ITEM as the only instance.
        return this == itemType;
    }
    
    public boolean isDerivedFrom (final ItemType itemType, final boolean strict)
    {
        return itemType == this;
    }
    
    protected boolean isBaseOf (final ItemType itemType, final boolean strict)
    {
        return true;
    }
    
    public int getBasicType ()
    {
        return 1;
    }
    
    public void writeLexicalForm (
        final QueryRuntime runtime, final Writer writer, final boolean strict)
    throws IOException
    {
        writer.write (LEXICAL.getArray (), LEXICAL.getOffset (), LEXICAL.getLength ());
    }
    
    public void writeLexicalForm (final QueryRuntime runtime, final Writer writer)
    throws IOException 
    {
        writeLexicalForm (runtime, writer, false);
    }
    
    //-Inherited implementation: KindTest
    final protected KindTest determineCommonality (final KindTest kindTest)
    {
        return this;
    }
    
    //-Overriding implementation Object
    public String toString ()
    {
        return "item()";
    }
}
