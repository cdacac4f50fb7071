package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.physical.External;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Property;

/**
 * Restricts a property of the refinable's items against compile-time values or an external value,
 * reusing the RestrictSimple build and push sequence.
 */
public class RestrictProperty extends RestrictSimple {

	/*--------------------{Members}--------------------*/
	protected final Property m_property;

	/*--------------------{Constructor(s)}--------------------*/
	/**
	 * Construct a restrict-property plan-step.
	 * @param lexical The lexical form of this expression.
	 * @param globalConditionSet The global condition set index.
	 * @param conditionSet The condition set index.
	 * @param refinable The refinable expression.
	 * @param property The property subject.
	 * @param isGeneral The general versus value comparison indicator
	 * @param dataType The compile-time comparison data-type.
	 * @param operator The compile-time operator.
	 * @param typedUnits The compile-time values.
	 */
	public RestrictProperty(final XQueryExpression lexical, final int globalConditionSet, final int conditionSet, final Refinable refinable, final Property property, final boolean isGeneral, final int dataType, final Operator operator, final TypedValue[] typedUnits) {
		// Input mode, axis and included set come from the refinable itself, unlike the other
		// restrictions, which take them as arguments.
		super(lexical, globalConditionSet, conditionSet, refinable, refinable.getInputMode(), refinable.getAxis(), refinable.getIncluded(), isGeneral, dataType, operator, typedUnits);
		// check contract obligations
		assert lexical != null: "RestrictProperty(): lexical is null.";
		assert property != null: "RestrictProperty(): property is null.";
		// At least one compile-time value must be present for the comparison.
		assert typedUnits != null && typedUnits.length > 0: "RestrictProperty(): typedValue is null.";
		// set members
		m_property = property;
	}

	/**
	 * Construct a restrict-property plan-step.
	 * @param lexical The lexical form of this expression.
	 * @param globalConditionSet The global condition set index.
	 * @param conditionSet The condition set index.
	 * @param refinable The refinable expression.
	 * @param property The property subject.
	 * @param isGeneral The general versus value comparison indicator
	 * @param dataType The compile-time comparison data-type.
	 * @param operator The compile-time operator.
	 * @param external The external value.
	 */
	public RestrictProperty(final XQueryExpression lexical, final int globalConditionSet, final int conditionSet, final Refinable refinable, final Property property, final boolean isGeneral, final int dataType, final Operator operator, final External external) {
		super(lexical, globalConditionSet, conditionSet, refinable, refinable.getInputMode(), refinable.getAxis(), refinable.getIncluded(), isGeneral, dataType, operator, external);
		// check contract obligations
		assert property != null;
		// set members
		m_property = property;
	}

	/*--------------------{Methods}--------------------*/
	/**
	 * Perform pre-compilation activation.
	 * @param cache The compilation world.
	 */
	public void setup(final CompilerCache cache) {
		super.setup(cache);
		// The property has to allocate what it needs before pushProperty and its preamble emit
		// code.
		m_property.setup(cache);
	}

	/**
	 * Obtain the representation local-name.
	 * @return The local-name.
	 */
	public String getLocalName() {
		return "restrict-property";
	}

	/**
	 * Build a push object opcode on the provided message queue.
	 * @param stream The compilation stream of byte-code.
	 * @param cache The compilation cache of static context.
	 */
	protected void buildCoreObject(final ByteCodeOutputStream stream, final CompilerCache cache) {
		// new:
		stream.newObject(PropertyRestriction.CLASS);
		stream.write(ByteCode.DUP);
		// constructor:
		stream.load(XQueryClassInstance.DYNAMIC_INDEX);
		stream.push(m_refinable.getQueriableIndex());
		stream.push(getLexicalForm());
		stream.push(isGeneral());
		stream.push(m_globalConditionSet);
		// The property pushes its own constructor argument between the condition set and the data
		// type, in the order the constructor takes them.
		m_property.pushProperty(cache, stream);
		stream.push(getDataType());
		stream.push(getOperator().getIdentifier());
		stream.push(m_inputMode);
		stream.push(m_axis);
		// This constructor receives a constant false where the other restrictions pass the
		// partial-pushdown mark.
		stream.push(false);
		stream.invoke(PropertyRestriction.CONSTRUCTOR);
	}

	/**
	 * Obtain the constant-pool index of the cast class.
	 * @param pool The constant pool.
	 * @return The class index.
	 */
	protected short getCastShort(final ConstantPool pool) {
		// Cast to Restrictable, since RESTRICT_PROPERTY is invoked on that type.
		return pool.addClass(Restrictable.CLASS);
	}

	/**
	 * Stream byte-code preamble.
	 * <p>
	 * @param cache The compiler cache.
	 * @param stream The target byte-code stream.
	 * @return The specified byte-code stream.
	 */
	public final ByteCodeOutputStream preambleImpl(final CompilerCache cache, final ByteCodeOutputStream stream) {
		// push property
		m_property.preambleImpl(cache, stream);
		// carry on
		return super.preambleImpl(cache, stream);
	}

	/**
	 * Perform push configuration. Perform irrespective of condition.
	 * @param stream The code to receive construction operation.
	 */
	protected void doPush(final ByteCodeOutputStream stream) {
		// invoke factory
		stream.invoke(Restrictable.RESTRICT_PROPERTY);
	}
}
