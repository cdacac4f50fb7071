package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.dynamic.deepequal.ComparisonNodeOutputSequence;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.operator.LessThan;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;

/** Defines methods for comparisons between nodes and comparisons between nodes and atomic values. */
public final class Nodes {	
	/**
	 * Target value of UniqueId.compareTo: 0 for is, -1 for precedes, 1 for follows.
	 */
	private final int m_compareTo;
	
	private static final Nodes IS = new Nodes(0);
	private static final Nodes BEFORE = new Nodes(-1);
	private static final Nodes AFTER = new Nodes(1);
	
	/** The backing type for this class. */
	public static final ClassInfo CLASS = new ClassInfo(Nodes.class);
	
	/** Method that gets the singleton comparator object based on the given operator id. */
	public static final MethodInfo GET_COMPARATOR = new MethodInfo(Nodes.CLASS, "getComparator", int.class, Nodes.class); 
	
	/** Method that compares the values of two sequences as nodes. */
	public static final MethodInfo COMPARE = new MethodInfo(Nodes.CLASS, "compare", new Class[] { UniqueId.class, UniqueId.class }, XSBoolean.class);
	
	/** Method that determines if a node has an xml:lang attribute that matches the given region string. */
	public static final MethodInfo LANG_EQUALS = new MethodInfo(CLASS, "langEquals", new Class[] { TypedValue.class, TypedValue.class }, XSBoolean.class);
	
	/** Private constructor; only the shared comparators are created. */
	private Nodes(int compareTo) {
		m_compareTo = compareTo;
	}
	
	/** Gets the singleton comparator object based on the given operator id. */
	public static Nodes getComparator(int operatorType) {
		Operator operator = Operator.getOperator(operatorType);
		// Both operators map to the same comparator, so the caller must negate the result for the
		// not-equal form.
		if (operator == Equals.getInstance() || operator == NotEquals.getInstance()) {	// Is/IsNot is handled here.
			return IS;
		} else if (operator == LessThan.getInstance()) {
			return BEFORE;
		} else {	// Assume anything else is "follows".
			return AFTER;
		}
	}
	
	/** Compares the values of two sequences as nodes. */
	public final XSBoolean compare(InputSequence left, InputSequence right) throws TLException {
		assert left != null : "Nodes::compare: left is null!";
		assert right != null : "Nodes::compare: right is null!";
		
		return compare(left.getUniqueId(), right.getUniqueId());
	}
	
	/** Compares the values of two sequences as nodes. */
	public final XSBoolean compare(UniqueId leftId, UniqueId rightId) {
		assert leftId != null : "Nodes::compare: left is null!";
		assert rightId != null : "Nodes::compare: right is null!";
		
		// Only an exact match counts, so compareTo must return -1, 0 or 1, not any negative or
		// positive number.
		return XSBoolean.getBoolean(leftId.compareTo(rightId) == m_compareTo);		
	}
	
	/** Checks to see if we have more than one node. */
	public static void checkSingle(InputSequence sequence, boolean hasTooMany, String source, String operator) throws DynamicException {
		assert sequence != null : "Nodes::checkSingle: sequence is null.";
		if (hasTooMany) { 
			throw DynamicException.nodeCompareOperandTooMany(source, operator);
		}
	}
	
	/** The default deep-equal method; this uses the default collation URI. */
	public static XSBoolean deepEqual(InputSequence parameter1, InputSequence parameter2) throws TLException {
		return deepEqual(parameter1, parameter2, null);
	}
	
	/** Runs the deep-equal comparison on the 2 input sequences, using the provided collation URI. */
	public static XSBoolean deepEqual(InputSequence parameter1, InputSequence parameter2, XSString collationURI) throws TLException {
		DynamicContext context = DynamicContext.getInstance();
		Collation collation = Collation.getInstance(context, collationURI);
		
		boolean hasNext1 = !parameter1.isEmpty();
		boolean hasNext2 = !parameter2.isEmpty();
		
		// Loops until either sequence reports no item type; items are compared pairwise in step.
		while (parameter1.getItemType() != null && parameter2.getItemType() != null) { 
			if (parameter1.getItemType().isNode() || parameter2.getItemType().isNode()) {
				// A node never equals an atomic value, so a mix of the two fails at once.
				if (!parameter1.getItemType().isNode() || !parameter2.getItemType().isNode()) {
					return XSBoolean.FALSE;			
				}
				parameter1.useIteration(true);
				parameter2.useIteration(true);
				
				ComparisonNodeOutputSequence sequence1 = new ComparisonNodeOutputSequence(parameter1.getIterator(), collation);
				ComparisonNodeOutputSequence sequence2 = new ComparisonNodeOutputSequence(parameter2.getIterator(), collation);
				if (!sequence1.deepEquals(sequence2)) {
					return XSBoolean.FALSE;
				}
			} else {
				TypedValue average1 = parameter1.getTypedValue();
				TypedValue average2 = parameter2.getTypedValue();
				// As with eq, an untypedAtomic item compares as a string: untyped "1" is not 1.
				if (com.drabenix.xquery.compile.AnalysisTools.isUntyped(average1.getTypeId())) {
					average1 = new XSString(average1.toString());
				}
				if (com.drabenix.xquery.compile.AnalysisTools.isUntyped(average2.getTypeId())) {
					average2 = new XSString(average2.toString());
				}
				
				// Two NaN values are treated as equal here.
				if (DynamicComparison.safeEqual(context, average1, average2, collation) != 0) {
					boolean notEqual = true;
					int typeId1 = average1.getTypeId();
					int typeId2 = average2.getTypeId(); 
					// Numeric type ids are compared directly so that two NaN values count as equal
					// although safeEqual reports them unequal.
					if ((typeId1 == 22 || typeId1 == 18) 
							&& (typeId2 == 22 || typeId2 == 18)
							&& ((XSNumeric) average1).isNaN() && ((XSNumeric) average2).isNaN()) {		
						notEqual = false;
					}
					if (notEqual) {
						return XSBoolean.FALSE;
					}
				}
			}
			
			// OK, these 2 items are equal, so move to the next item.
			hasNext1 = parameter1.next();
			hasNext2 = parameter2.next();
			
			// Stops as soon as either side runs out; the result is true only when both run out
			// together.
			if (!hasNext1 || !hasNext2) {
				return XSBoolean.getBoolean(!hasNext1 && !hasNext2);
			}
		}
		return XSBoolean.getBoolean(!hasNext1 && !hasNext2);
	}
	
	/** Determines if a node has an xml:lang value that matches a given region string. */
	public static XSBoolean langEquals(TypedValue xmlLangValue, TypedValue region) {
		assert xmlLangValue != null && region != null;
		assert !region.isEmpty();
		if (xmlLangValue.isEmpty()) {
			return XSBoolean.FALSE;
		} else {
			if (com.drabenix.util.Strings.equalsIgnoreCase(xmlLangValue, region)) {
				return XSBoolean.TRUE;
			} else {
				int indexOfDash = region.indexOf('-');
				// Tries each prefix of region ending before a dash, so "en-US-x" is checked as
				// "en" and then "en-US". A dash at index 0 ends the search.
				while (indexOfDash > 0) {
					if (com.drabenix.util.Strings.equalsSubsequenceIgnoreCase(region, 0, indexOfDash, xmlLangValue)) {
						return XSBoolean.TRUE;
					}
					indexOfDash = region.indexOf('-', indexOfDash + 1);
				}
			}
		}
		return XSBoolean.FALSE;
	}
}
