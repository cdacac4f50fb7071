/*
 * Wraps an input sequence so that it yields at most one item, converting that item's typed value
 * to the declared type when it is neither that type nor a subtype of it. target attaches the
 * source and records whether it is empty, and reset rereads emptiness and allows one step. For
 * node item types the declared type is the schema any type. The converted value lives in one
 * reused object that end releases.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.validation.BasicTypes;
import com.drabenix.xml.types.Type;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * Accepts an input sequence and reduces it to one item.
 */
public class Singleton extends AbstractInputSequenceDecorator
{
  private final DynamicContext m_dynamicContext;
  private boolean m_isEmpty;
  private boolean m_isIterated;
  private int m_dataTypeId;
  private Type m_dataType;
  private TypedValue m_upCastValue;
	
  public static final ClassInfo CLASS = new ClassInfo(Singleton.class);
  public static final MethodInfo CREATE = new MethodInfo(CLASS, "create",
      new Class[] { DynamicContext.class, int.class, int.class }, Singleton.class);
  public static final MethodInfo TARGET = new MethodInfo(CLASS, "target", InputSequence.class, InputSequence.class);
	
  /**
   * Resolves the item type from the basic type and cardinality, and caches its type id for the
   * comparison in getTypedValue.
   */
  private Singleton(DynamicContext dynamicContext, int basicType, int cardinality)
  {
    ItemType itemType;

    m_dynamicContext = dynamicContext;

    itemType = ItemTypeFactory.getFromUniqueId(m_dynamicContext, basicType, cardinality);

		if(itemType.isNode())
    {
      //DEBUG - WARNING - I do not think it is guaranteed that the resulting type is either any node,
      //or a single element
      m_dataType = BasicTypes.XS_ANY_TYPE;
    }
    else
    {
  		m_dataType = itemType.getTypeComponent();
		}

    m_dataTypeId = m_dataType.getBasicType();
  }
	
  public boolean isEmpty()
  {
    return(m_isEmpty);
  }

  public boolean hasNext()
  {
    return(!m_isIterated && !m_isEmpty);
  }

  /**
   * The first call after reset returns true unless the source is empty; the next call returns
   * false and marks the sequence empty, so getInputSequence then gives EmptySequence.
   */
  public boolean next()
  {
    if(m_isIterated)
    {
      m_isEmpty = true;
      return(false);
    }
    else
    {
      m_isIterated = true;
      return(!m_isEmpty);
    }
  }

  public void reset() throws TLException
  {
    m_isEmpty = super.getInputSequence().isEmpty();
    m_isIterated = false;
  }

  public TypedValue getTypedValue() throws TLException
  {
    TypedValue value;
    int valueDataTypeId;

    value = super.getTypedValue();

    valueDataTypeId = value.getTypeId();

    // Values of the declared type or one of its subtypes pass through unchanged; any other value
    // is cast into the cached value.
    if(valueDataTypeId != m_dataTypeId)
    {
      if(!AnalysisToolsNov2005.subClassOf(valueDataTypeId, m_dataTypeId))
      {
        // Created once per instance and reused by later casts, so a returned cast value is
        // overwritten by the next one.
        if(m_upCastValue == null)
        {
          //DEBUG - should be done once at compile time

          m_upCastValue = TypedValueFactory.typedValueFor(m_dataType.getBasicType());

          // When the factory returns a value with another type id, annotating attaches the
          // declared type.
          if(m_upCastValue.getTypeId() != m_dataTypeId)
          {
            m_upCastValue.annotate(m_dataType);
          }
        }

        // The Nov2003 specification uses its own cast routine.
        if(XQueryVersion.isSpecification(m_dynamicContext, "Nov2003"))
        {
          m_upCastValue.castFromNov2003(m_dynamicContext, value);
        }
        else
        {
          m_upCastValue.castFrom(m_dynamicContext, value);
        }

        value = m_upCastValue;
      }
    }

    return(value);
  }

  /**
   * The cached cast value is released in finally even if ending the source throws, and cleared so
   * a later cast creates a new one.
   */
  public void end() throws TLException
  {
    try
    {
      if(getInputSequence() != null)
      {
        super.end();
      }
    }
    finally
    {
      if(m_upCastValue != null)
      {
        m_upCastValue.release();
        m_upCastValue = null;
      }
    }
  }

  /**
   * While empty, callers see the shared EmptySequence instead of the wrapped source.
   */
  public InputSequence getInputSequence()
  {
    return(m_isEmpty ? EmptySequence.getInstance() : super.getInputSequence());
  }

  public static Singleton create(DynamicContext dynamicContext, int basicType, int cardinality)
  {
    return(new Singleton(dynamicContext, basicType, cardinality));
  }

  /**
   * Marking the sequence iterated makes hasNext false and next return false until reset is called,
   * so reset must come before the item is read.
   */
  public final InputSequence target(InputSequence inputSequence) throws TLException
  {
    setInputSequence(inputSequence);

    m_isEmpty = inputSequence.isEmpty();
    m_isIterated = true;

    return(this);
  }
}
