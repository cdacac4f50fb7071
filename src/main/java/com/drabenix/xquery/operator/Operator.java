package com.drabenix.xquery.operator;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizerData;
import com.drabenix.xquery.plan.logical.Restrict;

/**
 * Every operator receives a consecutive id at construction and is entered in a shared static
 * table, so getOperator can look it up by id.
 */
public abstract class Operator {
	
	private final int m_identifier;
	private final CharArrayReference m_name;
	private Object[] m_properties;
		
	private static int counter = 0;
	private static int propertyCounter = 0;
	private static Operator[] OPERATORS;
	
	protected Operator(String name) {
		this(new CharString(name));
	}
	
	protected Operator(CharArrayReference name) {
		// The id must be assigned before register runs, because register stores the operator at
		// that index.
		m_identifier = getGloballyUniqueId();
		m_name = name;
		register(this);
	}
	
	public static synchronized int getPropertyIdentifier() {
		return propertyCounter++;
	}

	/**
	 * Only ids below the constructed-operator count are valid, and this is checked only when
	 * assertions are enabled.
	 */
	public static Operator getOperator(int identifier) {
		assert identifier >= 0 && identifier < counter;
		return OPERATORS[identifier];
	}

	public final int getIdentifier() {
		return m_identifier;
	}
	
	public final CharArrayReference getName() {
		return m_name;
	}
	
	public Optimization optimize(final OptimizerData context, final Restrict restriction, final int method) throws TLException {
		return null;
	}
	
	public abstract QName getPhysicalFeature(int index);

	public abstract Operator flip();
	
	public abstract MethodInfo dispatch(int category, boolean general);

	/**
	 * Reads without the lock used by set, and fails when no property has been set yet because the
	 * array is then still null.
	 */
	public final Object get(final int propertyId) {
		assert propertyId >= 0 && propertyId < propertyCounter;
		return m_properties[propertyId];
	}

	public final synchronized void set(final int propertyId, final Object value) {
		
		assert propertyId >= 0 && propertyId < propertyCounter;

		if (m_properties == null) {

			// Sized at twice the current property count, so with 3 ids issued the first array
			// holds 6 slots.
			m_properties = new Object[propertyCounter << 1]; // the array should at least double
																// in size as new properties are
																// added.

		} else if (m_properties.length <= propertyId) {

			// NOTE: the id may lie beyond the "array length" because property identifiers are
			// handed out globally, so the array is grown to twice the current property count.

			Object[] temp = new Object[propertyCounter << 1];
			System.arraycopy(m_properties, 0, temp, 0, m_properties.length);
			m_properties = temp;

		}

		// Each property slot may be written only once per operator.
		assert m_properties[propertyId] == null; // slot not already in use

		m_properties[propertyId] = value;

	}

	private static synchronized int getGloballyUniqueId() {
		return counter++;
	}

	/**
	 * Growth happens whenever the id reaches or passes the length, since concurrent constructors
	 * may register out of order; 16 slots become 32 when id 16 registers.
	 */
	private static synchronized void register(Operator operator) {
		if (OPERATORS == null) {
			OPERATORS = new Operator[Math.max(16, operator.getIdentifier() + 1)]; // grows as needed

		} else if (operator.getIdentifier() >= OPERATORS.length) {
			Operator[] temp = new Operator[Math.max(OPERATORS.length << 1, operator.getIdentifier() + 1)];
			System.arraycopy(OPERATORS, 0, temp, 0, OPERATORS.length);
			OPERATORS = temp;
		}
		OPERATORS[operator.getIdentifier()] = operator;
	}
}
