/*
 * Holds one typed atomic value as a compile-time constant. Its sequence type is derived from the
 * value's type id, it reports itself static, and translation adds a single Constant provider to
 * the plan. Shared constants for the empty string, the zeros of several numeric types and NaN are
 * built immutable, so setLexicalValue leaves their lexical value untouched. promote replaces the
 * value with a cast copy of another atomic type.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;

public class LiteralExpression extends Expression
{
    /**
     * Shared instances built with isImmutable true, so other expressions can reuse them, as
     * LetExpression does with ZERO, without their lexical value being changed.
     */
    public static final LiteralExpression ZERO_LENGTH_STRING = new LiteralExpression(new XSString(Strings.EMPTY_STRING, 0, Strings.EMPTY_STRING.length), true);
    public static final LiteralExpression ZERO = new LiteralExpression(new XSInteger(XSNumeric.ZERO, 0, XSNumeric.ZERO.length), true);
    public static final LiteralExpression ZERO_POINT_ZERO = new LiteralExpression(new XSDecimal(XSNumeric.ZERO_POINT_ZERO, 0, XSNumeric.ZERO_POINT_ZERO.length), true);
    public static final LiteralExpression ZERO_POINT_ZERO_E_ZERO = new LiteralExpression(new XSDouble(XSDouble.ZERO_POINT_ZERO_E_ZERO), true);
    public static final LiteralExpression DOUBLE_NAN = new LiteralExpression(XSDouble.NAN, true);

    public static final int CLASS_ID = getUniqueClassId();
    
    public LiteralExpression(final TypedValue typedValue)
    {
        this(typedValue, false);
    }
    
    public LiteralExpression(TypedValue typedValue, ItemType itemName)
    {
        // The lexical value is built from the typed value itself, and the sequence type uses the
        // given item type with occurrence -4.
        super(new XQueryExpression(typedValue), new SequenceType(itemName, -4));
        m_typedValue = typedValue;
        m_isImmutable = false;
    }
    
    public LiteralExpression(XQueryExpression lexicalValue, TypedValue typedValue, ItemType itemName)
    {
        super(lexicalValue, new SequenceType(itemName, -4));
        m_typedValue = typedValue;
        m_isImmutable = false;
    }
    
    public LiteralExpression(LiteralExpression source)
    {
        // The typed value is shared by reference, but the copy is always mutable; for example a
        // copy of ZERO accepts setLexicalValue.
        super(source);
        m_typedValue = source.m_typedValue;
        m_isImmutable = false;
    }
    
    public LiteralExpression(final TypedValue typedValue, boolean isImmutable)
    {
        // The sequence type comes from the value's own type id rather than from a supplied item
        // type.
        super(new XQueryExpression(typedValue), AnalysisTools.atomicSequenceType(typedValue.getTypeId()));
        m_typedValue = typedValue;
        m_isImmutable = isImmutable;
    }
    
    public Sequence copy() throws TLException
    {
        return new LiteralExpression(this);
    }

    public final int getClassId()        { return CLASS_ID; }
    /**
     * Answers true only for flag 16; every other flag is false.
     */
    public final boolean is(int which)   { return (which == 16); }

    /**
     * A literal has no input context, so setting a base does nothing.
     */
    public void setBase(final MetaReferenceSet context,  boolean forNameTest, final SchemaDefinition schema, final Stack<MetaReferenceSet> inherited) throws TLException {}
    public final boolean isStatic()     { return true; }
    /**
     * Recomputes the sequence type from the base atomic type of the value's type id, with
     * occurrence -4.
     */
    public final Sequence simplify() { setSequenceType(new SequenceType(BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId()), -4)); return this; }
    public final Provider translate(final ExecutionPlan executionPlan, final Provider in)
    {
        final Provider result = new Constant(getLexicalValue(), m_typedValue);
        return (Provider)executionPlan.add(result);
    }
    public final LiteralExpression effectiveBooleanValue() throws TLException
    {
        final StaticContext sc = StaticContext.getInstance();

        final boolean ebv;
        // The Nov2003 rule asks the value directly; otherwise the EBV helper works with the static
        // context and lexical value. Either way the result is one of the shared TRUE and FALSE
        // literals.
        if(isNov2003())
            ebv = getValue().effectiveBooleanValue();
        else
            ebv = EBV.effectiveBooleanValue(sc, getLexicalValue(), getValue());

        return ebv ? FNTrue.TRUE : FNFalse.FALSE;
    }
    public final void setLexicalValue(final XQueryExpression lexicalValue)
    {
        // the values refered to by constants should always be immutable
        if(m_isImmutable == false)
        {
            // A mutable literal can never be one of the shared constants, because all of them were
            // built immutable.
            assert this != ZERO_LENGTH_STRING &&
             this != ZERO &&
             this != ZERO_POINT_ZERO &&
             this != ZERO_POINT_ZERO_E_ZERO &&
             this != DOUBLE_NAN : "These constants should all be immutable.";

            super.setLexicalValue(lexicalValue);
        }
    }
    
    public final TypedValue getValue()   { return m_typedValue; }
    public final void promote(ItemType atomicType) throws TLException
    {
        // The cast runs before any field changes, so a failing cast throws TLException and leaves
        // both the value and the sequence type as they were.
        TypedValue newCopy = TypeUtility.createTypedValue(atomicType);
        newCopy.castFrom(StaticContext.getInstance(), m_typedValue);
        m_typedValue = newCopy;
        setSequenceType(new SequenceType(atomicType, -4));
    }
    
    public Sequence inline(MetaReferenceSet outputContext) throws TLException
    {
        // A constant has nothing to inline, so it is returned unchanged.
        return this;
    }
    
    public String toString()
    {
        return m_typedValue.toString();
    }
    
    /**
     * Changed after construction only by promote.
     */
    private TypedValue m_typedValue;
    private final boolean m_isImmutable;
}
