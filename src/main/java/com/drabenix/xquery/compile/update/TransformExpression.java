package com.drabenix.xquery.compile.update;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.InternalVariable;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.PartialUpdate;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.SequenceIterate;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * TransformExpression binds the value of an expression to a variable and
 * applies a set of updates to it.
 */
public class TransformExpression extends Expression
{
   /**
    * The static identifier for this class that's set when the class is loaded.
    */
   public static final int CLASS_ID = getUniqueClassId();

   /**
    * The value being transformed. m_variable is bound to it, so replacing this expression also
    * requires rebinding m_variable.
    */
   private Sequence m_transform;
   private QName m_into;
   private AtomicUpdateExpression m_simpleUpdates;
   /**
    * Created in setBase() and null until then; the copy constructor, simplify(), inline() and
    * compose() all dereference it.
    */
   private InternalVariable m_variable;

   /**
    * Result type used when the transform's type may be multiple.
    */
   private static final SequenceType NODE_STAR = 
      new ImmutableSequenceType(SimpleNode.NODE, -1);

   /**
    * Result type used when the transform's type is not multiple.
    */
   private static final SequenceType OPTIONAL_NODE =
      new ImmutableSequenceType(SimpleNode.NODE, -3);



   /**
    * Constructs a TransformExpression.
    * @param lexicalValue a reference to the lexical information for the compiler's view.
    * @param transform an expression whose value will be transformed by m_simpleUpdates.
    * @param into the name of the variable bound to the transform value.
    * @param simpleUpdates a set of update operations to perform against the transform expression.
    */
   public TransformExpression(
      XQueryExpression lexicalValue,
      Sequence transform,
      QName into,
      AtomicUpdateExpression simpleUpdates)
   {
      // simpleUpdates must not be null; it is dereferenced on the next line.
      m_transform = transform;
      m_into = into;
      m_simpleUpdates = simpleUpdates;
      // Passes 12 to the updates; is() below also answers true for the id 12.
      m_simpleUpdates.tell(12);
      setLexicalValue(lexicalValue);
   }

   /**
    * Copy constructor.
    * @param source the TransformExpression to copy.
    */
   public TransformExpression(TransformExpression source) throws TLException
   {
      super(source);
      m_transform = source.m_transform.copy();
      m_into = source.m_into;
      // Needs a source that has been through setBase(). The new variable comes from the source
      // variable, handed the copied transform.
      m_variable = source.m_variable.replaceWith(m_transform);
      m_simpleUpdates = (AtomicUpdateExpression)source.m_simpleUpdates.copy();
      source.m_variable.replaceWith(null); // remove the copy from source var.
   }

   /**
    * @return the class identifier.
    */
   public final int getClassId()
   {
      return CLASS_ID;
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#setBase(MetaReferenceSet, boolean, SchemaDefinition, Stack)
    */
   public final void setBase(
      MetaReferenceSet bannedReferences,
      boolean isNestedExpression,
      SchemaDefinition schemaDefinition,
      Stack selfParents) throws TLException
   {
      StaticContext context = StaticContext.getInstance();

      // The transform is based before the variable is bound to it, and the updates are based only
      // after the binding exists.
      m_transform.setBase(bannedReferences, isNestedExpression, schemaDefinition, selfParents);

      /**
       * Bind the transform value to the named variable.
       */
      m_variable = new InternalVariable(m_into, m_transform, true);
      // The binding goes into the static context before the updates' setBase() runs at the end of
      // this method.
      context.setBinding(m_variable);

      /**
       * Take the meta information from the virtual base.
       */
      setMetaInfo(StaticContext.getVirtualBase());

      m_simpleUpdates.setBase(bannedReferences, isNestedExpression, schemaDefinition, selfParents);
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#simplify()
    */
   public final Sequence simplify() throws TLException
   {
      // A change of class id signals that simplification produced a different kind of expression.
      int oldClassId = m_transform.getClassId();
      m_transform = m_transform.simplify();

      if (m_transform.getClassId() != oldClassId)
      {
         /**
          * The transform simplified to another kind of expression; rebind the variable.
          */
         m_variable.forBind(m_transform);
      }

      // The updates may simplify to null, and the cast lets null through; the next check handles
      // that case.
      m_simpleUpdates = (AtomicUpdateExpression)m_simpleUpdates.simplify();

      /*
       * Without updates, the transform value itself is the result.
       */
      if (null == m_simpleUpdates)
      {
         return m_transform;
      }

      SequenceType newSequenceType;

      // Several transform items give NODE_STAR; otherwise OPTIONAL_NODE.
      if (m_transform.getSequenceType().mayBeMultiple())
      {
         newSequenceType = NODE_STAR;
      }
      else
      {
         newSequenceType = OPTIONAL_NODE;
      }

      // The type is set only on the path that keeps this node.
      setSequenceType(newSequenceType);

      /**
       * Check the updates against the bound variable.
       */
      List internalVariableList = new ArrayList(1);
      internalVariableList.add(m_variable);
      // Runs after both parts are simplified and the type is set, checking the updates against the
      // single bound variable.
      m_simpleUpdates.checkUpdateConsistency(this, internalVariableList);

      return this;
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#setIsUnordered(boolean)
    */
   @Override
   public final void setIsUnordered(boolean isUnordered)
   {
      // The flag goes to both the transform and the updates; this node keeps none of its own.
      m_transform.setIsUnordered(isUnordered);
      m_simpleUpdates.setIsUnordered(isUnordered);
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#containsPositionTest()
    */
   @Override
   public final boolean containsPositionTest()
   {
      return
         (m_transform.containsPositionTest() ||
          m_simpleUpdates.containsPositionTest());
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#is(int)
    */
   @Override
   public final boolean is(int expressionClassId)
   {
      boolean isType;

      // Any id not listed below gives false.
      switch(expressionClassId)
      {
         /**      
          * Pass these requests through to the transform expression.
          */
         case 3:
         case 4:
         case 5:
         case 8:
         {
            isType = m_transform.is(expressionClassId);
            break;
         }
         // Answered true for this node itself, without consulting either part.
         case 12:
         {
            isType = true;
            break;
         }
         /**
          * Ask both the transform expression and the updates.
          */
         case 13:
         {
            // True if either part reports the id.
            isType = 
               m_transform.is(expressionClassId) ||
               m_simpleUpdates.is(expressionClassId);
            break;
         }

         default:
         {
            isType =  false;
            break;
         }
      }
      return isType;
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#isStatic()
    */
   @Override
   public final boolean isStatic()
   {
      return false;
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#translate(ExecutionPlan, Provider)
    */
   public final Provider translate(ExecutionPlan planner, Provider context) throws TLException
   {
      /**
       * Wrap the composed plan in a cache redirect.
       */
      CacheRedirect cache = new CacheRedirect(
         this.getLexicalValue(),
         isFNDataApplied() ? 8 : 0,
         ImmutableSequenceType.ITEM_STAR);

      // The redirect opens before compose() and closes after it, so the composed plan falls inside
      // it; the result is what endCacheRedirect() returns, not compose()'s null.
      planner.addCacheRedirect(cache);

      compose(planner, context);

      return planner.endCacheRedirect(cache);
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#compose(ExecutionPlan, Provider)
    */
   @Override
   public final Provider compose(ExecutionPlan planner, Provider context)
      throws TLException
   {
      /**
       * Create a scope around the transform so that we can close it off.
       */
      planner.add(new PartialUpdate());
      // As in PartialUpdateExpression, PartialUpdate is added before the scope opens and the scope
      // is closed at the end of compose().
      planner.increaseScope();

      Provider transformSequence = m_transform.translate(planner, context);

      SequenceIterate iteratorSource = new SequenceIterate(transformSequence);

      /**
       * Check the iteration over the transform value.
       */
      planner.add(new CheckIteration(transformSequence, iteratorSource));

      // The updates are translated in a scope based on the transform's provider; revertScope()
      // restores it before the iterator is added.
      Provider innerContext = planner.newScope(transformSequence);
      transformSequence.require(0);
      transformSequence.require(4);

      // The variable gets its provider before the updates are translated, so references to the
      // variable see the transform's value.
      m_variable.setProvider(transformSequence);
      // The cast requires the transform's provider to be Refinable. The outer context is passed
      // here, not innerContext.
      m_simpleUpdates.translate(planner, context, (Refinable)transformSequence, null);

      planner.revertScope(innerContext);
      // The iterator built above goes into the plan only after the updates' plan.
      planner.add(iteratorSource);
      planner.decreaseScope();

      // Always null; translate() returns the cache redirect's provider instead.
      return null;
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#inline(MetaReferenceSet)
    */
   public final Sequence inline(MetaReferenceSet bannedReferences)
      throws TLException
   {
      Sequence inlined;
      inlined = m_transform.inline(bannedReferences);

      // The variable is rebound only when inlining produced a new transform expression.
      if (inlined != m_transform)
      {
         m_transform = inlined;
         m_variable = m_variable.replaceWith(m_transform);
      }

      m_simpleUpdates = (AtomicUpdateExpression)m_simpleUpdates.inline(bannedReferences);

      // As in simplify(), with no updates left the transform itself becomes the result.
      return m_simpleUpdates == null ? m_transform : this;
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#copy()
    */
   public final Sequence copy() throws TLException
   {
      return new TransformExpression(this);
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#rewrite(Writer)
    */
   @Override
   public final void rewrite(Writer out) throws IOException
   {
      out.write("transform ");
      m_transform.rewrite(out);
      out.write(" as ");
      out.write(m_into.toString());
      m_simpleUpdates.rewrite(out);
   }

   /**
    * @see com.drabenix.xquery.compile.Expression#estimateTotalSize()
    */
   @Override
   public final long estimateTotalSize()
   {
      // The size estimate comes from the transform alone; the updates add nothing.
      return m_transform.estimateTotalSize();
   }

}
