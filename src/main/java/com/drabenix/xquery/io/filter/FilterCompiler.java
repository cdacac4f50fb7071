package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ComplementNamespace;
import com.drabenix.xquery.generic.GenericMetaNode;

import java.util.Iterator;

/**
 * Filter rules compiler.
 * <p>
 * This class provides methods to incrementally compile filter queries into
 * finite automaton rules. The machine can also be cleared to be reused with
 * another set of filters.
 * </p>
 * <p>
 * Each state owns a row of integer values:
 * </p>
 * 
 * <pre>
 *   [0]  Transition test symbol, positive for QName ID, negative for FilterTest.
 *   [1]  State flags and masks.
 *   [2]  Number of transition entries.
 *   [3]  First transition entry.
 *   ...
 * </pre>
 * 
 * <p>
 * A transition entry is either a negative accepted state (-state - 1), a 0
 * followed by an included state, or a route mask combined with the sequence
 * index + 1.
 * </p>
 * <p>
 * The actual filter transition tests are stored in the m_filterTests array. They
 * are referenced as negative symbols.
 * </p>
 * 
 * @see FilteredInputSequence
 */
class FilterCompiler {
	/* Attributes: */

	/**
	 * The filter queries runtime model.
	 */
	protected final QueryRuntime m_queryRuntime;

	/**
	 * The automaton rows, one per state (see the class description).
	 */
	protected int[][] m_automata;

	/**
	 * The number of allocated states.
	 */
	protected int m_stateCount;

	/**
	 * The states fired at document entry.
	 */
	protected BitVector m_start;

	/**
	 * The input sequences, identifying where to route handling.
	 */
	protected FilteredInputSequence[] m_sequences;

	/**
	 * The next insertion point on the input sequences array.
	 */
	protected int m_sequenceCount;

	/**
	 * The array of all test filters references in the 'automata' (stored as
	 * negative values).
	 */
	protected FilterTest[] m_filterTests;

	/**
	 * The next insertion point on the filter test array.
	 */
	protected int m_testCount;

	/**
	 * Namespace model, created when a namespace input mode is compiled.
	 */
	protected NamespaceModel m_namespaceModel;

	/* Constants: */

	/**
	 * Default initial size and growth step for dynamic data structures.
	 */
	private final static int DEFAULT_MACHINE_SIZE = 8;

	/**
	 * Mask used to select children.
	 */
	private final static int MASK_CHILDREN = 0x2f900000;

	/**
	 * Mask used to select 'parents'.
	 */
	private final static int PARENT_MASK = 0x60000000;

	/* Methods: */

	/**
	 * Initialize the filter-automaton.
	 */
	FilterCompiler(QueryRuntime queryRuntime, int stateCount) {
		assert (queryRuntime != null);
		assert (stateCount >= 0);

		m_queryRuntime = queryRuntime;

		// Setup the automata static data, including entry point.
		m_automata = new int[stateCount][];
		m_stateCount = stateCount;
		m_start = new BitVector();
		m_sequences = null;
		m_sequenceCount = 0;
		m_filterTests = null;
		m_testCount = 0;

		// Setup default entry state.
		m_automata[0] = new int[DEFAULT_MACHINE_SIZE];
		// State 0 is the pseudo-root entry. It has symbol 0 and starts with the flags 0x3fd00000.
		m_automata[0][0] = 0;
		m_automata[0][1] = 0x3fd00000;
		m_start.set(0);
	}

	/**
	 * Empty the automaton, to be re-used for another compilation run.
	 */
	public final void clear() {
		// The state count is kept, so indices below it, including step handles, still fit the new
		// array. Their rows are null until they are rebuilt.
		m_automata = new int[m_stateCount][];
		m_start.clear();
		m_sequences = null;
		m_sequenceCount = 0;
		m_filterTests = null;
		m_testCount = 0;

		// Enable the default entry.
		m_automata[0] = new int[DEFAULT_MACHINE_SIZE];
		m_automata[0][0] = 0;
		m_automata[0][1] = 0x3fd00000;
		m_start.set(0);
	}

	/**
	 * Compile some input sequence filters relative to the pseudo root.
	 *
	 * @param sequence = the input sequence.
	 * @param mode     = the filter input mode.
	 * @param axisType = the input axis type.
	 */
	public void compilePseudoRoot(FilteredInputSequence sequence, int mode, int axisType) {
		// Register the sequence.
		if (m_sequences == null || m_sequenceCount + 1 >= m_sequences.length) {
			FilteredInputSequence[] sequences = new FilteredInputSequence[m_sequenceCount + DEFAULT_MACHINE_SIZE];
			if (m_sequences != null)
				System.arraycopy(m_sequences, 0, sequences, 0, m_sequenceCount);
			m_sequences = sequences;
		}

		m_sequences[m_sequenceCount] = sequence;
		int sequenceIndex = m_sequenceCount++;

		// Setup default entry state.
		if (m_automata[0] == null) {
			int[] row = new int[DEFAULT_MACHINE_SIZE];
			row[0] = 0;
			m_automata[0] = row;
		} else {
			int[] row = m_automata[0];
			assert (row[0] == 0) : "FilterCompiler::compilePseudoRoot(): row symbol inconsistent.";
		}

		// Disassemble the input.
		switch (mode) {
		case 0: {
			route(0, 0x7ff20000, sequenceIndex);
			int accumulation = createAccumulationState();
			accept(0, accumulation);
			maintain(accumulation);
			route(accumulation, 0x3fd00000, sequenceIndex);
			break;
		}

		case 1: {
			int accumulation;
			// m_automata[0] is always set by this point, so a separate accumulation state is
			// always created and added to the start set.
			if (m_automata[0] != null) {
				accumulation = createAccumulationState();
				m_start.set(accumulation);
			} else {
				accumulation = 0;
			}
			route(accumulation, 0x4d200000, sequenceIndex);
			maintain(accumulation);
			break;
		}

		case 3: {
			int branch = createAccumulationState();
			accept(0, branch, 0x20400000);
			if (axisType == 4)
				maintain(branch);
			route(branch, 0x44000000, sequenceIndex);
			break;
		}

		case 4: {
			route(0, 0x7ff20000, sequenceIndex);
			break;
		}

		case 5: {
			int branch = createAccumulationState();
			accept(0, branch, 0x20400000);
			if (axisType == 4)
				maintain(branch);
			route(branch, 0x41000000, sequenceIndex);
			break;
		}

		case 6: {
			int branch = createAccumulationState();
			accept(0, branch);
			if (axisType == 4)
				maintain(branch);
			route(branch, 0x4a000000, sequenceIndex);
			break;
		}

		case 7: {
			int branch = createAccumulationState();
			accept(0, branch, 0x20400000);
			route(branch, 0x40800000, sequenceIndex);
			break;
		}

		case 8: {
			route(0, 0x7d620000, sequenceIndex);
			route(0, 0x200000, sequenceIndex);
			int branch = createAccumulationState();
			accept(0, branch);
			maintain(branch);
			route(branch, 0xa000000, sequenceIndex);
			break;
		}

		case 9: {
			if (m_namespaceModel == null) {
				m_namespaceModel = new NamespaceModel(m_queryRuntime);
			}
			route(0, 0x60020000, sequenceIndex);
			break;
		}

		case 10: {
			int branch = createAccumulationState();
			accept(0, branch);
			route(branch, 0x42000000, sequenceIndex);
			break;
		}

		case 11: {
			selectNodeAtRoot(axisType, sequenceIndex);
			break;
		}

		default:
			assert (false) : "FilterCompiler::processAction(): unknown input mode.";
			break;
		}
	}

	/**
	 * Compile on input sequence filter.
	 *
	 * @param sequence = the input sequence.
	 * @param leaf     = the sequence structural filter leaf.
	 * @param mode     = the filter input mode.
	 * @param axisType = the input axis type.
	 * @throws TLException
	 */
	public void compile(FilteredInputSequence sequence, GenericMetaNode leaf, int mode, int axisType) throws TLException {

		// Process the sequence.
		if (m_sequences == null)
			m_sequences = new FilteredInputSequence[DEFAULT_MACHINE_SIZE];
		else if (m_sequenceCount + 1 >= m_sequences.length) {
			FilteredInputSequence[] sequences = new FilteredInputSequence[m_sequenceCount + DEFAULT_MACHINE_SIZE];
			System.arraycopy(m_sequences, 0, sequences, 0, m_sequenceCount);
			m_sequences = sequences;
		}

		int sequenceIndex;
		// Consecutive compile calls for the same sequence object reuse its index. Only a sequence
		// that differs from the last registered one gets a new slot.
		if (sequence == ((m_sequenceCount > 0) ? m_sequences[m_sequenceCount - 1] : null))
			sequenceIndex = m_sequenceCount - 1;
		else {
			m_sequences[m_sequenceCount] = sequence;
			sequenceIndex = m_sequenceCount++;
		}

		// Collect the steps from the leaf up to the root.
		GenericMetaNode step = checkExtendedInputMode(leaf, mode, axisType);
		GenericMetaNode next = null;
		Stack stack = new Stack();
		while (step != null) {
			stack.push(step);

			// Stop at the first reverse axis step when the input axis is a reverse one.
			if (AxisTypes.isReverseAxis(axisType) && AxisTypes.isReverseAxis(step.getAxisType()))
				break;

			// The walk stops at the pseudo root, so the stack never holds it. The bottom of the
			// stack is then the step nearest the root, and the leaf is popped last.
			step = (step.getParent() != SchemaDefinition.PSEUDO_ROOT) ? (GenericMetaNode) step.getParent() : null;
		}

		// Process each step in the reverse order.
		int symbol;
		while (!stack.isEmpty()) {
			step = (GenericMetaNode) stack.pop();
			// Attribute-axis steps (axis 2) request an attribute symbol, so getSymbol can route
			// them through the attribute-aware tests.
			symbol = getSymbol(step.getName(), step.getTypeTest(), step.getAxisType() == 2);

			switch (step.getAxisType()) {
			case 0:
			case 1:
			case 6:
				// stack.isEmpty() is true only for the leaf, so only the last popped step gets the
				// filtering action.
				processReverseAxis(next, step, symbol, stack.isEmpty(), mode, sequenceIndex);
				break;
			case 2:
			case 3:
				processSingleStep(next, step, symbol, stack.isEmpty(), mode, sequenceIndex);
				break;
			case 4:
				processDescendantStep(next, step, symbol, stack.isEmpty(), mode, sequenceIndex);
				break;
			case 5:
				processDescendantOrSelfStep(next, step, symbol, stack.isEmpty(), mode, sequenceIndex);
				break;
			case 7:
				processSelfStep(next, step, symbol, stack.isEmpty(), mode, sequenceIndex);
				break;
			default:
				break;
			}
			// The step just processed becomes the predecessor whose state accepts the next one.
			next = step;
		}
	}

	/*
	 * Create a new state and grow the m_automata array if necessary.
	 */
	protected int createAccumulationState() {
		if (m_stateCount == m_automata.length) { // Grow array.
			int[][] automata = new int[m_stateCount + DEFAULT_MACHINE_SIZE][];
			System.arraycopy(m_automata, 0, automata, 0, m_stateCount);
			m_automata = automata;
		}

		// States are always appended. The returned index equals the previous m_stateCount, and the
		// state array grows in steps of DEFAULT_MACHINE_SIZE.
		m_automata[m_stateCount] = new int[DEFAULT_MACHINE_SIZE];
		return m_stateCount++;
	}

	/**
	 * Process descendant steps.
	 */
	protected void processDescendantStep(GenericMetaNode generic, GenericMetaNode leaf, int symbol, boolean root,
			int mode, int sequence) {
		assert (leaf != null) : "FilterCompiler::processDescendantStep(): step is null.";

		int step = leaf.getHandle();

		// Setup filter rule.
		if (m_automata[step] == null) { // Setup new row.
			int[] row = new int[DEFAULT_MACHINE_SIZE];
			row[0] = symbol;
			m_automata[step] = row;
		} else { // Make sure the symbol is the same than in the given row.
			int[] row = m_automata[step];
			assert (row[0] == symbol) : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
		}

		// Setup incoming step link and self reference.
		accept((generic != null) ? generic.getHandle() : 0, step);
		maintain(step);
		mask(step, getMaskForStep(leaf));

		// Setup action.
		if (root)
			processAction(leaf, mode, sequence, leaf.getAxisType() == 2);
	}

	/**
	 * Process reverse axis steps.
	 */
	protected void processReverseAxis(GenericMetaNode generic, GenericMetaNode leaf, int symbol, boolean root,
			int mode, int sequence) {
		assert (leaf != null) : "FilterCompiler::processReverseAxis(): step is null.";

		int step = leaf.getHandle();

		// Setup filter rule.
		if (m_automata[step] == null) { // Setup new row.
			int[] row = new int[DEFAULT_MACHINE_SIZE];
			row[0] = symbol;
			m_automata[step] = row;
		} else { // Make sure the symbol is the same than in the given row.
			int[] row = m_automata[step];
			assert (row[0] == symbol) : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
		}

		// Setup incoming step link - merge step with generic state when
		// not next to pseudo root.
		if (generic != null) {
			accept(generic.getHandle(), step);
			include(generic.getHandle(), step);
		} else {
			m_start.set(step);
			mask(step, 0x20400000);
		}

		maintain(step);

		// Setup action.
		if (root)
			processAction(leaf, mode, sequence, leaf.getNodeType() == 2);
	}

	/**
	 * Process descendant-or-self steps.
	 */
	protected void processDescendantOrSelfStep(GenericMetaNode generic, GenericMetaNode leaf, int symbol, boolean root,
			int mode, int sequence) {
		assert (leaf != null) : "FilterCompiler::processDescendantOrSelfStep(): step is null.";

		int step = leaf.getHandle();

		// Setup filter rule.
		if (m_automata[step] == null) { // Setup new row.
			int[] row = new int[DEFAULT_MACHINE_SIZE];
			row[0] = symbol;
			m_automata[step] = row;
		} else { // Make sure the symbol is the same than in the given row.
			int[] row = m_automata[step];
			assert (row[0] == symbol) : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
		}

		// Setup incoming step link - merge step with generic state when
		// not next to pseudo root.
		if (generic != null) {
			accept(generic.getHandle(), step);
			include(generic.getHandle(), step);
		} else {
			m_start.set(step);
			mask(step, 0x20400000);
		}

		maintain(step);

		// Setup action.
		if (root)
			processAction(leaf, mode, sequence, leaf.getNodeType() == 2);
	}

	/**
	 * Process child/self steps.
	 */
	protected void processSingleStep(GenericMetaNode generic, GenericMetaNode leaf, int symbol, boolean root, int mode,
			int sequence) {
		assert (leaf != null) : "FilterCompiler::processSingleStep(): step is null.";

		int step = leaf.getHandle();

		// Setup filter rule.
		if (m_automata[step] == null) { // Setup new row.
			int[] row = new int[DEFAULT_MACHINE_SIZE];
			row[0] = symbol;
			m_automata[step] = row;
		} else { // Make sure the symbol is the same than in the given row.
			int[] row = m_automata[step];
			assert (row[0] == symbol) : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
		}

		// Setup incoming step link - step was initialized in 0.
		accept((generic != null) ? generic.getHandle() : 0, step);
		mask(step, getMaskForStep(leaf));

		// Setup action.
		if (root)
			processAction(leaf, mode, sequence, leaf.getAxisType() == 2);
	}

	/**
	 * Process self-only steps.
	 */
	protected void processSelfStep(GenericMetaNode generic, GenericMetaNode leaf, int symbol, boolean root, int mode,
			int sequence) {
		assert (leaf != null) : "FilterCompiler::processSelfStep(): step is null.";

		int step = leaf.getHandle();

		// Setup filter rule.
		if (m_automata[step] == null) { // Setup new row.
			int[] row = new int[DEFAULT_MACHINE_SIZE];
			row[0] = symbol;
			m_automata[step] = row;
		} else { // Make sure the symbol is the same than in the given row.
			int[] row = m_automata[step];
			assert (row[0] == symbol) : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
		}

		// Setup incoming step link - step was initialized in 0.
		include((generic != null) ? generic.getHandle() : 0, step);
		mask(step, getMaskForStep(leaf));

		// Setup action.
		if (root)
			processAction(leaf, mode, sequence, leaf.getNodeType() == 2);
	}

	/**
	 * Process filtering action.
	 */
	protected void processAction(GenericMetaNode step, int mode, int sequence, boolean attr) {
		int id = step.getHandle();
		assert (id >= 0 && id < m_automata.length) : "FilterCompiler::processAction(): step is out of range.";
		assert (sequence >= 0 && sequence < m_sequences.length) : "FilterCompiler::processAction(): sequence out of range.";

		// Unnamed self, parent and ancestor steps use wider masks (the document node can match).
		boolean self = (AxisTypes.isSelfAxis(step.getAxisType()) || AxisTypes.isReverseAxis(step.getAxisType()))
				&& (step.getName() == null);
		// Unnamed self steps keep the 0x400000 bit that the narrower masks leave out: 0x3fd00000
		// vs 0x3f900000, and 0x60400000 vs 0x60000000.
		int next = self ? 0x3fd00000 : 0x3f900000;
		int nextHit = self ? 0x60400000 : 0x60000000;

		// Disassemble the input.
		switch (mode) {
		case 0: {
			// Attribute leaves route directly with 0x50000000 and create no accumulation state.
			if (attr) {
				route(id, 0x50000000, sequence);
				break;
			}

			route(id, nextHit, sequence);
			// The accumulation state accepts from the leaf, is kept with maintain and routes the
			// following content for the same sequence.
			int last = createAccumulationState();
			accept(id, last);
			maintain(last);
			route(last, next, sequence);
			break;
		}

		case 1: {
			if (attr) {
				route(id, 0x50000000, sequence);
				break;
			}

			int last = createAccumulationState();
			// The mask passed here is ORed into the id row's flags, not into the new state.
			accept(id, last, 0x20000000);
			route(last, 0x4a000000, sequence);
			break;
		}

		case 3: {
			route(id, 0x44000000, sequence);
			break;
		}

		case 4: {
			if (attr) {
				route(id, 0x50000000, sequence);
				break;
			}

			// For unnamed steps, 0xefffffff clears bit 0x10000000 from next. Named steps route
			// only 0x20000000. Both add 0x40000000.
			route(id, ((step.getName() == null) ? next & 0xefffffff : 0x20000000) | 0x40000000, sequence);
			break;
		}

		case 5: {
			route(id, 0x41000000, sequence);
			break;
		}

		case 6: {
			route(id, 0x4a000000, sequence);
			break;
		}

		case 7: {
			route(id, 0x800000, sequence);
			break;
		}

		case 8: {
			// An attribute leaf is handed on as a context node, as in modes 0, 1 and 4.
			if (attr) {
				route(id, 0x50000000, sequence);
				break;
			}

			route(id, nextHit, sequence);
			int last = createAccumulationState();
			accept(id, last);
			maintain(last);
			route(last, 0xa000000, sequence);
			break;
		}

		case 9: {
			if (m_namespaceModel == null) {
				m_namespaceModel = new NamespaceModel(m_queryRuntime);
			}
			route(id, PARENT_MASK, sequence);
			break;
		}

		case 10: {
			route(id, 0x42000000, sequence);
			break;
		}

		case 11: {
			if (!attr) {
				// includesAnyRoot widens the root route with 0x400000. The new state then routes
				// 0x3fd00000 and is kept by maintain.
				int msk = 0x6f800000;

				// Accept any child data next to the root.
				if (step.includesAnyRoot())
					msk |= 0x400000;

				// Accept the root and lock to child data.
				int last = createAccumulationState();
				accept(id, last);
				route(id, msk, sequence);
				route(last, 0x3fd00000, sequence);
				maintain(last);
			}
			break;
		}

		default:
			assert (false) : "FilterCompiler::processAction(): unknown input mode.";
			break;
		}
	}

	/**
	 * Register an accepted state for a filter state flow.
	 */
	protected final void accept(int stepId, int accepted) {
		accept(stepId, accepted, 0);
	}

	/**
	 * Register an accepted state for a filter state flow.
	 */
	protected void accept(int stepId, int accepted, int mask) {
		assert (stepId >= 0 && stepId < m_automata.length) : "FilterCompiler::accept(): stepId out of bounds.";
		assert (accepted >= 0 && accepted < m_automata.length) : "FilterCompiler::accept(): accepted out of bounds.";

		ensureCapacity(stepId);

		int[] row = m_automata[stepId];
		row[1] |= mask;
		// Accepted states are stored as -state - 1, so state 0 becomes -1 and stays
		// distinguishable from the 0 marker that include() writes.
		accepted = -accepted - 1;
		int end = row[2] + 3;
		boolean add = true;
		// Duplicate accepts are dropped by a linear scan, so registering the same accepted state
		// twice leaves one entry. The mask is ORed into the flags either way.
		for (int i = 3; i < end; ++i) {
			if (row[i] == accepted) {
				add = false;
				break;
			}
		}

		if (add) {
			row[end] = accepted;
			row[2] += 1;
		}
	}

	/**
	 * Register that an included state will also be included in the same input range.
	 */
	protected void include(int stepId, int included) {
		assert (stepId >= 0 && stepId < m_automata.length) : "FilterCompiler::accept(): stepId out of bounds.";
		assert (included >= 0 && included < m_automata.length) : "FilterCompiler::accept(): accepted out of bounds.";

		ensureCapacity(stepId);

		int[] row = m_automata[stepId];
		int end = row[2] + 3;
		// The 0 marker and the included state take two entries, which is why the count grows by 2.
		// No duplicate check is made here.
		row[end] = 0;
		row[end + 1] = included;
		row[2] += 2;

		// The included state inherits the including state's current flags. Masks added to stepId
		// later are not carried over, so call order matters.
		m_automata[included][1] |= row[1];
	}

	/**
	 * Register a filter state flow for a given actual input document node.
	 */
	protected void route(int stepId, int mask, int sequence) {
		assert (stepId >= 0 && stepId < m_automata.length) : "FilterCompiler::route(): stepId out of bounds.";
		assert (sequence >= 0 && sequence < m_sequences.length) : "FilterCompiler::route(): sequence out of bounds.";
		// The sequence number + 1 shares one int with the mask bits, so the two must not overlap.
		// For example, sequence 0 is stored as 1 | mask.
		assert ((mask & (sequence + 1)) == 0) : "FilterCompiler::route(): sequence and mask not disjoint.";

		ensureCapacity(stepId);

		int[] row = m_automata[stepId];
		sequence += 1;
		int route = (sequence | mask);

		row[1] |= mask;
		int end = row[2] + 3;
		boolean add = true;
		for (int i = 3; i < end; ++i) {
			// A route entry is found by its sequence part alone: the bits kept by 0x800dffff must
			// equal sequence + 1. Accept entries are negative and keep the sign bit, so they never
			// match here, and a repeated route for the same sequence only ORs more mask bits into
			// the existing entry.
			if ((row[i] & 0x800dffff) == sequence) {
				add = false;
				row[i] |= mask;
			}
		}

		if (add) {
			row[end] = route;
			row[2] += 1;
		}
	}

	/**
	 * Mark a filter state flow as MAINTAIN.
	 */
	protected void maintain(int stepId) {
		assert (stepId >= 0 && stepId < m_automata.length) : "FilterCompiler::maintain(): stepId out of bounds.";

		// MAINTAIN is flag bit 0x10000 in row[1], kept apart from the route mask bits used above
		// it.
		m_automata[stepId][1] |= 0x10000;
	}

	/**
	 * Retrieve the integer-based symbol for a qualified name, for a given label
	 * symbol type.
	 * 
	 * @throws TLException
	 */
	protected int getSymbol(QName name, SchemaComponent type, boolean attr) throws TLException {
		FilterTest filter;

		// Check for 'complement-namespacing'.
		if (name != null && ComplementNamespace.usesComplementNamespacing(m_queryRuntime, name.getNamespaceURI())) {
			filter = new ComplementNamespaceTest(name);
			return addFilterTest(filter);
		}

		if (name != null && !name.isAnyNamespace()) {
			if (name.isAnyLocalName()) {
				filter = new AnyLocalNameTest(name.getNamespaceURI());
				if (type != null)
					filter = new TypeTest(type, filter);
				return addFilterTest(filter);
			} else {
				// Interning through the name table gives the QName the unique id used as a
				// positive symbol.
				name = m_queryRuntime.getNameTable().add(name);
				if (type != null && (type.getClassId() == 3
						|| !AnalysisTools.isUntyped(type.getBasicType()))) {
					Iterator substitutions = m_queryRuntime.getInScopeSchemas().getSubstitutions(name);
					if (substitutions != null && substitutions.hasNext())
						filter = new SubstitutedNameTest(name, substitutions);
					else
						filter = new NameTest(name);

					return addFilterTest(new TypeTest(type, filter));
				}
				// Untyped names are matched by their unique name id.
				else
					return name.getUniqueId();
			}
		}
		// Pick out the type check.
		else if (name == null || name.isAnyLocalName()) {
			// Both branches return 0, the wildcard symbol that state 0 also carries.
			if (name != null && type == null)
				// This can only be in the case of '*:*'.
				return 0;
			else if (type == null)
				// No name and no type test.
				return 0;
			return addFilterTest(new TypeTest(type));
		}

		// Any namespace with a specified local name.
		else {
			filter = new AnyNamespaceTest(name.getLocalName());
			if (type != null)
				filter = new TypeTest(type, filter);
			return addFilterTest(filter);
		}
	}

	/**
	 * Add an entry to the local FilterTest array, if necessary, and return its
	 * symbol, -(index + 1).
	 */
	protected int addFilterTest(FilterTest filterTest) {

		if (m_filterTests == null)
			m_filterTests = new FilterTest[DEFAULT_MACHINE_SIZE];
		else if (m_testCount == m_filterTests.length) {
			FilterTest[] tests = new FilterTest[m_testCount + DEFAULT_MACHINE_SIZE];
			System.arraycopy(m_filterTests, 0, tests, 0, m_testCount);
			m_filterTests = tests;
		}

		// Compile a list of unique tests.
		for (int i = 0; i < m_testCount; ++i)
			if (m_filterTests[i].equals(filterTest))
				// Referenced as -(i + 1), keeping QName ids positive.
				return -i - 1;

		m_filterTests[m_testCount] = filterTest;
		++m_testCount;

		// The new test sits at index m_testCount - 1, so -m_testCount is -(index + 1).
		return -m_testCount;
	}

	/**
	 * Make sure the filter row indicated can hold more transition entries.
	 */
	private void ensureCapacity(int rowIndex) {
		assert (rowIndex >= 0 && rowIndex < m_automata.length) : "FilterCompiler::ensureCapacity(): rowIndex is out of bounds.";
		assert (m_automata[rowIndex] != null) : "FilterCompiler::ensureCapacity(): row not initialized.";

		int[] row = m_automata[rowIndex];

		int length = row.length;
		// Growth triggers while at least two free entry slots remain past the three-slot header,
		// so include(), which writes a 0 marker and a state as two entries, never overruns the
		// row. For example, an 8-slot row grows to 16 once it holds 4 entries.
		if (row[2] + 1 >= (row.length - 3)) {
			int[] target = new int[length + DEFAULT_MACHINE_SIZE];
			System.arraycopy(m_automata[rowIndex], 0, target, 0, length);
			m_automata[rowIndex] = target;
		}
	}

	/**
	 * Wrap the leaf in an additional step for extended input modes.
	 */
	private GenericMetaNode checkExtendedInputMode(GenericMetaNode leaf, int mode, int axisType) {

		switch (mode) {
		case 3:
			// The wrapper step takes a new state as its handle, with the original leaf as parent,
			// node kind 8 and the caller's axis type.
			leaf = new GenericMetaNode(createAccumulationState(), leaf, null, 8, axisType, null);
			break;

		case 5:
			leaf = new GenericMetaNode(createAccumulationState(), leaf, null, 7, axisType, null);
			break;

		case 6:
			leaf = new GenericMetaNode(createAccumulationState(), leaf, null, 3, axisType, null);
			break;

		case 7:
			leaf = new GenericMetaNode(createAccumulationState(), leaf, null, 18, axisType, null);
			break;
		}
		return leaf;
	}

	/**
	 * Process the selection of the root node.
	 */
	private void selectNodeAtRoot(int axisType, int sequence) {
		switch (axisType) {
		case 5: {
			// Axis 5 routes from state 0 itself and keeps it maintained.
			route(0, 0x7fd00000, sequence);
			maintain(0);
			break;
		}

		case 3: {
			int acc = createAccumulationState();
			int acc2 = createAccumulationState();
			accept(0, acc, 0x20400000);
			route(acc, 0x6f800000, sequence);
			accept(acc, acc2);
			maintain(acc2);
			route(acc2, 0x3fd00000, sequence);
			break;
		}

		case 4: {
			int acc = createAccumulationState();
			int acc2 = createAccumulationState();
			accept(0, acc);
			route(acc, 0x7fd00000, sequence);
			accept(acc, acc2);
			route(acc2, 0x3fd00000, sequence);
			maintain(acc2);
			break;
		}

		case 7: {
			route(0, 0x7fd00000, sequence);
			int acc = createAccumulationState();
			accept(0, acc);
			route(acc, 0x3fd00000, sequence);
			maintain(acc);
			break;
		}
		}
	}

	/**
	 * Set register bit-flags.
	 */
	private void mask(int step, int mask) {
		m_automata[step][1] |= mask;
	}

	/**
	 * Get test mask for a step.
	 */
	private static int getMaskForStep(GenericMetaNode step) {
		// Only steps with no name and no type test get a mask for their node kind. Named or typed
		// steps get 0x30000000.
		if (step.getName() == null && step.getTypeTest() == null) {
			switch (step.getNodeType()) {
			case 1:
				return 0x20000000;
			case 2:
				return 0x10000000;
			case 3:
				return 0x8000000;
			case 7:
				return 0x1000000;
			case 8:
				return 0x4000000;
			case 9:
				return 0x400000;
			case 18:
				return 0x800000;
			default:
				return 0x3fd00000;
			}
		}
		return 0x30000000;
	}
}
