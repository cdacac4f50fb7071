package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.conditional.AndExpression;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.update.AtomicUpdateExpression;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.OrderKey;
import com.drabenix.xquery.plan.logical.PartialUpdate;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.EndIf;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.BeginReorder;
import com.drabenix.xquery.plan.physical.cache.Reorder;
import com.drabenix.xquery.plan.physical.cache.ReorderMultiple;
import com.drabenix.xquery.plan.physical.cache.ReorderSingle;
import com.drabenix.xquery.plan.physical.update.Update;
import com.drabenix.xquery.plan.physical.update.UpdateLock;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FLWRExpression extends Expression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	protected SequenceType m_explicitType;
	protected Sequence m_bound;			// the sequence over which the "for" operates, or value which "let" binds
	private Sequence m_originalBound;
	protected Sequence m_where;
	protected OrderByExpression m_ordering;
	protected LockExpression m_lock;
	protected Sequence m_return;
	protected Sequence m_lastReturn;
	protected QName m_boundName;
	protected InternalVariable m_boundVar;
	protected BeginReorder m_orderer;
	protected boolean m_startOrderCache;
	protected boolean m_stableOrdering;
	protected int m_referenceCount;
	protected boolean m_isUpdate;
	private boolean m_isUpdateConsistencyChecked;
	private int m_peakReferenceCount;
	private boolean m_isBoundRemovalAllowable;

	protected FLWRExpression()
	{
		m_isUpdate = false;
	}

	protected FLWRExpression(QName boundName, SequenceType explicitType, Sequence bound)
	{
		m_boundName = boundName;
		m_explicitType = explicitType;
		m_bound = bound;
		m_originalBound = m_bound;
		m_ordering = null;
		m_where = null;
		m_return = null;
		m_isUpdate = false;
	}

	protected FLWRExpression(FLWRExpression copyMe) throws TLException
	{
		super(copyMe);
		m_explicitType = copyMe.m_explicitType;
		m_boundName = copyMe.m_boundName;
		// The bound and return are copied unconditionally, so the source must have both set;
		// where, ordering and lock may be null.
		m_bound = copyMe.m_bound.copy();
		m_orderer = null;
		m_startOrderCache = copyMe.m_startOrderCache;
		m_stableOrdering = copyMe.m_stableOrdering;
		m_referenceCount = copyMe.m_referenceCount;
		m_originalBound = copyMe.m_originalBound;

		performSubCopy(copyMe);

		// Copying the bound, where, ordering, return and lock happens while this copy's variable
		// stands in for the source's, so references inside the copied clauses point at the new
		// binding; the swap is undone just after.
		doVariableReplacement(copyMe);

		if (copyMe.m_where != null)
			m_where = copyMe.m_where.copy();
		if (copyMe.m_ordering != null)
			m_ordering = (OrderByExpression)copyMe.m_ordering.copy();
		m_return = copyMe.m_return.copy();
		m_lock = copyMe.m_lock != null ? (LockExpression)copyMe.m_lock.copy() : null;
		m_isUpdate = copyMe.m_isUpdate;

		// Unlinks the source's variable from the copy's bound so the source tree keeps its own
		// binding once copying ends.
		undoVariableReplacement(copyMe);
	}

	public boolean is(int classId)
	{
		if (classId == 13 || classId == 8)
		{
			return m_bound.is(classId) || m_return.is(classId) ||
				(m_where != null && m_where.is(classId)) || (m_ordering != null && m_ordering.is(classId));
		}
		else
			return super.is(classId);
	}

	public final void tell(int property)
	{
		if (property == 12)
			m_return.tell(property);
	}

	public void rewrite(Writer out) throws IOException
	{
		rewriteBinding(out);

		out.write('\n');

		if (m_where != null)
		{
			out.write("where ");
			m_where.rewrite(out);
			out.write('\n');
		}

		if (m_ordering != null)
		{
			out.write(m_stableOrdering ? "stable order by " : "order by ");
			m_ordering.rewrite(out);

			for (OrderByExpression next = m_ordering.getNext(); next != null; next = next.getNext())
			{
					out.write(',');
					next.rewrite(out);
			}

			out.write('\n');
		}

		out.write("return\n");
		m_return.rewrite(out);
	}

	public void callFnData() throws TLException
	{
		super.callFnData();

		m_return.callFnData();
	}

	public Sequence inline(MetaReferenceSet stackInfo) throws TLException
	{
		// Records the reference count before inlining so the drop caused by inlining the clauses
		// can be measured at the end.
		m_peakReferenceCount = m_boundVar.getReferenceCount();

		Sequence newBound = m_bound.inline(stackInfo);
		if (newBound != m_bound)
		{
			m_bound = newBound;
			// A new bound expression needs a matching variable, or references would still point at
			// the old bound.
			m_boundVar = m_boundVar.replaceWith(m_bound);
		}

		StaticContext context = StaticContext.getInstance();
		// The variable is bound only while the clauses that can see it are inlined, and is removed
		// again before returning.
		bind(context);
		if (m_where != null)
			m_where = m_where.inline(stackInfo);
		if (m_ordering != null)
			m_ordering = (OrderByExpression)m_ordering.inline(stackInfo);
		if (m_lock != null)
			m_lock = (LockExpression)m_lock.inline(stackInfo);
		m_return = m_return.inline(stackInfo);
		// Bound removal is allowed only if inlining lowered the variable's reference count, for
		// example from 2 to 1 or from 1 to 0.
		m_isBoundRemovalAllowable = m_peakReferenceCount > m_boundVar.getReferenceCount();
		unbind(context);

		return this;
	}

	public Sequence simplify() throws TLException
	{
		StaticContext context = StaticContext.getInstance();
		OptimizationRecord rec = context.getOptimizationRecord();
		boolean optimizationNotices = rec.isOfInterest(32);

		// simplify bound expression
		m_bound = m_bound.simplify();

		// if bound expression is empty, replace everything with empty expression (zero for updates)
		if (checkEmpty())
		{
			if (optimizationNotices)
			{
				String reason;
				if (m_isUpdate)
					reason = "FLWUpdate with empty binding " + m_originalBound.getLexicalValue() +
						" simplified to zero.";
				else
					reason = "FLWORExpr with empty binding " + m_originalBound.getLexicalValue() +
						" simplified to empty.";
				rec.onOptimization("simplification", getLexicalValue(),
					32, reason);
			}

			// An update with nothing to iterate yields zero rather than an empty sequence, so an
			// update expression always has a numeric result.
			return m_isUpdate ? LiteralExpression.ZERO : Expression.EMPTY;
		}

		// fulfill binding
		simplifyBinding();

		// simplify WhereExpr, LockExpr, and ReturnExpr
		if (m_where != null)
			m_where = m_where.simplify();
		if (m_lock != null)
			m_lock = (LockExpression)m_lock.simplify();
		if (m_isUpdate)
			checkUpdateConsistency(new ArrayList<Variable>());
		Sequence simplifiedReturn = m_return.simplify();
		// Only a partial update may simplify its return clause to null, so this case yields zero.
		if (simplifiedReturn == null)	// this handles simplify on case where if statement of partial update returns empty
		{
			assert m_isUpdate == true : "null return and this is not a partial update!";

			if (optimizationNotices)
			{
				String reason = "FLWORExpr with empty ReturnExpr " + m_return.getLexicalValue() + " simplified to empty";
			rec.onOptimization("simplification", getLexicalValue(),
					32, reason);
			}

			return LiteralExpression.ZERO;
		}

		m_return = simplifiedReturn;

		// if explicit type statically matches binding type, don't bother with runtime assertion...
		// remove entire type or just the cardinality part of it
		if (m_explicitType != null)
		{
			SequenceType boundType = m_bound.getSequenceType();
			boolean isSimpleCase = m_boundVar.isExactlyOne();
			// When the bound's type statically satisfies the declared type, the declared type is
			// dropped only if the occurrence also matches; otherwise it is kept so cardinality can
			// still be checked at runtime.
			if (boundType.matches(m_explicitType, isSimpleCase, true))
			{
				if (m_explicitType.occurenceMatches(boundType))
					m_explicitType = null;
			}
			else if (boundType.isUntyped() || m_explicitType.matches(boundType, isSimpleCase, false))
			{
				// assertion may necessarily fail -- will do this check in sync and execute-time code
			}
			else
				explicitTypeMismatch();
		}

		// simplify ordering component if there is one
		if (m_ordering != null)
		{
			m_ordering = (OrderByExpression)m_ordering.simplify();
			if (m_ordering == null)
				m_startOrderCache = false;
		}

		// simplify where expression, or if possible, just remove it...
		if (m_where != null)
		{
			if (m_where.isStatic())
			{
				boolean whereResult = m_where.effectiveBooleanValue() == FNTrue.TRUE;
				if (whereResult)
				{
					if (optimizationNotices)
						rec.onOptimization("simplification", getLexicalValue(),
							32, "WhereExpr " + m_where.getLexicalValue() +
								" always true. Removing WhereExpr" + "from query.");
					m_where = null;
				}
				else
				{
					if (optimizationNotices)
						rec.onOptimization("simplification", getLexicalValue(),
							32,
							"WhereExpr " + m_where.getLexicalValue() + " always false. Simplifying FLWORExpr to empty.");
					// A where clause that is always false empties the result, except when the
					// expression reports class id 13, in which case the expression is kept.
					if (!is(13))
						return Expression.EMPTY;
				}
			}
			else
				checkWhere();
		}

		// a static ordering has no effect, so drop it
		if (m_ordering != null && m_ordering.isStatic())
			m_ordering = null;

		// initialize sequence type, adjusting for empty()
		SequenceType returnType;
		if (m_return.getCount() > 0)
		{
			returnType = new SequenceType(m_return.getSequenceType());
		}
		else
			returnType = SequenceType.getEmpty(context);
		// If the expression can yield nothing for some input, its type must allow zero items even
		// when the return type does not.
		if (isEmptiable())
			returnType.makeZeroAllowed();

		if (m_boundVar.isExactlyOne())
		{
			// One return per bound item, so a bound that may hold several items makes the result
			// possibly multiple.
			if (m_bound.getSequenceType().mayBeMultiple())
				returnType.allowMultiple();

			// special case optimization
			// will not apply this special case if there is fn:data boundaries that must be crossed
			if (m_where == null && m_ordering == null && !m_startOrderCache &&
				m_return.getClassId() == VariableExpression.CLASS_ID &&
				(((VariableExpression)m_return).getBinding() == m_boundVar))
			{
				Sequence result = null;

				// Returning the bound directly is only valid when fn:data has been applied to both
				// the return and the bound or to neither; otherwise the atomization would change.
				if ((m_return.isFNDataApplied() && m_bound.isFNDataApplied()) ||
					(!m_return.isFNDataApplied() && !m_bound.isFNDataApplied()))
				{
					// also don't do the optimization if explicit type is present, as runtime checks must still
					// be done on the explicitly typed value
					if (m_explicitType == null)
						result = m_bound;
				}

				if (result != null)
				{
					if (optimizationNotices)
						rec.onOptimization("simplification", getLexicalValue(),
							32, "FlwrExpr which just returns its binding " +
								"simplifies to " + m_originalBound.getLexicalValue());
					return result;
				}
			}
		}
		else	// not exactly one
		{
			if (m_where == null && m_ordering == null && !m_startOrderCache &&
				m_return.getClassId() == VariableExpression.CLASS_ID &&
				(((VariableExpression)m_return).getBinding() == m_boundVar))
			{
				Sequence result = null;

				// skip optimization where fn:data is crossed, but don't remove binding check
				if ((m_return.isFNDataApplied() && m_bound.isFNDataApplied()) ||
					(!m_return.isFNDataApplied() && !m_bound.isFNDataApplied()))
				{
					// also don't do the optimization if explicit type is present
					if (m_explicitType == null)
						result = m_bound;
				}

				if (result != null)
				{
					if (optimizationNotices)
						rec.onOptimization("simplification", getLexicalValue(),
							32, "ForExpr which just returns its binding " +
								"simplifies to " + m_originalBound.getLexicalValue());
					return result;
				}
			}
		}

		setSequenceType(returnType);

		// inline let variables if we can get away with it
		if (m_boundVar.isInlineable() && m_where == null && m_ordering == null)
		{
			// With the block-inlining option set, the let is kept unchanged and this return skips
			// the later simplifications as well.
			if (XQueryOptions.getBooleanOption(context, XQueryOptions.BLOCK_INLINING, false))
			{
				String reason;
				if (m_peakReferenceCount == 0)
					reason = "block-inlining option prevented removal of unreferenced let variable.";
				else
					reason = "block-inlining option prevented replacement of let variable with its bound expression.";
				rec.onBlockedOptimization("simplification", getLexicalValue(), 32,
					null, reason);

				return this;
			}

			// A bound reporting class id 13 is dropped only when inlining lowered its variable's
			// reference count.
			if (m_explicitType == null && (!m_bound.is(13) || m_isBoundRemovalAllowable))
			{
				if (optimizationNotices)
				{
					if (m_peakReferenceCount == 0)
						rec.onOptimization("simplification", m_originalBound.getLexicalValue(),
							32, "unreferenced let variable " + m_boundVar.getName() +
							" removed from query");
					else if (m_peakReferenceCount == 1)
						rec.onOptimization("simplification", m_originalBound.getLexicalValue(),
							32, "let variable " + m_boundVar.getName() +
							" referenced once was inlined");
				}

				// The let is removed and the return clause is used on its own; references were
				// already replaced while inlining.
				return m_return;
			}
			else if (optimizationNotices)
				rec.onBlockedOptimization("simplification", m_originalBound.getLexicalValue(),
					32, "let variable " + m_boundVar.getName() +
					" inlining was blocked", "explicit type on let requires dynamic check");
		}

		// allow inheriting classes the opportunity to do their own initialization
		Sequence result = postSimplify();
		if (result != this)
			return result;

		// determine if "for/let .. return E <==> E" is applicable
		if (m_where == null && m_ordering == null && m_return.isStatic() &&
			m_bound.getSequenceType().getOccurrenceIndicator() == -4)
		{
			if (optimizationNotices)
				rec.onOptimization("simplification", getLexicalValue(),
					32, "FLWORExpr with no WhereExpr, no OrderByExpr and " +
						"single binding simplified to ReturnExpr.");
		}
		else
			return this;

		// if this is a "let x= Exp return LiteralExp" then the let dissappears
		if (m_where == null && m_ordering == null && m_return.isStatic() &&
			m_bound.getSequenceType().getOccurrenceIndicator() == -4 && !is(13))
		{
			if (optimizationNotices)
				rec.onOptimization("simplification", getLexicalValue(),
					32, "FLWORExpr with singleton bound expression and no " +
						"where clause is simplified to return clause.");
			return m_return;
		}

		return this;
	}

	public Provider translate(ExecutionPlan exe, Provider parent) throws TLException
	{
		assert m_bound != null;
		assert m_return != null;

		if (m_isUpdate)
		{
			// An update gets its own PartialUpdate and a nested scope that closes once the body is
			// translated; compose does the same.
			exe.add(new PartialUpdate());
			exe.increaseScope();
		}
		Provider last = translateImpl(exe, parent, false);
		if (m_isUpdate)
			exe.decreaseScope();
		return last;
	}

	protected abstract Provider translateImpl(ExecutionPlan exe, Provider parent, boolean compose) throws TLException;

	public final Sequence getBoundExpression()
	{
		return m_bound;
	}

	public final void setBoundExpression(Sequence bound)
	{
		m_bound = bound;
	}

	public final Sequence getWhereExpression()
	{
		return m_where;
	}

	public final void setWhereExpression(Sequence where)
	{
		// After the first nested return has been chained, new where clauses go to the innermost
		// FLWR expression; otherwise a second where clause is ANDed with the existing one.
		if (m_lastReturn == null)
		{
			if (m_where == null)
				m_where = where;
			else
				m_where = new AndExpression(m_where.getLexicalValue(), m_where, where);
		}
		else
			((FLWRExpression) m_lastReturn).setWhereExpression(where);
	}

	public final Sequence getOrderByExpression()
	{
		return m_ordering;
	}

	public final Sequence getReturnExpression()
	{
		return m_return;
	}

	public final void setReturnExpression(Sequence theReturn)
	{
		// The first call sets the return clause. Later calls chain a nested FLWR expression, move
		// any pending where and ordering into it, and make it the new innermost target. Each
		// non-first argument must be a FLWRExpression, because it is cast on the next call.
		if (m_return == null)
			m_return = theReturn;
		else
		{
			// FIXME should the inner where/order release resources?
			if (m_lastReturn == null)
			{
				m_lastReturn = m_return;
			}

			if (m_where != null)
			{
				((FLWRExpression) m_lastReturn).setWhereExpression(m_where);
				m_where = null;
			}

			if (m_ordering != null)
			{
				((FLWRExpression) m_lastReturn).setOrderByExpression(m_ordering);
				// Once the ordering moves inward, only the outer expression starts the order
				// cache.
				if (m_startOrderCache)
					((FLWRExpression)m_lastReturn).m_startOrderCache = false;
				m_ordering = null;
			}

			((FLWRExpression) m_lastReturn).setReturnExpression(theReturn);

			m_lastReturn = theReturn;
		}
	}

	public final QName getBoundName()
	{
		return m_boundName;
	}

	public final void setBoundName(QName qname)
	{
		m_boundName = qname;
	}

	public void setIsUnordered(boolean unordered)
	{
		// if the order by is present, it takes precedence
		if (m_ordering == null && unordered)
		{
			if (m_bound != null)
				m_bound.setIsUnordered(unordered);
			if (m_where != null)
				m_where.setIsUnordered(unordered);
			m_return.setIsUnordered(unordered);
		}
	}

	public Provider compose(ExecutionPlan exe, Provider parent) throws TLException
	{
		if (m_isUpdate)
		{
			exe.add(new PartialUpdate());
			exe.increaseScope();
		}
		Provider last = translateImpl(exe, parent, true);
		if (m_isUpdate)
			exe.decreaseScope();
		return last;
	}

	public final int getClassId()
	{
		return CLASS_ID;
	}

	public void setBase(MetaReferenceSet stackInfo, boolean namedFunction, SchemaDefinition schemaDef,
		Stack<MetaReferenceSet> refStack) throws TLException
	{
		m_referenceCount = 0;

		if (m_sequenceType != null)
			m_sequenceType.resolve();
		if (m_explicitType != null)
			m_explicitType.resolve();

		StaticContext context = StaticContext.getInstance();

		// Saves the reference-stack depth so a named function can prune the frames its clauses
		// pushed.
		int refFrameIdx = refStack.getSize();

		m_bound.setBase(stackInfo, false, schemaDef, refStack);
		bind(context);
		if (m_where != null)
			m_where.setBase(stackInfo, false, schemaDef, refStack);
		if (m_ordering != null)
			m_ordering.setBase(stackInfo, false, schemaDef, refStack);
		if (m_lock != null)
			m_lock.setBase(stackInfo, false, schemaDef, refStack);
		m_return.setBase(stackInfo, false, schemaDef, refStack);
		if (namedFunction)
			MetaReferenceSet.prune(refFrameIdx, refStack);
		unbind(context);
	}

	public MetaReferenceSet getMetaInfo()
	{
		return m_return.getMetaInfo();
	}

	public final void setUpdate(boolean isUpdate)
	{
		m_isUpdate = isUpdate;

		int classId = m_return.getClassId();
		if (classId == LetExpression.CLASS_ID || classId == ForExpression.CLASS_ID)
			((FLWRExpression)m_return).setUpdate(isUpdate);
	}

	private void verifyInnerBinding(List<Variable> outerVarRefs) throws TLException
	{
		// make sure nobody in the inside is referencing nodes (even indirectly) that we have visible to us here
		// because they probably corspond to the same XML thing (so that we'll have duplicates, and worse)
		// allow updated things to get past this:

		if (m_boundVar.isExactlyOne())
		{
			Iterator<Variable> outer = outerVarRefs.iterator();
			while (outer.hasNext())
			{
				Variable var = outer.next();
				// Two distinct variables that each bind exactly one item may refer to the same
				// node, so such a join inside an update is reported as a static error.
				if (var != m_boundVar && var.isExactlyOne())	// outer and inner are guaranteed to refer to the same node
				{
					Sequence bound = var.getBoundSequence();
					logStaticError(XQueryUpdateException.updateJoinNotSupported(getLexicalValue().toString(), bound.getLexicalValue().toString()));
				}
			}
		}
	}

	private void checkUpdateConsistency(List<Variable> outerVarRefs) throws TLException
	{
		checkUpdateConsistency(this, outerVarRefs);
	}

	private void checkUpdateConsistency(Sequence increaseScopeV, List<Variable> outerVarRefs) throws TLException
	{
		if (!m_isUpdateConsistencyChecked)
		{
			// Set before recursing so each expression is checked only once, even if it is reached
			// again.
			m_isUpdateConsistencyChecked = true;

			// External variables are not added, so they never count as joined outer references.
			if (!m_boundVar.isExternal())
				outerVarRefs.add(m_boundVar);

			// if this has a singe return clause for anything, make sure it adheres too
			int classId = m_return.getClassId();
			if (classId == ForExpression.CLASS_ID || classId == LetExpression.CLASS_ID)
			{
				// in addition to the above, also allow singe compound things that have terminating updates
				// also, if we have this case, the inner binding needs to be verified to not be referenceing any nodes
				// visible in the outer right here

				((FLWRExpression) m_return).checkUpdateConsistency(outerVarRefs);

				verifyInnerBinding(outerVarRefs);
			}
			else if (classId == IfExpression.CLASS_ID)
			{
				Sequence successExpression = ((IfExpression) m_return).getSuccessExpression();
				if (successExpression.getClassId() == AtomicUpdateExpression.CLASS_ID)
				{
					((AtomicUpdateExpression) successExpression).checkUpdateConsistency(increaseScopeV, outerVarRefs);
				}
			}
			else if (classId == AtomicUpdateExpression.CLASS_ID)
				((AtomicUpdateExpression) m_return).checkUpdateConsistency(increaseScopeV, outerVarRefs);
		}
	}

	protected abstract void simplifyBinding() throws TLException;

	protected boolean checkEmpty()
	{
		// default is to have no check
		return false;
	}

	protected abstract void bind(StaticContext context);

	protected void unbind(StaticContext context)
	{
		context.removeBinding(m_boundName);
	}

	protected Provider doSortAndOrCompose(ExecutionPlan exe, boolean compose, Provider entryPoint) throws TLException
	{
		Reorder order = null;

		// Translate Order By Expression, if set...
		if (isOrdered())
		{
			// One key gets a single-key reorder; a chain of order-by clauses gets a multi-key
			// reorder.
			if (m_ordering.getNext() == null)
				order = new ReorderSingle(m_ordering.getLexicalValue(), m_boundVar.getProvider(), m_ordering.isStable());
			else
				order = new ReorderMultiple(getLexicalValue(), m_boundVar.getProvider(), m_ordering.isStable());

			m_orderer.setReorder(order);

			OrderKey keys = (OrderKey)exe.add(new OrderKey(null));

			exe.increaseScope();

			for (OrderByExpression obe = m_ordering; obe != null; obe = obe.getNext())
			{
				Provider key = obe.translate(exe, entryPoint);

				keys.add(key);

				// Both flags are negated as the reorder expects them, for example empty-least and
				// ascending become true and false.
				order.orderBy(!obe.isEmptyGreatest(), !obe.isAscending(), key, obe.getBasicType());
			}
			
			exe.add(order);

			exe.decreaseScope();
		}

		boolean returnListEmpty = (m_return == Expression.EMPTY);

		// Translate Return Expression...
		// inform the return clause that its updates are being declared
		if (m_isUpdate && !returnListEmpty)
		{
			m_return.tell(10);
			m_return.tell(11);
		}
		m_boundVar.tell(15);
		
		// lock the update target when an explicit lock expression is given
		LockExpression lockExpression = null;
		UpdateLock updateLock = null;
		if (m_isUpdate && m_lock != null && !returnListEmpty)
			lockExpression = m_lock;

		if (lockExpression != null)
		{
			updateLock = new UpdateLock(lockExpression.getTarget().translate(exe, entryPoint));
			exe.add(updateLock);
		}

		Provider last;
		if (isOrdered() || compose)
		{
			last = m_return.compose(exe, entryPoint);
			if (isOrdered())
			{
				assert order != null;
				// When ordered, results leave through the reorder, so no provider is returned to
				// the caller.
				last = null;
				exe.add(order.entryEnder());
			}
		}
		else
		{
			last = m_return.translate(exe, entryPoint);
		}

		if (m_isUpdate && !returnListEmpty)
		{
			assert last != null;

			// find the first update provider; request consume only when the return is not a nested for/let
			Provider firstUpdate = last;
			char disposition = firstUpdate.getDisposition();
			// Walks the true branches of if expressions to the first update provider; 'c' means
			// the return is a nested for/let that handles its own update, so the search stops
			// there.
			while (firstUpdate != null && disposition != 'U')
			{
				if (disposition == 'c')
				{
					firstUpdate = null;
					break;
				}

				// go down the true sub stream
				firstUpdate = ((EndIf)firstUpdate).getTrue();
				disposition = firstUpdate.getDisposition();
			}
			Update update = (Update)firstUpdate;
			if (update != null && !update.isTransform())
			{
				if (m_lock != null)
					m_lock.updateLockModel(update);

				int classId = m_return.getClassId();
				// A nested for/let consumes its own update, so consume is added only for a direct
				// return clause.
				if (classId != ForExpression.CLASS_ID && classId != LetExpression.CLASS_ID)
					exe.add(new Consume(last, false));

				if (updateLock != null)
					updateLock.associateWith(update);
			}
		}

		// The reorder only emits after the input ends, so iteration must be explicit.
		if (isOrdered())	// the Reorder provider has to be able to detect the end of the stream
			exe.implyIterates();

		return last;
	}

	public void setOrderByExpression(OrderByExpression order)
	{
		startOrderCache();

		if (m_lastReturn != null)
		{
			((FLWRExpression) m_lastReturn).setOrderByExpression(order);
			// Only the outermost for clause (a let hands the start on to its return) starts the cache.
			FLWRExpression starter = this;
			while (!starter.m_startOrderCache && starter != m_lastReturn && starter.m_return instanceof FLWRExpression)
				starter = (FLWRExpression) starter.m_return;
			if (starter != m_lastReturn)
				((FLWRExpression) m_lastReturn).m_startOrderCache = false;
			// When the order by moves inward, stability is recorded here so it can still be shown
			// when the query is written back out.
			m_stableOrdering = order.isStable();
		}
		else
		{
			if (m_ordering == null)
				m_ordering = order;
			else
				m_ordering.setNext(order);
		}
	}

	protected abstract void startOrderCache();

	protected abstract void checkWhere();

	protected boolean setOrderer(BeginReorder orderer)
	{
		if (m_ordering == null)	// we have to look for somebody nested who can order
		{
			// this is a recursive call until it matches somebody
			int classId = m_return.getClassId();
			// Walks nested return clauses until one with an order by accepts the orderer; returns
			// false if none does.
			return (classId == ForExpression.CLASS_ID ||
				classId == CLASS_ID) &&
				((FLWRExpression) m_return).setOrderer(orderer);
		}
		else	// we found our target, now give it the orderer to optionally use (later)
		{
			m_orderer = orderer;
			return true;
		}
	}

	protected void explicitTypeMismatch() throws TLException
	{
		StaticContext context = StaticContext.getInstance();
		context.error(StaticException.flwrExplicitTypeMismatch(
			m_explicitType.toString(), m_bound.getLexicalValue().toString(), m_bound.getSequenceType().toString()));
	}

	/*-----------------------------------------------------------------------*\
			Overrideables
	\*-----------------------------------------------------------------------*/

	protected Sequence postSimplify() throws TLException
	{
		// return "this" to force simplification of binding clause
		return this;
	}

	protected void performSubCopy(FLWRExpression copyFrom)
	{
	}

	protected abstract void rewriteBinding(Writer out) throws IOException;

	/**
		Allows outer forexprs to detect whether they can explicitly create the order key, or just feed the order expressions
		straight to the reorder materializations
	 */
	protected final boolean isOrdered()
	{
		return m_ordering != null && m_orderer != null;	// order by and enclosing materialization providers are present
	}

	/**
		Called to set a lock expression for the return clause
		@param lockExp The given LockExpression
	 */
	public void setLockExpression(LockExpression lockExp)
	{
		m_lock = lockExp;
	}

	protected void doVariableReplacement(FLWRExpression copyFrom)
	{
		m_boundVar = copyFrom.m_boundVar.replaceWith(m_bound);
	}

	protected void undoVariableReplacement(FLWRExpression copyFrom)
	{
		copyFrom.m_boundVar.replaceWith(null);	// unlink the copied variable from old tree
	}

	protected abstract boolean isEmptiable();
}
