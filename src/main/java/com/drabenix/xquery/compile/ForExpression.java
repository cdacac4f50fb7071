/*
 * Compiles a "for" clause of a FLWR expression into an execution plan and keeps its bound variable
 * and optional positional variable in step with the static context. bind creates or rebinds those
 * variables, and translateImpl later attaches providers to them. translateImpl pushes plan state
 * and opens cache redirects and an order cache. It then selects the bound sequence, adapts it to a
 * sequence, applies the type check and adds where restrictions, sorting or composing and update
 * results. Finally it closes the caches in reverse order, reverts the scope and pops the state.
 * compose and translate differ only in the compose flag.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Assignment;
import com.drabenix.xquery.plan.logical.RestrictionGroup;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.EndIf;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.Treat;
import com.drabenix.xquery.plan.physical.cache.BeginReorder;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.update.Update;
import com.drabenix.xquery.plan.physical.update.UpdatePushResult;

import java.io.IOException;
import java.io.Writer;

public class ForExpression extends FLWRExpression
{
  /**
   * Name of the positional variable, or null when the clause has none; bind creates m_positionVar
   * only when this is set.
   */
  private QName m_positionName;
  /**
   * Created lazily in bind or replaced in doVariableReplacement; translateImpl gives it a Position
   * provider.
   */
  private InternalVariable m_positionVar;

  protected ForExpression()
  {
  }

  public ForExpression(QName bindingName, Sequence expr)
  {
    super(bindingName, null, expr);
  }

  public ForExpression(QName bindingName, QName postiionName, Sequence expr)
  {
    super(bindingName, null, expr);
    m_positionName = postiionName;
  }

  public ForExpression(QName bindingName, SequenceType bindingType, Sequence expr)
  {
    super(bindingName, bindingType, expr);
  }

  public ForExpression(
    QName bindingName,
    SequenceType bindingType,
    QName positionName,
    Sequence expr)
  {
    super(bindingName, bindingType, expr);
    m_positionName = positionName;
  }

  private ForExpression(ForExpression other) throws TLException
  {
    super(other);
  }

  /**
   * Generic tracking is enabled here only once meta info exists, so translateImpl can switch it
   * off and back on.
   */
  public void setBase(MetaReferenceSet rel, boolean isUnordered, SchemaDefinition schema, Stack<MetaReferenceSet> parentRelations) throws TLException
  {
    super.setBase(rel, isUnordered, schema, parentRelations);
    if (getMetaInfo() != null) // Has rel been set
      getMetaInfo().enableGenericTracking();
  }

  public Sequence copy() throws TLException
  {
    return new ForExpression(this);
  }

  protected boolean isEmptiable()
  {
    // The clause may produce nothing when a where clause can filter every item or when the bound
    // sequence's type allows empty.
    return m_where != null || m_bound.getSequenceType().isOptional();
  }

  public final Provider translateImpl(
    ExecutionPlan plan,
    Provider front,
    boolean compose)
    throws TLException
  {
    assert (m_bound != null) : "ForExpression::translateAsRoot(): m_bound is null.";
    assert (m_return != null) : "ForExpression::translateAsRoot(): m_return is null.";
    // Generic tracking stays off during translation; it is re-enabled at the end only when a
    // redirect exists, so a composed for without an order cache leaves it off.
    if( getMetaInfo() != null && getMetaInfo().isGenericTrackingEnabled() )
      getMetaInfo().markGenericActive(false);
    plan.pushState();
    plan.enablePrimaryRestrictions();

    BeginReorder order = null;
    // The order cache survives only if it was requested, the clause is ordered and setOrderer
    // accepts the new BeginReorder; order stays null whenever an earlier test fails.
    m_startOrderCache =
      m_startOrderCache && !m_isUnordered && setOrderer(order = new BeginReorder(getLexicalValue()));
    boolean isInConstructor = plan.isInConstructorExpresssion();

    // Composing reuses the order as the redirect, or none at all; standalone translation always
    // gets a fresh CacheRedirect. For example, compose=true with no order cache gives null, so
    // neither addCacheRedirect nor endCacheRedirect runs.
    CacheRedirect redirect =
      (compose) ? (m_startOrderCache ? order : null) : (new CacheRedirect(getLexicalValue(), inputMode(false), getSequenceType()));
      
    // Standalone translation clears the constructor flag and restores it after endCacheRedirect.
    if( !compose && isInConstructor )
    {
      plan.markInConstructorExpresssion( false );
    }

    if (m_startOrderCache)
    {
      plan.addOrder(m_stableOrdering, false, false);
      plan.increaseScope();
    }

    if (redirect != null)
      plan.addCacheRedirect(redirect);
    // When composing, order already serves as the redirect, so it is added to the plan only for
    // standalone translation.
    if (m_startOrderCache && !compose)
      plan.add(order);

    // The in-scope assignment is read before addAssignment so the new entry can be compared with
    // it below.
    Provider inscope = plan.getInScopeAssignment();
    Assignment assignment = plan.addAssignment();

    plan.increaseScope();
    Provider entry = m_bound.select(plan, front);

    // Singleton providers are wrapped so that the loop always iterates over a sequence.
    if (entry.isSingleton())
    {
      entry = new Single2Sequence(entry);
      plan.add(entry);
    }

    // Unless the declared type is the empty type, it is rebuilt as a new SequenceType with the -1
    // argument before Treat checks it.
    if (m_explicitType != null)
    {
      entry =
        new Treat(
          m_bound.getLexicalValue(),
          entry,
          SequenceType.isEmpty(m_explicitType)
            ? m_explicitType
            : new SequenceType(m_explicitType, -1),
          m_bound.isFNDataApplied());
      plan.add(entry);
    }

    assignment.setEntrypoint(entry);
    entry.setIsBound();

    // In an inner loop, a non-refinable entry always calls require(2). A refinable one calls it
    // only when the provider under its caches and indirections differs from a non-null in-scope
    // assignment.
    if (plan.isInInnerLoop() && entry != inscope)
    {
      Provider target = entry;
      boolean rebind = !entry.isRefinable();
      if (!rebind)
      {
        Provider mutator = entry.mutates();
        target = (mutator != null) ? mutator : entry;
        Provider base = target.getBase();
        // Walk through cache and indirection layers to the underlying provider
        if (base.getDisposition() == 'C')
        {
          while (base.isCached())
            base = ((Cached) base).getCached(false, null);
          while (base.getDisposition() == 'C')
            base = ((Indirect) base).getProvider();
        }
        rebind = inscope != null && base != inscope;
      }

      if (rebind)
        target.require(2);

    }

    // Counter and Position share the entry's base as hook; only the counter joins the plan, while
    // Position is reached through the variable.
    if (m_positionVar != null)
    {
      Provider hook = entry.getBase();
      ConcreteCounter count = new ConcreteCounter(hook);
      Position pos = new Position(hook);
      plan.add(count);
      pos.setIsBound();
      m_positionVar.setProvider(pos);
    }

    // Closes the scope opened before select; the new scope on the entry's base is reverted after
    // translation.
    plan.decreaseScope();
    Provider scope = plan.newScope(entry.getBase());
    m_boundVar.setProvider(entry);

    // Positional depth is raised around the where and sort steps and lowered after them;
    // changePositionalDepth(0) only reads it.
    if (m_positionVar != null)
      plan.changePositionalDepth(1);

    if (m_where != null)
    {
      RestrictionGroup group = plan.resetOrGroup();
      // Within a for with a positional variable, a where clause must not be moved ahead of its counter.
      if (plan.changePositionalDepth(0) > 0)
        group.markPositionAsRelevant();
      plan.addRestriction(entry, false, m_where.getLexicalValue(), true);
      plan.increaseScope();
      m_where.restrict(plan, front, entry, false, true);
      plan.decreaseScope();
    }

    // The where restrictions must already be registered, so the sort or compose step builds on
    // them.
    Provider answer = doSortAndOrCompose(plan, true, front);
    if (m_positionVar != null)
      plan.changePositionalDepth(-1);

    boolean inInnerloop = plan.isInInnerLoop();

    if (m_ordering == null)
      plan.implyIterates();

    boolean returnIsEmpty = m_return == EMPTY;

    // For an update whose return is not empty outside an inner loop, true branches are followed
    // until an Update (disposition 'U') is reached; each other layer is cast to EndIf.
    // Non-transform updates push and store their result, and transforms call require(0) on the
    // entry.
    if (m_isUpdate && !returnIsEmpty && !inInnerloop)
    {
      while (answer.getDisposition() != 'U')
        answer = ((EndIf) answer).getTrue();

      if (!((Update) answer).isTransform())
      {
        plan.add(new UpdatePushResult((Update) answer));
        plan.add(new StoreAtomic(m_return.getLexicalValue(), answer));
      }
      else
        entry.require(0);
    }

    if (m_startOrderCache)
    {
            
      // Composing closes the redirect at order; otherwise the order's end provider is added. The
      // scope opened for the order cache is then closed and the result stored.
      if( compose )
          answer = plan.endCacheRedirect(order);
        else
        {
            answer = order.getEnd();
            plan.add(answer);
        }	
	     
      plan.decreaseScope();
      plan.add(
        new StoreContent(
          getLexicalValue(),
          answer,
          plan.isInConstructorExpresssion(),
          plan.isBinaryOutput(),
          getSequenceType(),
          mayContainDocumentNode(),
          true));
    }
    
	// Inside a loop, an answer whose source differs from the in-scope origin calls require(2).
	if( answer != null && plan.isInLoop() )
	{
	  Source src = answer.getOrigin();
	  if( src != null && src != plan.getInScope().getOrigin())
	    answer.require( 2 );
	}      

    if (!compose)
    {
      // For standalone translation redirect was always created, so it is closed here.
      answer = plan.endCacheRedirect(redirect);
      if( isInConstructor )
      {
        plan.markInConstructorExpresssion( true );
      }
    }

    plan.revertScope(scope);
    plan.popState();

    if (redirect != null && getMetaInfo() != null && getMetaInfo().isGenericTrackingEnabled())
      getMetaInfo().markGenericActive(true);

    return answer;
  }

  public Provider compose(ExecutionPlan plan, Provider front)
    throws TLException
  {
    return translateImpl(plan, front, true);
  }

  public final Provider translate(ExecutionPlan plan, Provider front)
    throws TLException
  {
    assert (m_bound != null) : "ForExpression::translateAsRoot(): m_bound is null.";
    assert (m_return != null) : "ForExpression::translateAsRoot(): m_return is null.";
    return translateImpl(plan, front, false);
  }

  public Sequence simplify() throws TLException
  {
    Sequence answer = super.simplify();
    m_bound.tell(4);
    return answer;
  }

  /**
   * This clause adopts the new expression's positional variable, replaced by a
   * PositionalExpression over this clause's bound variable; undoVariableReplacement clears that
   * replacement with null.
   */
  protected void doVariableReplacement(FLWRExpression newFor)
  {
    super.doVariableReplacement(newFor);
    assert (newFor instanceof ForExpression);
    ForExpression newForx = (ForExpression) newFor;
    if (newForx.m_positionVar != null)
      m_positionVar =
      newForx.m_positionVar.replaceWith(
        new PositionalExpression(m_boundVar));
  }

  protected void undoVariableReplacement(FLWRExpression newFor)
  {
    super.undoVariableReplacement(newFor);
    if (((ForExpression) newFor).m_positionVar != null)
      ((ForExpression) newFor).m_positionVar.replaceWith(null);
  }

  /**
   * Only the bound name and sequence are written; the type and positional name are not.
   */
  protected final void rewriteBinding(Writer out) throws IOException
  {
    out.write("for $");
    out.write(m_boundName.getClarkForm().toString());
    out.write(" in ");
    m_bound.rewrite(out);
  }

  /**
   * Copies the positional name from the given clause into this one.
   */
  protected void performSubCopy(FLWRExpression newLet)
  {
    super.performSubCopy(newLet);
    m_positionName = ((ForExpression) newLet).m_positionName;
  }

  protected final void simplifyBinding()
  {
    m_boundVar.forBind(m_bound);
  }

  /**
   * The clause is empty only when the bound sequence is the shared EMPTY constant.
   */
  protected boolean checkEmpty()
  {
    return m_bound == EMPTY;
  }

  /**
   * The bound variable is reused, rebound only if its sequence changed; the positional variable is
   * created once and wraps a PositionalExpression over it.
   */
  protected void bind(StaticContext ctx)
  {
    if (m_boundVar == null)
      m_boundVar = new InternalVariable(m_boundName, m_bound, true);
    else if (m_boundVar.getBoundSequence() != m_bound)
      m_boundVar.forBind(m_bound);

    if (m_positionVar == null && m_positionName != null)
      m_positionVar =
        new InternalVariable(
          m_positionName,
          new PositionalExpression(m_boundVar),
          true);
    ctx.setBinding(m_boundVar);
    if (m_positionName != null)
      ctx.setBinding(m_positionVar);
  }

  /**
   * The parent's unbind runs first; the positional binding is then removed by name.
   */
  protected void unbind(StaticContext ctx)
  {
    super.unbind(ctx);
    if (m_positionName != null)
      ctx.removeBinding(m_positionName);
  }

  /**
   * This only requests an order cache; translateImpl may still drop it.
   */
  protected void startOrderCache()
  {
    m_startOrderCache = true;
  }

  protected void checkWhere()
  {
  }

  public final QName getPositionName()
  {
    return m_positionName;
  }

  public final void setPositionName(QName positionName)
  {
    m_positionName = positionName;
  }

}
