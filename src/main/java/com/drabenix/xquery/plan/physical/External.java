/*
 * Generates bytecode that reads an externally bound variable, either as a single value or as an
 * InputSequence that it iterates. Instances made with the copying constructor share one chain of
 * ReferenceState records. render() reuses a closed, matching record's variables or links a new one
 * and registers this object as an initializer, so preamble() emits the binding code. render() then
 * emits lazy start logic, marks the entry point and emits the next-item step. restart() and
 * resetProvider() rewind the sequence, and require() must settle atomization before render()
 * compares it.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.XQueryGenerated;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * External implements a physical XDM provider that represents an external
 * variable.
 */
public class External extends AbstractRefinable {
	private final SequenceType m_sequenceType;
	private final QName m_name;
	/**
	 * Set only by require(GET_TYPED_VALUE), and true only for node types; render() matches
	 * reference states on this flag.
	 */
	private boolean m_isAtomized;
	/**
	 * Recomputed by require(): STORE_ALL sets it to 0 unless the value is atomized.
	 */
	private int m_inputMode;
	/**
	 * Child references from direct(), created lazily so null means none; resetProvider() resets
	 * each of them.
	 */
	private List<ChildReference> m_children;
	/**
	 * True when render() reused a prefetching state, so preamble() only clears this instance's own
	 * status flag.
	 */
	private boolean m_useMinimalInitialization;
	/**
	 * Head of the chain shared with copies; allocate() is never called on it, so it never matches
	 * in render() and new states are linked right after it.
	 */
	private ReferenceState m_referenceState;
	/**
	 * State picked by the latest render(), either reused or newly linked.
	 */
	private ReferenceState m_thisReferenceState;
	/**
	 * Holds the bound value for singletons and the InputSequence otherwise.
	 */
	private VarReference m_itemVar;
	/**
	 * Records whether START has already run on the sequence.
	 */
	private VarReference m_startVar;
	/**
	 * Prefetched NEXT result for sequences that cannot hold several items; iterateNext() reads it
	 * and then clears it.
	 */
	private VarReference m_statusVar;
	/**
	 * Keeps the first NEXT result for optional types, so resets can restore the status flag from
	 * it.
	 */
	private VarReference m_isEmptyVar;
	/**
	 * Guards the emitted start block; restart() sets it back to false.
	 */
	private VarReference m_isFirstVar;

	/**
	 * Starts a fresh chain, so no variables are shared with other instances.
	 */
	public External(XQueryExpression expression, SequenceType sequenceType, QName name) {
		this(expression, sequenceType, name, new ReferenceState(false));
	}

	/**
	 * Shares the other instance's chain, which lets render() reuse its variables.
	 */
	public External(XQueryExpression expression, External external) {
		this(expression, external.m_sequenceType, external.m_name, external.m_referenceState);
	}

	private External(XQueryExpression expression, SequenceType sequenceType, QName name, ReferenceState referenceState) {
		super(expression);
		m_sequenceType = sequenceType;
		m_name = name;
		m_referenceState = referenceState;
		// m_isAtomized is still false here, so getInitialInputMode() takes its non-atomized
		// branch.
		m_inputMode = getInitialInputMode();
		m_setsEntryPoint = true;
	}

	@Override
	public void render(QNameTable names, OutputSequence output, int depth) throws TLException {
		output.storeElement(0, Physical.NAMESPACE_PREFIX,
				names.get("http://www.rainingdata.com/xquery/physical-plan", "external"), depth, null, true);
		output.storeAttribute(1, null, names.get(null, "name"), m_name.getClarkForm(), depth + 1, null, null,
				true);
		output.storeAttribute(2, null, names.get(null, "type"), m_sequenceType.toString(StaticContext.getInstance(),
				null), depth + 1, null, null, true);
	}

	@Override
	public final char getDisposition() {
		char disposition;

		if (isSingleton()) {
			disposition = 'e';
		} else {
			disposition = 's';
		}
		return disposition;
	}

	public final short getStackUsage() {
		return (short) 5;
	}

	/**
	 * Singletons leave one value on the stack; sequences leave the sequence plus the flag pushed
	 * by iterateNext().
	 */
	public final short getStackNetUsage() {
		return (short) (isSingleton() ? 1 : 2);
	}

	@Override
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream buffer) {
		// The shared sequence is bound by another instance's initializer, so only this instance's
		// status flag is initialised.
		if (m_useMinimalInitialization) {
			assert m_statusVar != null;
			buffer.push(false);
			buffer.store(m_statusVar);
		} else if (isSingleton()) {
			buffer.load(XQueryClassInstance.THIS);
			buffer.push(m_name.getUniqueId());
			buffer.invoke(XQueryGenerated.GET_DYNAMIC_BINDING);
			buffer.load(XQueryClassInstance.DYNAMIC_INDEX);
			buffer.push(m_sequenceType.toStringClarkForm());
			buffer.invoke(ExternalVariableFactory.ExternalVariableImpl.BIND_VALUE);
			buffer.store(m_itemVar);
		} else {
			buffer.load(XQueryClassInstance.THIS);
			buffer.push(m_name.getUniqueId());
			buffer.invoke(XQueryGenerated.GET_DYNAMIC_BINDING);
			buffer.load(XQueryClassInstance.DYNAMIC_INDEX);
			buffer.push(m_sequenceType.toStringClarkForm());
			buffer.invoke(ExternalVariableFactory.ExternalVariableImpl.BIND_SEQUENCE);
			buffer.store(m_itemVar);
			buffer.load(m_itemVar);
			if (isIterated()) {
				useIterable(cache, buffer);
			}
			// The binding is wrapped by InputSequence.CREATE using the reset flag from
			// isResetRequired(), and the wrapped result replaces the raw binding in the item
			// variable.
			buffer.write(ByteCode.DUP);
			buffer.push(getLexicalForm());
			buffer.push(3);
			buffer.push(0);
			buffer.push(isResetRequired());
			buffer.invoke(InputSequence.CREATE);
			includeMetaNodes(buffer, null);
			buffer.store(m_itemVar);
			// Both flags start false, so the first pass through render()'s guard calls START.
			buffer.push(false);
			buffer.store(m_startVar);
			buffer.push(false);
			buffer.store(m_isFirstVar);
			if (m_statusVar != null) {
				buffer.push(false);
				buffer.store(m_statusVar);
				if (m_isEmptyVar != null) {
					// Holds true until the first pass through render()'s guard stores the first
					// NEXT result in it.
					buffer.push(true);
					buffer.store(m_isEmptyVar);
				}
			}
		}
		return buffer;
	}

	@Override
	public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream buffer) {
		boolean reused = false;

		// Looks for a state that is closed, matches atomization and already has a variable; only
		// states linked by earlier render() calls can qualify.
		for (m_thisReferenceState = m_referenceState; m_thisReferenceState != null; m_thisReferenceState = m_thisReferenceState.m_next) {
			if (!m_thisReferenceState.m_isOpenReference && m_isAtomized == m_thisReferenceState.m_isAtomized
					&& m_thisReferenceState.m_referenceVar != null) {
				if (m_sequenceType.mayBeMultiple()) {
					require(Provider.RESET);
				}
				// Set on the shared head, so isResetRequired() becomes true for every instance on
				// this chain.
				m_referenceState.m_isResetRequired = true;
				reused = true;
				break;
			}
		}
		// No match: allocate fresh variables, link the new state after the head and register for
		// preamble().
		if (m_thisReferenceState == null) {
			m_thisReferenceState = new ReferenceState(m_isAtomized);
			m_itemVar = m_thisReferenceState.allocate(cache, m_sequenceType);
			if (!isSingleton()) {
				m_startVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
				m_isFirstVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
				m_thisReferenceState.m_startVar = m_startVar;
				m_thisReferenceState.m_isFirstVar = m_isFirstVar;
			}
			// A non-singleton type that cannot hold several items, such as one node, prefetches
			// its only item into a status flag; optional types also keep that result.
			if (!isSingleton() && !m_sequenceType.mayBeMultiple()) {
				m_thisReferenceState.m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
				m_statusVar = m_thisReferenceState.m_statusVar;
				if (m_sequenceType.isOptional()) {
					m_thisReferenceState.m_isEmptyVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
					m_isEmptyVar = m_thisReferenceState.m_isEmptyVar;
				}
			}
			m_thisReferenceState.m_next = m_referenceState.m_next;
			m_referenceState.m_next = m_thisReferenceState;
			cache.addInitializer(this);
		} else {
			m_itemVar = m_thisReferenceState.m_referenceVar;
			m_startVar = m_thisReferenceState.m_startVar;
			m_isFirstVar = m_thisReferenceState.m_isFirstVar;
			m_isEmptyVar = m_thisReferenceState.m_isEmptyVar;
			// Reused prefetching state: this instance gets its own status flag, seeded from the
			// shared emptiness record or with true, so that reading from it leaves the other
			// reader's flag untouched.
			if (m_thisReferenceState.m_statusVar != null) {
				m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
				m_useMinimalInitialization = true;
				cache.addInitializer(this);
				if (m_isEmptyVar != null) {
					buffer.load(m_isEmptyVar);
				} else {
					buffer.push(true);
				}
				buffer.store(m_statusVar);
			}
		}
		// Each pass with isFirst false sets it to true; START and the optional prefetch run only
		// while start is still false.
		if (m_startVar != null) {
			assert m_isFirstVar != null;
			buffer.load(m_isFirstVar);
			int firstJump = buffer.ifNotEqualToZero();
			buffer.push(true);
			buffer.store(m_isFirstVar);
			buffer.load(m_startVar);
			int startJump = buffer.ifNotEqualToZero();
			buffer.load(m_itemVar);
			buffer.invoke(InputSequence.START);
			buffer.push(true);
			buffer.store(m_startVar);
			if (m_statusVar != null) {
				buffer.load(m_itemVar);
				buffer.invoke(InputSequence.NEXT);
				if (m_isEmptyVar != null) {
					// dup lets one NEXT result feed both the emptiness record and the status flag.
					buffer.dup();
					buffer.store(m_isEmptyVar);
				}
				buffer.store(m_statusVar);
			}
			buffer.land(startJump);
			buffer.land(firstJump);
		}
		// If this is a reused reference, it needs state management
		if (reused) {
			resetProvider(cache, buffer);
		}
		setEntryPoint(buffer, cache);
		iterateNext(buffer);
		// Marks the state open so that no other render() on the chain reuses it until
		// resetProvider() closes it.
		m_thisReferenceState.m_isOpenReference = true;
		return buffer;
	}

	@Override
	public boolean isResetRequired() {
		return super.isResetRequired() || m_referenceState.m_isResetRequired;
	}

	@Override
	public boolean isDependent() {
		return false;
	}

	@Override
	public boolean isExactlyOne() {
		return m_sequenceType.getOccurrenceIndicator() == -4;
	}

	@Override
	public boolean isNonEmpty() {
		return !m_sequenceType.isOptional();
	}

	@Override
	public final Provider indirect(XQueryExpression expression, int consumptionMode, int level, boolean isFilter) {
		Provider provider;

		if (isFilter) {
			provider = new Indirect(expression, this, true);
		} else {
			provider = new External(expression, this);
		}
		if (consumptionMode == 8 || consumptionMode == 1) {
			provider.require(Provider.GET_TYPED_VALUE);
		} else if (consumptionMode == 0) {
			provider.require(Provider.STORE_ALL);
		}
		return provider;
	}

	@Override
	public int getInputMode() {
		return m_inputMode;
	}

	@Override
	public void restart(CompilerCache cache, ByteCodeOutputStream output) {
		if (isResetRequired() && !isSingleton()) {
			assert m_itemVar != null;
			assert m_isFirstVar != null;
			output.load(m_itemVar);
			output.invoke(InputSequence.RESET);
			output.push(false);
			output.store(m_isFirstVar);
		}
	}

	@Override
	public void resetProvider(CompilerCache cache, ByteCodeOutputStream buffer) {
		assert m_thisReferenceState != null;
		m_thisReferenceState.m_isOpenReference = false;
		if (isResetRequired() && !isSingleton()) {
			if (m_statusVar == null) {
				assert m_itemVar != null;
				assert m_isFirstVar != null;
				buffer.load(m_itemVar);
				buffer.invoke(InputSequence.RESET);
				buffer.push(false);
				buffer.store(m_isFirstVar);
			}
			if (m_children != null) {
				for (ChildReference child : m_children) {
					((Reference) child).resetChildren(cache, buffer);
				}
			}
		}
		if (m_statusVar != null) {
			if (m_isEmptyVar != null) {
				buffer.load(m_isEmptyVar);
				buffer.store(m_statusVar);
			} else {
				buffer.push(true);
				buffer.store(m_statusVar);
			}
		}
	}

	/**
	 * Atomic types that cannot be multiple are held as a plain value; getClassInfoFor() applies
	 * the same rule to choose the variable's class.
	 */
	public final boolean isSingleton() {
		return !m_sequenceType.isNode() && !m_sequenceType.mayBeMultiple();
	}

	public final int getType() {
		return m_sequenceType.isNode() ? 1 : m_sequenceType
				.getBasicType();
	}

	/**
	 * For sequences this also pushes IS_EMPTY's result xor 1, which inverts a 0/1 emptiness flag.
	 */
	public void push(CompilerCache cache, ByteCodeOutputStream buffer) {
		buffer.load(m_itemVar);
		if (!isSingleton()) {
			buffer.dup();
			buffer.invoke(InputSequence.IS_EMPTY);
			buffer.push(1);
			buffer.write(ByteCode.IXOR);
		}
	}

	@Override
	public void require(int requirement) {
		super.require(requirement);
		switch (requirement) {
		case Provider.STORE_ALL:
			if (!m_isAtomized) {
				m_inputMode = 0;
			}
			break;

		case Provider.GET_TYPED_VALUE:
			m_isAtomized = m_sequenceType.isNode();
			if (m_isAtomized) {
				m_inputMode = getInitialInputMode();
			}
			break;
		}
	}

	@Override
	public boolean isVarying() {
		return false;
	}

	/**
	 * Records the new child so resetProvider() can reset it together with this sequence.
	 */
	public ChildReference direct(XQueryExpression expression, int consumptionMode, int level, MetaReferenceSet metaSet,
			int group) {
		Reference child = new Reference(expression, consumptionMode, metaSet, this, group, level, false, false);

		if (m_children == null) {
			m_children = new ArrayList<ChildReference>();
		}
		m_children.add(child);
		return child;
	}

	/**
	 * A reference taken before render() (an order by over the external) has no item variable yet
	 * and no current item: it passes null.
	 */
	public void reference(ByteCodeOutputStream buffer, CompilerCache cache) {
		if (m_itemVar == null) {
			buffer.push(null);
		} else {
			buffer.load(m_itemVar);
		}
	}

	/**
	 * Same lookup as preamble()'s singleton path, but it leaves the bound value on the stack.
	 */
	public void accessTypedValue(CompilerCache cache, ByteCodeOutputStream buffer) {
		buffer.load(XQueryClassInstance.THIS);
		buffer.push(m_name.getUniqueId());
		buffer.invoke(XQueryGenerated.GET_DYNAMIC_BINDING);
		buffer.load(XQueryClassInstance.DYNAMIC_INDEX);
		buffer.push(m_sequenceType.toStringClarkForm());
		buffer.invoke(ExternalVariableFactory.ExternalVariableImpl.BIND_VALUE);
	}

	/**
	 * Same lookup as preamble()'s sequence path, without the CREATE wrapping or the store.
	 */
	public void accessSequence(CompilerCache cache, ByteCodeOutputStream buffer) {
		buffer.load(XQueryClassInstance.THIS);
		buffer.push(m_name.getUniqueId());
		buffer.invoke(XQueryGenerated.GET_DYNAMIC_BINDING);
		buffer.load(XQueryClassInstance.DYNAMIC_INDEX);
		buffer.push(m_sequenceType.toStringClarkForm());
		buffer.invoke(ExternalVariableFactory.ExternalVariableImpl.BIND_SEQUENCE);
	}

	public final QName getName() {
		return m_name;
	}

	/**
	 * Mirrors isSingleton(): nodes and types that may be multiple use an InputSequence variable,
	 * others their XML type class.
	 */
	private static ClassInfo getClassInfoFor(SequenceType type) {
		ClassInfo info;

		if (type.isNode() || type.mayBeMultiple()) {
			info = InputSequence.CLASS;
		} else {
			info = XMLTypes.getClassInfo(type.getBasicType());
		}
		return info;
	}

	/**
	 * Atomized, non-empty types choose a mode by node kind; every other case returns the mode in
	 * the final else branch.
	 */
	private int getInitialInputMode() {
		int mode;

		if (m_isAtomized && !m_sequenceType.isEmpty()) {
			if (m_sequenceType.isNode()) {
				switch (m_sequenceType.getNodeType()) {
				case 1:
				case 9:
				case 15:
				case 17:
					mode = 8;
					break;

				default:
					mode = 1;
				}
			} else {
				mode = 1;
			}
		} else {
			mode = 4;
		}
		return mode;
	}

	/**
	 * Singletons are cast to their type; sequences add either the prefetched status, cleared so
	 * that item is returned once, or a fresh NEXT on a duplicate.
	 */
	private void iterateNext(ByteCodeOutputStream buffer) {
		buffer.load(m_itemVar);
		if (isSingleton()) {
			buffer.checkCast(getLexicalForm(), XMLTypes.getClassInfo(getType()));
		} else {
			if (m_statusVar != null) {
				buffer.load(m_statusVar);
				buffer.push(false);
				buffer.store(m_statusVar);
			} else {
				buffer.dup();
				buffer.invoke(InputSequence.NEXT);
			}
		}
	}

	/**
	 * One set of generated variables for the instances on a chain, linked through m_next from the
	 * shared head.
	 */
	private static final class ReferenceState {
		private boolean m_isOpenReference;
		private VarReference m_referenceVar;
		private VarReference m_statusVar;
		private VarReference m_startVar;
		private VarReference m_isFirstVar;
		private VarReference m_isEmptyVar;
		private ReferenceState m_next;
		private boolean m_isAtomized;
		private boolean m_isResetRequired;

		private ReferenceState(boolean isAtomized) {
			m_isAtomized = isAtomized;
		}

		/**
		 * Each state gets its item variable only once, as the assertion checks.
		 */
		public final VarReference allocate(CompilerCache cache, SequenceType sequenceType) {
			assert m_referenceVar == null;
			m_referenceVar = VarReference.create(getClassInfoFor(sequenceType), cache);
			return m_referenceVar;
		}
	}
}
