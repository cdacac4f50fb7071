/*
 * Models one node-updating step whose updates can be chained through m_nextUpdate, with a target
 * sequence and an optional content sequence. The compile phases are applied to the whole chain,
 * because inline, setBase, simplify, checkUpdateConsistency, tell and translate each forward to
 * the next link. setBase can bind a named internal variable to the target while the content is
 * resolved. simplify drops links whose target or content turned out empty and runs per-type static
 * checks, which report through logStaticError. translate emits target and content plan sections
 * plus one Update step per link, handing each link the previous Update; compose wraps that in a
 * store step.
 */
package com.drabenix.xquery.compile.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.InternalVariable;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.VariableExpression;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.UpdateContent;
import com.drabenix.xquery.plan.logical.UpdateTarget;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.store.StoreText;
import com.drabenix.xquery.plan.physical.update.Update;
import com.drabenix.xquery.plan.physical.update.UpdateEmptyContent;
import com.drabenix.xquery.plan.physical.update.UpdateNameConverter;
import com.drabenix.xquery.plan.physical.update.UpdateValueConverter;
import com.drabenix.xquery.update.XQueryUpdate;

import java.util.Iterator;
import java.util.List;

public final class AtomicUpdateExpression extends Expression {

	/**
	 * Assigned once in the static initializer from getUniqueClassId and returned by getClassId.
	 */
	public static final int CLASS_ID;

	/**
	 * Selects both the static checks in doStaticAnalysis and the argument built in translate;
	 * simplify may rewrite 5 to 4.
	 */
	private int m_updateType;
	private Sequence m_target;
	/**
	 * Optional; when set, setBase makes the target visible under this name only while the content
	 * is being resolved.
	 */
	private QName m_targetName;
	/**
	 * Created by bindTargetVar; translate later hands it the target provider so references in the
	 * content read the target.
	 */
	private InternalVariable m_targetVar;
	/**
	 * The constructors assert non-null, but simplify sets it to null when type 5 becomes 4, so
	 * every use checks for null.
	 */
	private Sequence m_content;
	/**
	 * Singly linked chain; the recursive methods walk it to the end.
	 */
	private AtomicUpdateExpression m_nextUpdate;
	/**
	 * When true, compose still translates but adds no store step.
	 */
	private boolean m_ignore;
	/**
	 * Passed to every Update built for this link.
	 */
	private boolean m_isParticipantInComplexUpdate;
	/**
	 * Skips or relaxes several target checks and switches checkUpdateConsistency to the ancestor
	 * rule.
	 */
	private boolean m_isTransform;

	/**
	 * Leaves all fields at their defaults; the target must be set before any compile method runs,
	 * since they dereference it.
	 */
	public AtomicUpdateExpression() {
	}

	/**
	 * The asserts only run with assertions enabled; otherwise nulls are stored unchecked.
	 */
	public AtomicUpdateExpression(int updateType, Sequence target, Sequence content, AtomicUpdateExpression nextUpdate) {
		assert (XQueryUpdate.isLegalUpdateType(updateType)) : "AtomicUpdateExpression(int,Sequence,Sequence): Invalid Update Type.";
		assert (null != target) : "AtomicUpdateExpression(int,Sequence,Sequence): target is null.";
		assert (null != content) : "AtomicUpdateExpression(int,Sequence,Sequence): content is null.";
		m_updateType = updateType;
		m_target = target;
		m_content = content;
		m_nextUpdate = nextUpdate;
		m_ignore = false;
	}

	public AtomicUpdateExpression(int updateType, Sequence target, Sequence content) {
		this(updateType, target, content, null);
	}

	/**
	 * m_target is copied before m_targetVar so the variable is derived from the new target copy,
	 * not the original one; the rest of the chain is copied recursively through copy().
	 */
	private AtomicUpdateExpression(AtomicUpdateExpression other) throws TLException {
		super(other);
		m_updateType = other.m_updateType;
		m_target = other.m_target.copy();
		m_targetName = other.m_targetName;
		m_targetVar = (other.m_targetVar != null) ? other.m_targetVar.replaceWith(m_target) : null;
		m_content = (other.m_content != null) ? other.m_content.copy() : null;
		if (other.m_nextUpdate != null) {
			m_nextUpdate = (AtomicUpdateExpression)other.m_nextUpdate.copy();
		}
		m_ignore = other.m_ignore;
		m_isTransform = other.m_isTransform;
		m_isParticipantInComplexUpdate = other.m_isParticipantInComplexUpdate;
	}

	/**
	 * Codes 10, 11 and 12 set the ignore, complex-update and transform flags and are forwarded to
	 * every later link; any other code changes nothing and is not forwarded.
	 */
	public final void tell(int i) {
		boolean walkChain = false;
		if (i == 10) {
			setIgnore(true);
			walkChain = true;
		} else if (i == 11) {
			this.m_isParticipantInComplexUpdate = true;
			walkChain = true;
		} else if (i == 12) {
		    m_isTransform = true;
            walkChain = true;
		}
		if (walkChain && m_nextUpdate != null) {
            m_nextUpdate.tell(i);
		}
	}

	/**
	 * The next link is inlined in place and its return value is not used, which holds because this
	 * method always returns this.
	 */
	public final Sequence inline(MetaReferenceSet aliases) throws TLException {
		m_target = m_target.inline(aliases);
		if (m_content != null) {
			m_content = m_content.inline(aliases);
		}
		if (m_nextUpdate != null) {
			m_nextUpdate.inline(aliases);
		}
		return this;
	}

	public final boolean isStatic() {
		return false;
	}

	public final Sequence copy() throws TLException {
		return new AtomicUpdateExpression(this);
	}

	/**
	 * Returns the simplified remainder of the chain, or null if none, when an empty target or empty
	 * content removes only this node.
	 */
	public final Sequence simplify() throws TLException {
		// result stays this unless this link is dropped, in which case it becomes the simplified
		// rest of the chain.
		Sequence result = this;
		setSequenceType(ImmutableSequenceType.ONE_INTEGER);
		m_target = m_target.simplify();
		// Goes on only if the target has items or is(13) holds; otherwise this link is dropped in
		// the else branch.
		if (0 != m_target.getCount() || m_target.is(13)) {
			if (m_content != null) {
				m_content = m_content.simplify();
				// Empty content is handled per type: 6 gets a zero-length string, 5 becomes type 4
				// without content, 0 to 4 drop the link. Example: type 5 with empty content
				// becomes type 4, so doStaticAnalysis then runs the type 4 checks.
				if (0 == m_content.getCount()) {
					switch (m_updateType) {
					case 6:
						m_content = LiteralExpression.ZERO_LENGTH_STRING;
						break;
					case 5:
						m_updateType = 4;
						m_content = null;
						break;
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						result = (m_nextUpdate != null) ? m_nextUpdate.simplify() : null;
						break;
					default:
						break;
					}
				}
				// Type 7 keeps its content here, because only the cases above change it.
				if (m_updateType == 7) {
					m_content.callFnData();
				}
			}
			// Only a surviving link is analysed and continues the simplification of the chain; a
			// dropped link has already returned its remainder.
			if (this == result) {
				doStaticAnalysis();
				Sequence nextResult = (null == m_nextUpdate) ? null : m_nextUpdate.simplify();
				// The next link's simplify returns that link, a later one or null, so the cast
				// holds and dropped links are unlinked.
				m_nextUpdate = (null == nextResult) ? null : (AtomicUpdateExpression)nextResult;
			}
		} else {
			// Empty target: this link is removed, so callers receive the simplified remainder or
			// null.
			result = (m_nextUpdate != null) ? m_nextUpdate.simplify() : null;
		}
		return result;
	}

	/**
	 * Two target checks run for every type, then the type-specific group; unknown types get only
	 * the first two.
	 */
	private void doStaticAnalysis() throws TLException {
		checkTargetIsConstructedNode();
		checkTargetIsNotUpdatabledNode();
		switch (m_updateType) {
		case 0:
		case 1:
			checkTargetIsDocumentNode();
			checkContentIsAttributeNode();
			checkTargetIsNotElementOrCommentOrPINode();
			break;
		case 2:
		case 3:
			checkTargetIsNotElementOrDocumentNode();
			checkTargetIsDocumentNodeAndContentIsAttributeNode();
			break;
		case 4:
			checkTargetIsDocumentNode();
			checkTargetIsAtomicNode();
			break;
		case 5:
			checkTargetIsAttributeNodeAndContentIsNotAttributeNode();
			checkTargetIsDocumentNodeAndContentIsNotDocumentNode();
			checkContentSequence();
			break;
		case 6:
			checkTargetIsAttributeNodeAndContentIsNotAtomicNode();
			checkTargetIsTextOrCommentOrPINode();
			checkTargetIsDocumentNodeAndContentIsSequence();
			break;
		case 7:
			checkTargetIsNotElementOrAttributeOrPINode();
			checkContentIsNotUntypeOrQNameOrString();
			break;
		default:
			break;
		}
	}

	/**
	 * Top-level entry: no previous result and no previous Update.
	 */
	public final Provider translate(ExecutionPlan eplan, Provider controller) throws TLException {
		return translate(eplan, controller, null, null);
	}

	/**
	 * Order matters: the target is resolved before the name is bound, so only the content sees it,
	 * and the binding is removed before the next link is resolved.
	 */
	public final void setBase(MetaReferenceSet base, boolean derived, SchemaDefinition coercing, Stack joining) throws TLException {
		m_target.setBase(base, derived, coercing, joining);
		bindTargetVar();
		if (m_content != null) {
			m_content.setBase(base, derived, coercing, joining);
		}
		unbindTargetVar();
		if (null != m_nextUpdate) {
			m_nextUpdate.setBase(base, derived, coercing, joining);
		}
	}

	public final int getClassId() {
		return CLASS_ID;
	}

	/**
	 * Translation happens inside its own scope and the store step is chosen from the result: a
	 * singleton or a non-node type gets StoreText for text output and StoreAtomic otherwise, and a
	 * non-singleton node type gets StoreContent.
	 */
	public Provider compose(ExecutionPlan eplan, Provider controller) throws TLException {
		eplan.addComposition();
		eplan.increaseScope();
		Provider expression = translate(eplan, controller);
		// require(0) is applied even when m_ignore suppresses the store step.
		expression.require(0);
		if (!m_ignore) {
			if (expression.isSingleton()) {
				if (eplan.isTextOutput()) {
					eplan.add(new StoreText(getLexicalValue(), getSequenceType(), expression, false));
				} else {
					eplan.add(new StoreAtomic(getLexicalValue(), expression));
				}
			} else {
				SequenceType type = getSequenceType();
				if (type.isNode()) {
					eplan.add(new StoreContent(getLexicalValue(), expression, eplan.isInConstructorExpresssion(), eplan.isBinaryOutput(),
							type, mayContainDocumentNode(), true));
				} else {
					if (eplan.isTextOutput()) {
						eplan.add(new StoreText(getLexicalValue(), getSequenceType(), expression, false));
					} else {
						eplan.add(new StoreAtomic(getLexicalValue(), expression));
					}
				}
			}
		}
		eplan.decreaseScope();
		return expression;
	}

	public final void setTargetName(QName targetName) {
		m_targetName = targetName;
	}

	/**
	 * Runs after the update is built and recurses through the chain, reporting each inconsistent
	 * target separately.
	 */
	public final void checkUpdateConsistency(Sequence source, List<Variable> boundVarList) throws TLException {
	    if (m_isTransform) {
	        // A transform expects exactly one binding, and its sequence must be an ancestor of the
	        // target's metadata.
	        assert (boundVarList != null && boundVarList.size() == 1) : "AtomicUpdateExpression::checkUpdateConsistency(): only one binding expected for transform!";
	        Sequence boundSequence = boundVarList.get(0).getBoundSequence();
	        if (!boundSequence.getMetaInfo().isAncestorOf(m_target.getMetaInfo())) {
	            logStaticError(XQueryUpdateException.updateTargetInconsistent(Strings.normalize(m_target.getLexicalValue()).toString(), Strings
	                    .normalize(this.getLexicalValue()).toString(), Strings.normalize(source.getLexicalValue()).toString()));
	        }
	    } else {
    		// Targets with a zero count are not checked.
    		if (0 < m_target.getCount()) {
    			MetaReferenceSet targetMeta = m_target.getMetaInfo();
    			boolean consistent = false;
    			// Stops at the first consistent binding; with an empty binding list consistent
    			// stays false and an error is logged.
    			for (Iterator<Variable> iter = boundVarList.iterator(); !consistent && iter.hasNext();) {
    				MetaReferenceSet boundMeta = iter.next().getBoundSequence().getMetaInfo();
                    if (m_isTransform) {
                        // for transforms only require the binding to be an ancestor of the target
                        if (boundMeta.isAncestorOf(targetMeta)) {
                            consistent = true;
                        }
                    } else if (boundMeta != null) {
    					// Consistent when both share a data model, or when the target metadata is
    					// empty and the binding is virtually decorated in the static context.
    					consistent = targetMeta != null
    							&& (targetMeta.isSameDataModel(boundMeta) || targetMeta.isEmpty()
    									&& boundMeta.isVirtuallyDecorated(StaticContext.getInstance()));
    				} else {
    					// A binding without metadata counts as consistent.
    					consistent = true;
    				}
    			}
    			if (!consistent) {
    				logStaticError(XQueryUpdateException.updateTargetInconsistent(Strings.normalize(m_target.getLexicalValue()).toString(), Strings
    						.normalize(this.getLexicalValue()).toString(), Strings.normalize(source.getLexicalValue()).toString()));
    			}
    		}
	    }
		if (m_nextUpdate != null) {
			m_nextUpdate.checkUpdateConsistency(source, boundVarList);
		}
	}

	public int getUpdateType() {
		return m_updateType;
	}

	public void setUpdateType(int updateType) {
		m_updateType = updateType;
	}

	public Sequence getTarget() {
		return m_target;
	}

	public void setTarget(Sequence target) {
		m_target = target;
	}

	public Sequence getContent() {
		return m_content;
	}

	public void setContent(Sequence content) {
		m_content = content;
	}

	public void setIgnore(boolean ignore) {
		m_ignore = ignore;
	}

	/**
	 * Walks to the tail and attaches nextUpdate there, keeping nextUpdate's own successors;
	 * returns the head for chaining.
	 */
	public AtomicUpdateExpression append(AtomicUpdateExpression nextUpdate) {
		assert (null != nextUpdate) : "AtomicUpdateExpression::append(AtomicUpdateExpression): nextUpdate is null.";
		AtomicUpdateExpression currentUpdate = this;
		while (currentUpdate.m_nextUpdate != null) {
			currentUpdate = currentUpdate.m_nextUpdate;
		}
		currentUpdate.m_nextUpdate = nextUpdate;
		return this;
	}

	public boolean isNextUpdate() {
		return null != m_nextUpdate;
	}

	/**
	 * Used by the recursion at the end of the full translate, which passes the Update of the
	 * previous link.
	 */
	public final Provider translate(ExecutionPlan eplan, Provider controller, Update previousUpdate) throws TLException {
		return translate(eplan, controller, null, previousUpdate);
	}

	public final Provider translate(ExecutionPlan eplan, Provider controller, Refinable previousResult, Update previousUpdate)
			throws TLException {
		Provider updateContent = null;
		AbstractProvider updateArgument = null;
		// The UpdateTarget marker opens the target section in its own scope.
		eplan.add(new UpdateTarget());
		eplan.increaseScope();
		Provider updateTarget = m_target.translate(eplan, controller);
		if (updateTarget.isSingleton()) {
			// give the target its own sequence context
			updateTarget = new Single2Sequence(updateTarget);
			eplan.add(updateTarget);
		}
		// tell the bound variable which provider is the update target
		if (m_targetVar != null) {
			m_targetVar.setProvider(updateTarget);
		}
		// pre-screen the target before the content is evaluated
		CheckIteration oneTarget = null;
		// The iteration check exists only when there is content; it is later pointed at the
		// UpdateEmptyContent step.
		if (m_content != null) {
			oneTarget = new CheckIteration(updateTarget, null, true);
			eplan.add(oneTarget);
		}
		eplan.decreaseScope();
		if (m_content != null) {
			eplan.add(new UpdateContent());
			eplan.increaseScope();
			updateContent = m_content.translate(eplan, controller);
			// Walks every plan step after the target, which includes the content steps just added,
			// and calls require(2) on each provider.
			PlanStep step = updateTarget.next();
			while (step != null) {
				if (step.isPhysical()) {
					PhysicalStep pStep = (PhysicalStep)step;
					if (pStep.isProvider()) {
						Provider provider = (Provider)pStep;
						provider.require(2);
					}
				}
				step = step.next();
			}
			// Type 7 uses a name converter, type 6 may use a value converter, and all other types,
			// plus type 6 when its test fails, fall into default and get an Argument.
			switch (m_updateType) {
			case 7:
				updateArgument = new UpdateNameConverter(updateContent);
				break;
			case 6:
				// element, document or untyped targets need no value conversion
				SequenceType targetType = m_target.getSequenceType();
				// Reads as: content is not a node, OR (target is not element, document or prime
				// AND its item type is neither ITEM nor NODE). Example: node content with an
				// element target fails both parts and falls through to default.
				if (!m_content.getSequenceType().isNode()
						|| !(targetType.matchesItemType(Element.ELEMENT, true)
								|| targetType.matchesItemType(Document.DOCUMENT_NODE, true) || targetType.isPrime()) && targetType.getItemType() != Item.ITEM
						&& targetType.getItemType() != SimpleNode.NODE) {
					updateArgument = new UpdateValueConverter(updateContent);
					break;
				}
			default:
				updateArgument = new Argument(getLexicalValue(), m_content.getLexicalValue(), updateContent, getContentSequenceType(), 0);
				// Both sides are variable references to the same binding, so casting to
				// VariableExpression is valid here.
				if (m_target.is(6) && m_content.is(6)
						&& ((VariableExpression)m_target).getBinding() == ((VariableExpression)m_content).getBinding()) {
					// target and content share a binding: keep the argument evaluated per iteration
					((Argument)updateArgument).doNotOptimize();
				}
				break;
			}
			assert (oneTarget != null) : "check is set earlier in the method when m_content != null.";
			eplan.add(updateArgument);
			// The iteration check set up in the target section is pointed at the
			// UpdateEmptyContent step added here.
			oneTarget.iterateTo((PhysicalStep)eplan.add(new UpdateEmptyContent()));
			eplan.decreaseScope();
		}
		// When a previous result is given, the target and content providers get require(2) unless
		// they resolve back to that exact result.
		if (previousResult != null) {
			checkResetRequired(previousResult, updateTarget);
			checkResetRequired(previousResult, updateContent);
		}
		assert (updateTarget.isRefinable()) : "AtomicUpdateExpression::translate(): update target is not refinable -- not a node.";
		// The target must be refinable for this cast; the last-link flag is true only when there
		// is no next update.
		Update update = new Update(getLexicalValue(), previousResult, previousUpdate, m_updateType, (Refinable)updateTarget, updateArgument,
				m_nextUpdate == null, m_isParticipantInComplexUpdate);
		if (m_isTransform) {
		    update.markAsTransform();
		}
		eplan.add(update);
		// Returns the Update of the final link; later links get this link's Update and no previous
		// result.
		return (m_nextUpdate != null) ? m_nextUpdate.translate(eplan, controller, update) : update;
	}

	/**
	 * Builds the Argument type: a non-multiple type or one with a positive occurrence indicator is
	 * rebuilt with indicator -1, and a heterogeneous or empty type becomes ITEM_STAR.
	 */
	private SequenceType getContentSequenceType() {
		SequenceType type = m_content.getSequenceType();
		if (!type.mayBeMultiple() || type.getOccurrenceIndicator() > 0) {
			type = new SequenceType(type, -1);
		}
		if (type.isHeterogeneous() || type.isEmpty()) {
			type = ImmutableSequenceType.ITEM_STAR;
		}
		return type;
	}

	/**
	 * Logs an error when the target may be a document node; transforms skip this.
	 */
	private void checkTargetIsDocumentNode() throws TLException {
		// no need for this check in transform
		if (!m_isTransform && m_target.getSequenceType().matchesItemType(Document.DOCUMENT_NODE, true)) {
			logStaticError(XQueryUpdateException.updateTargetInvalid(m_target.getLexicalValue().toString()));
		}
	}

	/**
	 * Logs when non-empty content has node type 2, which the content checks below label
	 * ATTRIBUTE_NODE.
	 */
	private void checkContentIsAttributeNode() throws TLException {
		SequenceType sequenceType = m_content.getSequenceType();
		if (!sequenceType.isEmpty() && 2 == sequenceType.getNodeType()) {
			logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
		}
	}

	/**
	 * Logs when the target's metadata marks it as constructed; null metadata and transforms pass.
	 */
	private void checkTargetIsConstructedNode() throws TLException {
	    // skipped for transform
	    if (!m_isTransform) {    
	        MetaReferenceSet targetMeta = m_target.getMetaInfo();
	        if (null != targetMeta && targetMeta.isConstructed()) {
	            logStaticError(XQueryUpdateException.updateTargetConstructed(m_target.getLexicalValue().toString()));
	        }
	    }
	}

	/**
	 * Any target for which is(5) is false is rejected unless this is a transform.
	 */
	private void checkTargetIsNotUpdatabledNode() throws TLException {
	    // skipped for transform
	    if (!m_isTransform && !m_target.is(5)) {
			logStaticError(XQueryUpdateException.updateTargetNotAllowed(m_target.getLexicalValue().toString()));
		}
	}

	/**
	 * Node types 1, 8 and 7 pass; any other type of a non-empty target is logged, and empty
	 * targets pass.
	 */
	private void checkTargetIsNotElementOrCommentOrPINode() throws TLException {
		SequenceType sequenceType = m_target.getSequenceType();
		if (!sequenceType.isEmpty()) {
			switch (sequenceType.getNodeType()) {
			case 1:
			case 8:
			case 7:
				break;
			default:
				logStaticError(XQueryUpdateException.updateTargetInvalid(m_target.getLexicalValue().toString()));
				break;
			}
		}
	}

	/**
	 * Node types 1, 9, 15 and 17 pass; any other type of a non-empty target is logged.
	 */
	private void checkTargetIsNotElementOrDocumentNode() throws TLException {
		SequenceType sequenceType = m_target.getSequenceType();
		if (!sequenceType.isEmpty()) {
			switch (sequenceType.getNodeType()) {
			case 1:
			case 9:
			case 15:
			case 17:
				break;
			default:
				logStaticError(XQueryUpdateException.updateTargetInvalid(m_target.getLexicalValue().toString()));
				break;
			}
		}
	}

	/**
	 * A document target paired with content of node type 2 is rejected; both must be non-empty.
	 */
	private void checkTargetIsDocumentNodeAndContentIsAttributeNode() throws TLException {
		SequenceType targetSequenceType = m_target.getSequenceType();
		SequenceType contentSequenceType = m_content.getSequenceType();
		if (!targetSequenceType.isEmpty() && targetSequenceType.matchesItemType(Document.DOCUMENT_NODE, true) && !contentSequenceType.isEmpty()
				&& 2 == contentSequenceType.getNodeType()) {
			logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
		}
	}

	/**
	 * Logs when a non-empty target has node type 16.
	 */
	private void checkTargetIsAtomicNode() throws TLException {
		SequenceType sequenceType = m_target.getSequenceType();
		if (!sequenceType.isEmpty() && 16 == sequenceType.getNodeType()) {
			logStaticError(XQueryUpdateException.updateTargetInvalid(m_target.getLexicalValue().toString()));
		}
	}

	/**
	 * A non-empty target of type 2 requires non-empty content of type 2 too.
	 */
	private void checkTargetIsAttributeNodeAndContentIsNotAttributeNode() throws TLException {
		SequenceType targetSequenceType = m_target.getSequenceType();
		SequenceType contentSequenceType = m_content.getSequenceType();
		if (!targetSequenceType.isEmpty() && !contentSequenceType.isEmpty() && 2 == targetSequenceType.getNodeType()
				&& 2 != contentSequenceType.getNodeType()) {
			logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
		}
	}

	/**
	 * No emptiness test: a target that may be a document node requires content that may be a
	 * document node.
	 */
	private void checkTargetIsDocumentNodeAndContentIsNotDocumentNode() throws TLException {
		SequenceType targetSequenceType = m_target.getSequenceType();
		SequenceType contentSequenceType = m_content.getSequenceType();
		if (targetSequenceType.matchesItemType(Document.DOCUMENT_NODE, true)
				&& !contentSequenceType.matchesItemType(Document.DOCUMENT_NODE, true)) {
			logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
		}
	}

	/**
	 * A non-empty target of type 2 requires content of node type 16.
	 */
	private void checkTargetIsAttributeNodeAndContentIsNotAtomicNode() throws TLException {
		SequenceType targetSequenceType = m_target.getSequenceType();
		SequenceType contentSequenceType = m_content.getSequenceType();
		if (!targetSequenceType.isEmpty() && !contentSequenceType.isEmpty() && 2 == targetSequenceType.getNodeType()
				&& 16 != contentSequenceType.getNodeType()) {
			logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
		}
	}

	/**
	 * For text, processing-instruction and comment targets, node content is rejected when
	 * heterogeneous or when its item type is not ITEM.
	 */
	private void checkTargetIsTextOrCommentOrPINode() throws TLException {
		SequenceType targetSequenceType = m_target.getSequenceType();
		if (!targetSequenceType.isEmpty()) {
			boolean checkContent = false;
			switch (targetSequenceType.getNodeType()) {
			case 3: // TEXT_NODE
			case 7: // PROCESSING_INSTRUCTION_NODE
			case 8: // COMMENT_NODE
				checkContent = true;
				break;
			default:
				break;
			}
			if (checkContent) {
				SequenceType contentSequenceType = m_content.getSequenceType();
				if (contentSequenceType.isNode()
						&& (contentSequenceType.isHeterogeneous() || contentSequenceType.getItemType() != Item.ITEM)) {
					logStaticError(XQueryUpdateException.updateTargetInvalid(m_target.getLexicalValue().toString()));
				}
			}
		}
	}

	/**
	 * Node types 1, 2 and 7 pass; any other type of a non-empty target is logged.
	 */
	private void checkTargetIsNotElementOrAttributeOrPINode() throws TLException {
		SequenceType sequenceType = m_target.getSequenceType();
		if (!sequenceType.isEmpty()) {
			switch (sequenceType.getNodeType()) {
			case 1:
			case 2:
			case 7:
				break;
			default:
				logStaticError(XQueryUpdateException.updateTargetInvalid(m_target.getLexicalValue().toString()));
				break;
			}
		}
	}

	/**
	 * Type 7 content must be untyped, an xs:QName or an xs:string.
	 */
	private void checkContentIsNotUntypeOrQNameOrString() throws TLException {
		if (!m_content.getSequenceType().isUntyped()
				&& !m_content.getSequenceType().matchesItemType(BaseAtomicType.XS_QNAME, true)
				&& !m_content.getSequenceType().matchesItemType(BaseAtomicType.XS_STRING, true)) {
			logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
		}
	}

	/**
	 * Checks each content item type against the target and stops at the first mismatch, logging
	 * one error; item types in the default case add no constraint.
	 */
	private void checkContentSequence() throws TLException {
		SequenceType targetSequenceType = m_target.getSequenceType();
		SequenceType contentSequenceType = m_content.getSequenceType();
		boolean contentSequenceTypeCompatible = true;
		Iterator<ItemType> iter = (Iterator) contentSequenceType.getItemTypes();
		while (contentSequenceTypeCompatible && iter.hasNext()) {
			ItemType contentItemType = iter.next();
			// An empty target type skips every item check, so the result stays compatible.
			if (!targetSequenceType.isEmpty()) {
				switch (contentItemType.getNodeType()) {
				case 2: // ATTRIBUTE_NODE
					contentSequenceTypeCompatible = targetSequenceType.matchesItemType(Attribute.ATTRIBUTE, true);
					break;
				case 9: // DOCUMENT_NODE
					contentSequenceTypeCompatible = targetSequenceType.matchesItemType(Document.DOCUMENT_NODE, true);
					// Document content may also go into text, element, comment,
					// processing-instruction or binary targets unless isNov2003 is true.
					if (!contentSequenceTypeCompatible && !isNov2003()) {
						contentSequenceTypeCompatible = targetSequenceType.matchesItemType(SimpleNode.TEXT, true)
								|| targetSequenceType.matchesItemType(Element.ELEMENT, true)
								|| targetSequenceType.matchesItemType(SimpleNode.COMMENT, true)
								|| targetSequenceType.matchesItemType(SimpleNode.PROCESSING_INSTRUCTION, true)
								|| targetSequenceType.matchesItemType(Binary.BINARY, true);
					}
					break;
				case 1: // ELEMENT_NODE
				case 3: // TEXT_NODE
				case 7: // PROCESSING_INSTRUCTION_NODE
				case 8: // COMMENT_NODE
				case 16:
				case 18:
					contentSequenceTypeCompatible = targetSequenceType.matchesItemType(SimpleNode.TEXT, true)
							|| targetSequenceType.matchesItemType(Element.ELEMENT, true)
							|| targetSequenceType.matchesItemType(SimpleNode.COMMENT, true)
							|| targetSequenceType.matchesItemType(SimpleNode.PROCESSING_INSTRUCTION, true)
							|| targetSequenceType.matchesItemType(Binary.BINARY, true);
					break;
				default:
					break; // no constraint
				}
			}
		}
		if (!contentSequenceTypeCompatible) {
			logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
		}
	}

	/**
	 * Node content for a document target must be element, processing instruction or comment.
	 */
	private void checkTargetIsDocumentNodeAndContentIsSequence() throws TLException {
		SequenceType targetSequenceType = m_target.getSequenceType();
		if (targetSequenceType.matchesItemType(Document.DOCUMENT_NODE, true)) {
			SequenceType contentSequenceType = m_content.getSequenceType();
			if (contentSequenceType.isNode()
					&& !(contentSequenceType.matchesItemType(Element.ELEMENT, true)
							|| contentSequenceType.matchesItemType(SimpleNode.PROCESSING_INSTRUCTION, true) || contentSequenceType
							.matchesItemType(SimpleNode.COMMENT, true))) {
				logStaticError(XQueryUpdateException.updateContentInvalid(m_content.getLexicalValue().toString()));
			}
		}
	}

	/**
	 * Compares by identity: for a refinable controller whose base has disposition 'C', Cached and
	 * Indirect wrappers are unwrapped first; a non-refinable controller always gets require(2).
	 */
	private static void checkResetRequired(Refinable previousResult, Provider controller) {
		if (controller != null) {
			boolean isReset = !controller.isRefinable();
			if (!isReset) {
				// we need to look left of Cached steps to be able to do a simple
				// identity comparison...
				Provider innerController = controller.getBase();
				if (innerController.getDisposition() == 'C') {
					for (; innerController.isCached(); innerController = ((Cached)innerController)
							.getCached(false, null))
						;
					for (; innerController.getDisposition() == 'C'; innerController = ((Indirect)innerController).getProvider())
						;
				}
				isReset = innerController != previousResult;
			}
			if (isReset) {
				controller.require(2);
			}
		}
	}

	/**
	 * Replaces any earlier m_targetVar and registers it in the shared static context; each call
	 * must be matched by unbindTargetVar.
	 */
	private void bindTargetVar() {
		if (m_targetName != null) {
			m_targetVar = new InternalVariable(m_targetName, m_target, true);
			StaticContext.getInstance().setBinding(m_targetVar);
		}
	}

	/**
	 * Removes the binding by name from the static context; a no-op when no name was set.
	 */
	private void unbindTargetVar() {
		if (m_targetName != null) {
			StaticContext.getInstance().removeBinding(m_targetName);
		}
	}

	static {
		int ID = getUniqueClassId();
		CLASS_ID = ID;
	}
}
