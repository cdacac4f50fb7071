package com.drabenix.xquery.plan.physical.aggregate;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;

/*
 * This class implements the sum function.
 */
public class Sum extends AbstractProvider {
	private final Provider m_provider;
	private final SaveAtomic m_zero;
	private VarReference m_resultVar;
	private VarReference m_cachedResultVar;

	/*
	 * m_upcastVar is a conversion holder, present for double, float and
	 * untyped input. m_passVar records whether any item was seen, and is only
	 * present when a zero value is supplied.
	 */
	private VarReference m_upcastVar;
	private VarReference m_passVar;

	/*
	 * Method information
	 */
	public static final ClassInfo CLASS = new ClassInfo(Sum.class);
	public static final MethodInfo CONVERT_TO_DOUBLE = new MethodInfo(CLASS,
			"convertToDouble", new Class[] { XSDouble.class, TypedValue.class },
			double.class);
	public static final MethodInfo CONVERT_TO_FLOAT = new MethodInfo(CLASS,
			"convertToFloat", new Class[] { XSFloat.class, TypedValue.class },
			float.class);
	public static final MethodInfo ADD_UNKNOWN = new MethodInfo(CLASS,
			"addUnknown", new Class[] { XSDouble.class, TypedValue.class,
					TypedValue.class, DynamicContext.class }, TypedValue.class);
	public static final MethodInfo ADD_DECIMAL = new MethodInfo(CLASS, "add",
			new Class[] { XSDecimal.class, XSDecimal.class }, void.class);
	public static final MethodInfo ADD_YMDS = new MethodInfo(CLASS, "add",
			new Class[] { XSYearMonthDuration.class, XSYearMonthDuration.class },
			void.class);
	public static final MethodInfo ADD_DTDS = new MethodInfo(CLASS, "add",
			new Class[] { XSDayTimeDuration.class, XSDayTimeDuration.class },
			void.class);

	public Sum(XQueryExpression key, Provider provider, SaveAtomic zero) {
		super(key);
		m_provider = provider;
		m_setsEntryPoint = true;
		m_zero = zero;
	}

	public final void render(QNameTable nameTable, OutputSequence output,
			int indent) throws TLException {
		output.storeElement(1,
				Physical.NAMESPACE_PREFIX, nameTable.get(
						"http://www.rainingdata.com/xquery/physical-plan", "sum"), indent,
				null /* no body */, true);
	}

	public final short getStackUsage() {
		return 0;
	}

	/*
	 * The aggregate does not return anything. However, it is allowed to take
	 * control of the stack, so that it can try to clean it up. If the child is
	 * not a singleton, then take control of the stack. Otherwise, leave it
	 * untouched.
	 */
	public final short getStackNetUsage() {
		// A non-singleton child leaves a loop state on the stack, so the sum claims it (-1) to
		// clean it up; a singleton leaves the stack untouched.
		return (m_provider.isSingleton()) ? (short) 0 : -1;
	}

	public final void setup(CompilerCache cache) {
		/* Before doing anything, call super.setup() */
		super.setup(cache);

		/* Conversion holder for double, float and untyped input, if needed */
		m_upcastVar = (getUpcastType() >= 0) ? VarReference
				.create(getUpcastType(), cache) : null;

		/* This is used to store the result, no matter what it is */
		m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, cache);

		/* This is temporary storage for the result, until it is finally cast */
		m_cachedResultVar = createCachedResultVar(cache);

		/* Set up the passing var, if needed */
		m_passVar = (m_zero != null) ? VarReference.create(
				ClassInfo.PRIMITIVE_BOOLEAN, cache) : null;
	}

	/*
	 * This method initializes the result holder, the cached result and the
	 * pass variable.
	 */
	public final ByteCodeOutputStream preamble(CompilerCache cache,
			ByteCodeOutputStream o) {
		/*
		 * Double and float results get a preallocated holder of the right
		 * type; all other types start out as null.
		 */
		switch (getType()) {
		// Double and float totals are kept as primitives, so a holder object is allocated once
		// here and later filled by attachDouble or attachFloat.
		case 18: // double
		case 22: // float
			o.push(getType());
			o.invoke(XMLTypes.TYPED_VALUE_FOR);
			o.checkCast(XMLTypes.getClassInfo(getType()));
			break;
		default:
			o.push(null);
			break;
		}
		// Other result types start as null and are filled by copying the cached total in
		// convert().
		o.store(m_resultVar);

		/* Populate the cached result variable */
		populateCachedResultVar(o, true);

		/* Set the pass variable to false, if necessary */
		if (m_passVar != null) {
			o.push(false);
			o.store(m_passVar);
		}
		return o;
	}

	/*
	 * The render() method is used to run the sum operator. The value is left on
	 * the top of the stack.
	 */
	public final ByteCodeOutputStream render(CompilerCache cache,
			ByteCodeOutputStream o) {
		cache.addInitializer(this);
		int trueCase = -1;
		// A singleton child is copied straight into the result with no accumulation; with a zero
		// supplied, an empty value is replaced by the zero.
		if (m_provider.isSingleton()) {
			if (m_zero != null) {
				o.dup();
				o.invoke(XMLTypes.IS_EMPTY);
				trueCase = o.ifNotEqualToZero();
			}

			/*
			 * If the provider is a singleton, then just pull the value and
			 * assign it to the resultVar.
			 */
			o.push(true);
			o.invoke(XMLTypes.COPY_VALUE);
			if (m_zero != null) {
				/*
				 * If the zero is specified, then we can jump directly to that.
				 * Thus, we set the resultVar and then jump to the end.
				 */
				int falseCase = o.jumpTo();
				o.land(trueCase);
				o.pop();
				m_zero.push(o);
				o.land(falseCase);
			}
			o.store(m_resultVar);
		} else {
			// The child's loop pushes a flag; zero means no more items, so control jumps to the
			// end of the loop.
			int end = o.ifEqualToZero();

			/*
			 * If the zero is needed, then set the pass variable to true.
			 */
			if (m_zero != null) {
				// Setting the pass flag marks that at least one item arrived, so the zero is used
				// only for an empty sequence.
				o.push(true);
				o.store(m_passVar);
			}

			/*
			 * The logic is: get the typed value from the child and then call
			 * the sum() method.
			 */
			o.invoke(XMLTypes.GET_TYPED_VALUE);
			sum(o);

			/*
			 * Take control of the stack, and end the loop.
			 */
			o.takeControl(m_provider);
			o.land(end);
			// Drops the exhausted-loop flag left by the child before the result is built.
			o.pop();

			/*
			 * If a suitable zero is available, then perform that check and
			 * branch out.
			 */
			if (m_zero != null) {
				o.load(m_passVar);
				// When no item was seen, the zero becomes the result and conversion of the cached
				// total is skipped.
				int jumpTo = o.ifNotEqualToZero();
				m_zero.push(o);
				o.store(m_resultVar);
				trueCase = o.jumpTo();
				o.land(jumpTo);
			}

			/*
			 * At this point, take the final result and store it into the
			 * resultVar.
			 */
			o.load(m_cachedResultVar);
			convert(o);

			if (m_zero != null) {
				o.land(trueCase);
			}
		}
		/*
		 * Reset the child and set our entry point.
		 */
		m_provider.reset(cache, o);
		// The child is reset and the entry point set after the result is stored, so rerunning the
		// plan starts from a fresh child and total.
		setEntryPoint(o, cache);
		o.load(m_resultVar);
		return o;
	}

	/*
	 * The cleanUp() method in this case is a no-op.
	 */
	public final void cleanUp(CompilerCache cache, ByteCodeOutputStream o) {
	}

	public final void reset(CompilerCache c, ByteCodeOutputStream o) {
		// Reset, unlike the preamble, empties the existing object totals in place instead of
		// relying on their initial state.
		populateCachedResultVar(o, false);

		/* Reset the passing variable */
		if (m_passVar != null) {
			o.push(false);
			o.store(m_passVar);
		}
	}

	public final boolean isSingleton() {
		return true;
	}

	public final void push(CompilerCache c, ByteCodeOutputStream o) {
		o.load(m_resultVar);
	}

	/*
	 * Return the type of the sum operator: integer and its subtypes give
	 * integer. Otherwise, return the same.
	 */
	public final int getType() {
		// All integer subtypes collapse to plain integer (33) so one accumulator and one add path
		// serve them all.
		int type = m_provider.getType();
		switch (type) {
		case 13:
		case 32:
		case 33:
		case 35:
		case 38:
		case 41:
		case 42:
		case 45:
		case 47:
		case 51:
		case 52:
		case 53:
		case 54:
			return 33; // integer
		}
		return type;
	}

	/**
	 * The convertToXXX() method is used to convert a value into the supplied
	 * data type.
	 * 
	 * @param holder
	 *            a temporary holder that is used for conversions from types
	 *            that are not handled directly.
	 * @param value
	 *            the value that is being converted. It must not be null or
	 *            empty.
	 */
	public static double convertToDouble(XSDouble holder, TypedValue value)
			throws TLException {
		assert (value != null && !value.isEmpty());

		switch (value.getTypeId()) {
		case 18: // double
			return ((XSDouble) value).getDoubleValue();
		case 22: // float
			return ((XSFloat) value).getFloatValue();
		case 13:
		case 32:
		case 47:
		case 51:
		case 54:
			// Small integer subtypes fit an int; the two ids using getLongValue need the full long
			// range.
			return ((XSInteger) value).getIntegerValue();
		case 35:
		case 52:
			return ((XSInteger) value).getLongValue();
		default:
			// Any other type, such as untyped text, is cast through the reusable holder, so the
			// holder's content is overwritten by each call.
			holder.castFrom(value);
			return holder.getDoubleValue();
		}
	}

	public static float convertToFloat(XSFloat holder, TypedValue value)
			throws TLException {
		assert (value != null && !value.isEmpty());

		switch (value.getTypeId()) {
		case 22: // float
			return ((XSFloat) value).getFloatValue();
		case 13:
		case 32:
		case 47:
		case 51:
		case 54:
			return ((XSInteger) value).getIntegerValue();
		case 35:
		case 52:
			return ((XSInteger) value).getLongValue();
		default:
			holder.castFrom(value);
			return holder.getFloatValue();
		}
	}

	public static TypedValue addUnknown(XSDouble holder, TypedValue newer,
			TypedValue older, DynamicContext context) throws TLException {
		/*
		 * Get the types of the older and newer values
		 */
		assert (older != null && !older.isEmpty());
		// The answer starts as the running total and is replaced whenever a branch promotes it to
		// a new holder.
		TypedValue answer = newer;
		int newerType = newer.getTypeId();
		int olderType = older.getTypeId();

		/*
		 * If nothing has been accumulated yet, the answer starts as a copy of
		 * the older value, promoted where needed. Otherwise both values are
		 * brought to a common type and added.
		 */
		boolean fail = false;
		boolean adjust = false;
		// The first item decides the total's starting type: untyped becomes double, integer
		// subtypes become plain integer, decimal is copied into a fresh decimal, anything else is
		// copied as is.
		if (newer.isEmpty()) {
			if (AnalysisTools.isUntyped(olderType)) {
				holder.castFrom(older);
				answer = holder.copyValue(true);
			} else if (AnalysisToolsNov2005.subClassOf(olderType, 33)) {
				answer = new XSInteger();
				answer.castFrom(context, older);
			} else if (olderType == 17) {
				answer = new XSDecimal();
				answer.castFrom(context, older);
			} else {
				answer = older.copyValue(true);
			}
		} else {
			switch (newerType) {
			case 18: // double
				if (olderType != 18) {
					// A non-double item is cast into the shared holder, which then stands in for
					// the item; the holder must not be the running total, which is the separate
					// answer object.
					fail = !cast(context, holder, older);
					older = holder;
				}
				// A NaN running total stays NaN, so further additions are skipped once it appears.
				if (!((XSDouble) answer).isNaN()) {
					Numerics.add((XSDouble) answer, (XSDouble) answer,
							(XSDouble) older);
				}
				break;
			case 22: // float
				if (olderType == 18) {
					XSDouble doubleTotal = new XSDouble();
					fail = !cast(context, doubleTotal, answer);
					answer = doubleTotal;
					if (!((XSDouble) answer).isNaN()) {
						Numerics.add((XSDouble) answer, (XSDouble) answer,
								(XSDouble) older);
					}
				} else if (AnalysisTools.isUntyped(olderType)) {
					XSDouble answerHolder = new XSDouble();
					fail |= !cast(context, holder, older);
					fail |= !cast(context, answerHolder, answer);
					// Untyped items promote a float total to double: both sides are cast to double
					// and the result replaces the answer, so the total's type can change
					// mid-sequence.
					answer = Numerics.add(answerHolder, answerHolder, holder);
					adjust = true;
				} else if (olderType != 22) {
					XSFloat doubleHolder = new XSFloat();
					fail = !cast(context, doubleHolder, older);
					if (!fail && !((XSFloat) answer).isNaN()) {
						Numerics.add((XSFloat) answer, (XSFloat) answer,
								doubleHolder);
					}
				} else if (!((XSFloat) answer).isNaN()) {
					Numerics.add((XSFloat) answer, (XSFloat) answer,
							(XSFloat) older);
				}
				break;
			case 17: // decimal
				if (olderType == 18) {
					XSDouble doubleTotal = new XSDouble();
					fail = !cast(context, doubleTotal, answer);
					adjust = true;
					answer = doubleTotal;
					Numerics.add((XSDouble) answer, (XSDouble) answer,
							(XSDouble) older);
				} else if (olderType == 22) {
					XSFloat f = new XSFloat();
					fail = !cast(context, f, answer);
					answer = f;
					adjust = true;
					Numerics.add((XSFloat) answer, (XSFloat) answer, (XSFloat) older);
				} else if (AnalysisTools.isUntyped(olderType)) {
					XSDouble doubleHolder = new XSDouble();
					fail |= !cast(context, holder, older);
					fail |= !cast(context, doubleHolder, answer);
					answer = Numerics.add(doubleHolder, doubleHolder, holder);
					adjust = true;
				} else if (!AnalysisToolsNov2005.subClassOf(olderType, 17)) {
					TypedValue decimal = new XSDecimal();
					fail = !cast(context, decimal, older);
					older = decimal;
				}
				// The decimal addition only runs when no branch has already added or switched the
				// total to double or float, and no cast failed.
				if (!fail && !adjust) {
					assert (answer instanceof XSDecimal);
					assert (older instanceof XSDecimal);
					Numerics.add((XSDecimal) answer, (XSDecimal) answer,
							(XSDecimal) older);
				}
				break;
			case 33: // integer
				if (olderType == 18) {
					XSDouble doubleTotal = new XSDouble();
					fail = !cast(context, doubleTotal, answer);
					adjust = true;
					answer = doubleTotal;
					Numerics.add((XSDouble) answer, (XSDouble) answer,
							(XSDouble) older);
				} else if (olderType == 22) {
					XSFloat floatHolder = new XSFloat();
					fail = !cast(context, floatHolder, answer);
					adjust = true;
					answer = floatHolder;
					Numerics.add((XSFloat) answer, (XSFloat) answer,
							(XSFloat) older);
				} else if (olderType == 17) {
					TypedValue decimal = new XSDecimal();
					// An integer total meeting a decimal item is widened to decimal first, so the
					// fractional part of the item is kept.
					fail = !cast(context, decimal, answer);
					answer = decimal;
				} else if (AnalysisTools.isUntyped(olderType)) {
					XSDouble doubleHolder = new XSDouble();
					fail |= !cast(context, holder, older);
					fail |= !cast(context, doubleHolder, answer);
					answer = Numerics.add(doubleHolder, doubleHolder, holder);
					adjust = true;
				} else if (!AnalysisToolsNov2005.subClassOf(olderType, 33)) {
					TypedValue integer = new XSInteger();
					fail = !cast(context, integer, older);
					older = integer;
				}
				// Integer totals reach here as XSInteger, which the asserts treat as an XSDecimal,
				// so the decimal add is reused for integers.
				if (!fail && !adjust) {
					assert (answer instanceof XSDecimal);
					assert (older instanceof XSDecimal);
					Numerics.add((XSDecimal) answer, (XSDecimal) answer,
							(XSDecimal) older);
				}
				break;
			case 16: // dayTimeDuration
				if (olderType == newerType) {
					Dates.add((XSDayTimeDuration) answer, (XSDayTimeDuration) answer,
							(XSDayTimeDuration) older); // both same
				} else {
					// Type error
					fail = true;
				}
				break;
			case 55: // yearMonthDuration
				if (olderType == newerType) {
					Dates.add((XSYearMonthDuration) answer, (XSYearMonthDuration) answer,
							(XSYearMonthDuration) older); // both same
				} else {
					// Type error
					fail = true;
				}
				break;
			default:
				fail = true;
				break;
			}
		}

		/*
		 * If fail is true, then raise an invalid type to aggregate to the
		 * context.
		 */
		if (fail) {
			// A failed cast or mismatched pair is reported through the context rather than thrown,
			// and the partly built answer is still returned.
			context.error(TypeException.invalidArgumentToAggregateFunction(
					DataTypes.NAMES[newerType].toString(),
					DataTypes.NAMES[olderType].toString()));
		}
		return answer;
	}

	/*
	 * This static method is used by the generated code.
	 */
	public static void add(XSDecimal newer, XSDecimal older) throws TLException {
		// An empty total takes the first item by value, so later additions never change the
		// child's item.
		if (newer.isEmpty()) {
			newer.castFrom(older);
		} else {
			Numerics.add(newer, newer, older);
		}
	}

	public static void add(XSDayTimeDuration newer, XSDayTimeDuration older) throws TLException {
		if (newer.isEmpty()) {
			newer.castFrom(older);
		} else {
			Dates.add(newer, newer, older);
		}
	}

	public static void add(XSYearMonthDuration newer, XSYearMonthDuration older) throws TLException {
		if (newer.isEmpty()) {
			newer.castFrom(older);
		} else {
			Dates.add(newer, newer, older);
		}
	}

	/*
	 * ********************************************************************
	 * Private Methods
	 * ********************************************************************
	 */

	/*
	 * This method returns the type of the cached result var. It is not always
	 * the same as the return type, since the return type could be untyped, in
	 * which case double is used.
	 */
	private int getCachedResultType() {
		// Untyped totals are accumulated as double.
		return (AnalysisTools.isUntyped(getType())) ? 18
				: getType();
	}

	/*
	 * The sum function takes the item from the stack and adds it into the
	 * cached result variable. Double and float are added as primitives; other
	 * unknown types go through addUnknown().
	 */
	private void sum(ByteCodeOutputStream o) {
		switch (getType()) {
		case 16: // dayTimeDuration
			o.load(m_cachedResultVar);
			o.swap();
			o.checkCast("Adding " + getLexicalForm(),
					XMLTypes.XDT_DAY_TIME_DURATION);
			o.invoke(ADD_DTDS);
			break;
		case 55: // yearMonthDuration
			o.load(m_cachedResultVar);
			o.swap();
			o.checkCast("Adding " + getLexicalForm(),
					XMLTypes.XDT_YEAR_MONTH_DURATION);
			o.invoke(ADD_YMDS);
			break;
		case 17: // decimal
			o.load(m_cachedResultVar);
			o.swap();
			o.checkCast("Adding " + getLexicalForm(), XMLTypes.XS_DECIMAL);
			o.invoke(ADD_DECIMAL);
			break;
		case 13:
		case 32:
		case 33:
		case 35:
		case 38:
		case 41:
		case 42:
		case 45:
		case 47:
		case 51:
		case 52:
		case 53:
		case 54:
			o.load(m_cachedResultVar);
			o.swap();
			o.checkCast("Adding " + getLexicalForm(), XMLTypes.XS_INTEGER);
			o.invoke(ADD_DECIMAL);
			break;
		case 22: // float
			// Float items are converted to a primitive float and added with fadd, so the running
			// total never allocates per item.
			o.load(m_upcastVar);
			o.swap();
			o.invoke(CONVERT_TO_FLOAT);
			o.load(m_cachedResultVar);
			o.write(ByteCode.FADD);
			o.store(m_cachedResultVar);
			break;
		case 18: // double
			o.load(m_upcastVar);
			o.swap();
			o.invoke(CONVERT_TO_DOUBLE);
			o.load(m_cachedResultVar);
			o.write(ByteCode.DADD);
			o.store(m_cachedResultVar);
			break;
		default:
			// The stack is rearranged to holder, item, total, context to match addUnknown's
			// parameter order, and its returned object replaces the total because the type may
			// change. Types with no upcast holder (strings, dates) pass none.
			if (m_upcastVar != null) o.load(m_upcastVar); else o.push((Object) null);
			o.swap();
			o.load(m_cachedResultVar);
			o.swap();
			o.load(XQueryClassInstance.DYNAMIC_INDEX);
			o.invoke(ADD_UNKNOWN);
			o.store(m_cachedResultVar);
			break;
		}
	}

	/*
	 * This method returns the type to which to upcast, or -1 if no such number
	 * exists.
	 */
	private int getUpcastType() {
		// Untyped type ids 1 through 5 upcast through a double holder; double and float use a
		// holder of their own type; all other types need none.
		switch (getType()) {
		case 18: // double
		case 22: // float
			return getType();
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return 18;
		default:
			return -1;
		}
	}

	/*
	 * This method creates the cached result variable, taking into account the
	 * actual type of the return value.
	 */
	private VarReference createCachedResultVar(CompilerCache cache) {
		switch (getType()) {
		case 13:
		case 32:
		case 33:
		case 35:
		case 38:
		case 41:
		case 42:
		case 45:
		case 47:
		case 51:
		case 52:
		case 53:
		case 54:
			return VarReference.create(33, cache);
		case 17: // decimal
			return VarReference.create(17, cache);
		case 22: // float
			return VarReference.create(ClassInfo.PRIMITIVE_FLOAT, cache);
		case 18: // double
			return VarReference.create(ClassInfo.PRIMITIVE_DOUBLE, cache);
		default:
			return VarReference.create(getCachedResultType(), cache);
		}
	}

	/*
	 * Populate the cached result variable with the correct zero. How to deal
	 * with this depends on the cached result type. Passing a boolean parameter
	 * allows this method to be used to do both preamble and reset.
	 */
	private void populateCachedResultVar(ByteCodeOutputStream o, boolean preamble) {
		switch (getType()) {
		case 18: // double
			o.write(ByteCode.DCONST_0);
			o.store(m_cachedResultVar);
			break;
		case 22: // float
			o.write(ByteCode.FCONST_0);
			o.store(m_cachedResultVar);
			break;
		default:
			// In the preamble the object total is freshly created, so only reset needs to empty
			// it.
			if (!preamble) {
				o.load(m_cachedResultVar);
				o.invoke(XMLTypes.MAKE_EMPTY);
			}
			break;
		}
	}

	/**
	 * This method does the tricky business of knocking the from value into the
	 * shape of type, and hopefully succeeding.
	 * 
	 * @param dc
	 *            the DynamicContext. Normally, it is used for the error
	 *            handling.
	 * @param holder
	 *            the holder used to perform the conversion.
	 * @param value
	 *            the value to convert from.
	 * @return true if the cast is successful.
	 */
	private static boolean cast(DynamicContext dc, TypedValue holder,
			TypedValue value) {
		boolean fail = false;
		int type = holder.getTypeId();
		int valueType = value.getTypeId();
		// The cast is only tried for untyped input, a subtype of the target, or numeric to
		// numeric; duration and other pairs fail without calling castFrom, and castFrom errors
		// also count as failure.
		if (AnalysisTools.isUntyped(valueType)
				|| AnalysisToolsNov2005.subClassOf(valueType, type)
				|| AnalysisToolsNov2005.isNumeric(valueType)
				&& AnalysisToolsNov2005.isNumeric(type)) {
			try {
				holder.castFrom(dc, value);
			} catch (TLException tle) {
				fail = true;
			}
		} else {
			fail = true;
		}
		return !fail;
	}

	/*
	 * This method performs the necessary conversion from the cached value into
	 * the return. The final value is in the resultVar.
	 */
	private void convert(ByteCodeOutputStream o) {
		switch (getType()) {
		case 18: // double
			o.load(m_resultVar);
			// A double occupies two stack slots, so the holder is brought under the double with
			// dupX2 and the duplicate popped; a plain swap, as used for float, cannot move a
			// category-2 value.
			o.dupX2();
			o.pop();
			o.invoke(XMLTypes.ATTACH_DOUBLE);
			break;
		case 22: // float
			o.load(m_resultVar);
			o.swap();
			o.invoke(XMLTypes.ATTACH_FLOAT);
			break;
		default:
			o.push(true);
			o.invoke(XMLTypes.COPY_VALUE);
			if (!AnalysisTools.isUntyped(getType())) {
				o.checkCast("Converting " + getLexicalForm(),
						XMLTypes.getClassInfo(getType()));
			}
			o.store(m_resultVar);
			break;
		}
	}
}
