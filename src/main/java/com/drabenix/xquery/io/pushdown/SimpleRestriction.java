package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.operator.Operator;

import java.util.Iterator;

/**
 * Definition of a restriction to be pushed-down to an input sequence. The left hand side of the
 * restriction be a non-empty set of fields. The right hand side of the restriction can be any set
 * of constant values. The operator can only be for value-comparisons or general-comparisons.
 */

public class SimpleRestriction
  extends AbstractRestriction
{
  /**
   * Filled only through includeMetaNode; the constructor starts it with no fields, so toString's
   * first fields.next() assumes at least one field was included first.
   */
  protected final FieldSet m_fieldSet;
  /**
   * Starts as a shared empty array so define can grow it without a null check; holds
   * m_typedValueCount live entries and may have null trailing slots.
   */
  protected TypedValue [] m_typedValues = NO_VALUES;
  private int m_typedValueCount;
  
  protected final int m_inputMode;
  protected final int m_axis;
  protected final boolean m_isDynamic;
  
  private static final TypedValue [] NO_VALUES = new TypedValue [ 0 ];
  
  public static final ClassInfo CLASS = new ClassInfo ( SimpleRestriction.class );
  
  /**
   * Parameter types must match the constructor's order exactly, from DynamicContext through the
   * final required flag, so generated code can find it by signature.
   */
  public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo ( 
    CLASS, new Class [] { DynamicContext.class, int.class, String.class,
      boolean.class, int.class, int.class, int.class, int.class, int.class, boolean.class, 
      boolean.class } );
  
  public static final MethodInfo INCLUDE_META_NODE = new MethodInfo ( 
    CLASS, "includeMetaNode", new Class [] { int.class, int.class }, void.class );
  
  public static final MethodInfo DEFINE = new MethodInfo ( 
    CLASS, "define", TypedValue.class, void.class );
    
  /**
   * The parentId both names the FieldSet's parent and selects the queriable taken from the dynamic
   * context for that parent.
   */
  public SimpleRestriction ( DynamicContext dynamicContext, int parentId, String originalText, 
    boolean isGeneralComparison, int dataType, int operatorKey, int type, int inputMode, int axis,
    boolean dynamic, boolean required )
  {
    super ( dynamicContext, originalText, isGeneralComparison, dataType, operatorKey, type, required  );
    
    m_inputMode = inputMode;
    m_axis = axis;
    m_isDynamic = dynamic;

    m_fieldSet = new FieldSet ( parentId, dynamicContext.getQueriable ( parentId ), NullIterator.getInstance () );
  }
    
  /** {@inheritDoc} */
  @Override
  public String toString ()
  {
    final StringBuffer sb = new StringBuffer ();
    
    sb.append ( m_isDynamic ?  "dynamic-restriction of [" : "simple-restriction of [" );
    sb.append ( m_lexical );
    sb.append ( "] -- fields are (" );
    
    if ( m_fieldSet != null )
    {
      final Iterator fields = m_fieldSet.getFields ();
      // Printed before the loop so commas go only between fields; this throws if no field has been
      // included yet.
      sb.append ( ( ( MetaReference ) fields.next () ).getMetaNode () );
      
      while ( fields.hasNext () )
      {
        sb.append ( ',' );
        sb.append ( ( ( MetaReference ) fields.next () ).getMetaNode () );
      }
      
      sb.append ( "), constant(s) is/are" );
      
      for ( int i = 0; i < m_typedValues.length; i++ )
      {
        // the array grows in blocks, so unused trailing slots are null
        if ( m_typedValues [ i ] == null )
          continue;
        sb.append ( ' ' );
        sb.append ( m_typedValues [ i ].asString () );
      }
      
      sb.append ( ", data type is " );
      // m_dataType is used directly as an index into DataTypes.NAMES, so it must be a valid index
      // there.
      sb.append ( DataTypes.NAMES [ m_dataType ] );
      sb.append ( ", operator is " );
      sb.append ( m_operator.getName () );
      sb.append ( '(' );
      sb.append ( m_isGeneral ? "general" : "value" );
    }
    
    sb.append ( ')' );    
    return sb.toString ();
  }
    
  /**
   * @return instance of FieldSet, specified during construction, of the fields on the left hand side
   *    of the restriction.
   */
  public final FieldSet getLeftHandSide ()
  {
    return m_fieldSet;
  }

  /**
   * @return the first element from the array of the right hand side values.  The right hand side
   *    must have atomic values.
   */
  public final TypedValue getRightHandSide ()
  {
    return getRightHandSide ( 0 );
  }
  
  /**
   * The number of right hand side values. It is possible for the number of right hand side
   * values to be zero.
   * 
   * @return number of right hand side values defined in this comparison.  
   */
  public final int getValueCount ()
  {
    return m_typedValueCount;
  }
  
  /**
   * @param index has to be less than number of elements within the right hand side
   * @return value at the specified index within the array of right hand side values.
   */
  public final TypedValue getRightHandSide ( final int index )
  {
    // There is no bounds check against m_typedValueCount; an index past it can return a null
    // trailing slot instead of throwing.
    return m_typedValues [ index ];
  }

  /**
   * The operator of this restriction.
   * 
   * @param operator instance
   */
  public final void setOperator ( final Operator operator )
  {
    m_operator = operator;
  }

  /**
   * Instance of a right hand side value to be set.
   */
  public final void setRightHandSide ( final TypedValue typedValue )
  {
    // A one-slot array is reused in place; otherwise the values are replaced by a fresh
    // one-element array. m_typedValueCount is reset to one, so getValueCount reports one value.
    if ( m_typedValues != null && m_typedValues.length == 1 )
      m_typedValues [ 0 ] = typedValue;
    else
      m_typedValues = new TypedValue [] { typedValue };
    m_typedValueCount = 1;
  }

  /**
   * Record the metaNode property of a field.
   * @param columnId column index.
   * @param columnMetaNode meta node of the associated field.
   */
  public final void includeMetaNode ( final int columnId, final int columnMetaNode )
  {
    m_fieldSet.include ( columnId, columnMetaNode );
  }

  /**
   * @return input-mode of this simple-restriction.
   */
  public final int getInputMode ()
  {
    return m_inputMode;
  }
  
  /**
   * @return axis of this simple-restriction.
   */
  public final int getAxis ()
  {
    return m_axis;
  }
  
  /**
   * This restriction for a value-operator says that the arg cannot be empty, yet it is.
   * @throws TLException default exception;
   */
  public final void issueValueEmptyException () throws TLException
  {
    // This reports the same error as the not-single case; both empty and multi-item operands use
    // valueCompareOperandNotSingle.
    throw DynamicException.valueCompareOperandNotSingle ( m_lexical );
  }
  
  /**
   * This restriction's arg2 is a sequence of more than one item, yet it has to be a single item.
   * @throws TLException default exception
   */
  public final void issueValueNotSingleException ()
  throws TLException
  {
    throw DynamicException.valueCompareOperandNotSingle ( m_lexical );
  }
  
  /**
   * Appends a right hand side value and grows the array by 8 slots when full, so the first call on
   * the empty array gives length 8 and the ninth call gives length 16.
   */
  public final void define ( final TypedValue value )
  {
    if ( m_typedValueCount == m_typedValues.length ) 
    {
      final TypedValue [] temp = new TypedValue [ m_typedValueCount + 8 ];
      System.arraycopy ( m_typedValues, 0, temp, 0, m_typedValueCount );
      m_typedValues = temp;
    }
    
    m_typedValues [ m_typedValueCount ] = value;
    m_typedValueCount++;
  }
  
  protected final CharArrayReference asString ()
  {
    // A single value is returned as is, with no copy into a buffer.
    if ( m_typedValueCount == 1 )
      return m_typedValues [ 0 ];

    final UnsyncStringBuffer sb = new UnsyncStringBuffer ();
    // This runs to the count, so trailing slots past m_typedValueCount are not appended.
    for ( int i = 0; i < m_typedValueCount; i++ )
      sb.append ( m_typedValues [ i ] );

    return sb;
  }
}
