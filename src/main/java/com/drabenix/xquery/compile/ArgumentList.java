/*
 * Holds the argument expressions of one function call, with an optional annotation and an implicit
 * context reference set. Compiler passes work on it in place: setBase passes its inputs on to each
 * argument, and inline and simplify replace each argument with the expression its own pass
 * returns. isStatic combines the per-argument answers. copy builds a new list for a new owner,
 * either sharing the argument list or copying each expression, and copies any annotation as well.
 * The list given to the constructor is stored as is, so addArgument, setArgument and clear also
 * change it for any other holder.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.internal.BaseContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArgumentList
{
  private final FunctionCallExpression m_functionCallExpression;
  /**
   * A copy made with copyInnerExpressions false shares this same list with the original.
   */
  private final List<Sequence> m_arguments;
  private Annotation m_annotation;
  private MetaReferenceSet m_implicitContext;

  public ArgumentList(FunctionCallExpression functionCallExpression,
                      final List<Sequence> arguments)
  {
    assert functionCallExpression != null :
      "ArgumentList(): functionCallExpression is null.";
    assert arguments != null : "ArgumentList(): arguments is null.";

    m_functionCallExpression = functionCallExpression;
    m_arguments = arguments;
  }

  /**
   * Used by copy so that the copied annotation is attached to the new list.
   */
  private ArgumentList(FunctionCallExpression functionCallExpression,
                       final List<Sequence> arguments, Annotation annotation)
  {
    this(functionCallExpression, arguments);
    m_annotation = annotation;
  }
  
  public final int getCount()
  {
    return m_arguments.size();
  }
  
  public final boolean isStatic()
  {
    boolean isStatic = true;
    // With &= every argument is still tested after one is found not static, and an empty list
    // counts as static.
    for (Sequence argumentAt : m_arguments)
      isStatic &= isStatic(argumentAt);
    return isStatic;
  }

  public void setBase(
    MetaReferenceSet mirrorContext,
    boolean preserveInsideFromUnsupportedSource,
    SchemaDefinition contextSchema, Stack<MetaReferenceSet> cachedRoots)
    throws TLException
  {
    for (Sequence argumentAt : m_arguments)
    {
      argumentAt.setBase(
        mirrorContext, preserveInsideFromUnsupportedSource,
        contextSchema, cachedRoots );
    } //for all arguments

  } //setBase()

  public final void inline(MetaReferenceSet context) throws TLException
  {
    // The count is read once, and each slot gets the expression returned by that argument's
    // inline, which may be a different object.
    int count = m_arguments.size();
    for (int i = 0; i < count; i++)
    {
      final Sequence argumentAt = m_arguments.get(i);
      m_arguments.set(i, argumentAt.inline(context));
    }
  }

  public final void simplify() throws TLException
  {
    int count = m_arguments.size();
    for (int i = 0; i < count; i++)
    {
      final Sequence argumentAt = m_arguments.get(i);
      m_arguments.set(i, argumentAt.simplify());
    }
  }
  
  public final Sequence argumentAt(int index)
  {
    return m_arguments.get(index);
  }
  
  public final void addArgument(Sequence argumentExpression)
  {
    m_arguments.add(argumentExpression);
  }

  public final Sequence setArgument(int index,
    Sequence argumentExpression)
  {
    // Returns the expression that was at index before; index must lie within the list.
    return m_arguments.set( index, argumentExpression );
  }

  public CharArrayReference getSignature()
  {
    UnsyncStringBuffer signature = new UnsyncStringBuffer();
    signature.append('(');
    signature.append(' ');
    try
    {
      QueryRuntime queryRuntime = BaseContext.getContext();
      for ( final Iterator iter = m_arguments.iterator();
        iter.hasNext(); )
      {
        Sequence argumentExpression = (Sequence) iter.next();
        argumentExpression.getSequenceType().writeLexicalForm(
          queryRuntime, signature, false);
        if ( iter.hasNext() )
          signature.append(',');
        signature.append(' ');
      }
    }
    catch (IOException e)
    {
    }
    signature.append(')');
    return signature;
  }
  
  public final void clear()
  {
    m_arguments.clear();
  }
  
  public ArgumentList copy(FunctionCallExpression ownerExpression,
                           boolean copyInnerExpressions)
      throws TLException
  {
    final List<Sequence> copiedArguments;
    if (copyInnerExpressions)
    {
      copiedArguments = new ArrayList<Sequence>(m_arguments.size());
      for (Sequence argumentExpression : m_arguments)
        copiedArguments.add(argumentExpression.copy());
    }
    else
      copiedArguments = m_arguments;

    Annotation copiedAnnotation = null;
    // Without an annotation the copy has none; the implicit context is not carried over to the new
    // list.
    if (m_annotation != null)
      copiedAnnotation = m_annotation.copy(StaticContext.getInstance());

    return new ArgumentList(ownerExpression, copiedArguments, copiedAnnotation);
  }

  public final void annotate(Annotation annotation)
  {
    m_annotation = annotation;
  }
  
  public final Annotation getAnnotation()
  {
    return m_annotation;
  }
  
  @Override
  public String toString()
  {
    UnsyncStringBuffer representation = new UnsyncStringBuffer("(");
    for (int i = 0, count = m_arguments.size(); i < count; i++)
    {
      if (i > 0)
        representation.append(", ");
      // TODO: get string representation of expression
    }

    return representation.append(")").toString();
  }
  
  public final FunctionCallExpression getOwner()
  {
    return m_functionCallExpression;
  }

  public final MetaReferenceSet getImplicitContext()
  {
    return m_implicitContext;
  }

  public final void setImplicitContext(MetaReferenceSet metaReferenceSet)
  {
    m_implicitContext = metaReferenceSet;
  }
  
  private static boolean isStatic(final Sequence sequence)
  {
    // A sequence that is not static itself still counts as static when it has more than one item
    // and each item is static, checked recursively. With zero or one item, the sequence's own
    // answer stands.
    boolean isStatic = sequence.isStatic();
    if (isStatic)
      return true;
    
    // a sequence of more than one item is static if all its items are
    final int count = sequence.getCount();
    if (count > 1)
    {
      for (int i = 0; i < count; i++)
      {
        isStatic = isStatic(sequence.itemAt(i));
        if (!isStatic)
          return isStatic;
      }
    }
    return isStatic;
  }
}
