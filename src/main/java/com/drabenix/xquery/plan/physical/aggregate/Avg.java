/*
 * Builds JVM bytecode that computes the average of the items a provider yields. The bytecode keeps
 * a running sum and a count in generated locals, then divides the sum by the count at the end. The
 * static type id of the provider picks the sum's form when the code is generated: a primitive
 * float or double, an XSDecimal or duration object updated in place by the static add helpers, or
 * any typed value that addUnknown combines at run time. setup must run first, because it creates
 * every local that preamble, render, reset and push use. preamble zeroes the counter and loads the
 * scale once. render emits the counting loop, and divide emits the final division, or an empty
 * result when no item was counted.
 */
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
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Avg extends AbstractProvider {

    /**
     * Source of the items; isSingleton on it chooses between copying its single value and emitting
     * the counting loop.
     */
    private final Provider m_provider;
    /**
     * Holds the final average (null until the first evaluation); push and the tail of render load
     * it.
     */
    private VarReference m_resultVar;
    /**
     * Running sum, a primitive double or float local for types 18 and 22, an object of type 17 for
     * the decimal group, otherwise a typed value of getCachedResultType().
     */
    private VarReference m_cachedResultVar;
    /**
     * Number of items added so far; divide treats zero as an empty input and emits an empty result
     * instead of dividing.
     */
    private VarReference m_counterVar;
    /**
     * Scratch typed value, created only when getUpcastType() is not -1. It is the cast target for
     * convertToDouble/convertToFloat, the targetDouble of addUnknown, and the holder that the
     * float or double quotient is attached to.
     */
    private VarReference m_upcastVar;
    /**
     * Significant-digit count taken from the dynamic context and passed to the decimal and
     * duration divisions; null for types 18 and 22.
     */
    private VarReference m_scaleVar;

    public static final ClassInfo CLASS = new ClassInfo(Avg.class);
    /**
     * These descriptors let generated code call the static helpers below, so their parameter and
     * return types must match the Java signatures exactly.
     */
    public static final MethodInfo CONVERT_TO_DOUBLE = new MethodInfo(CLASS, "convertToDouble", new Class[]{XSDouble.class, TypedValue.class}, double.class);
    public static final MethodInfo CONVERT_TO_FLOAT = new MethodInfo(CLASS, "convertToFloat", new Class[]{XSFloat.class, TypedValue.class}, float.class);
    public static final MethodInfo DIVIDE_UNKNOWN = new MethodInfo(CLASS, "divideUnknown", new Class[]{TypedValue.class, int.class, int.class}, TypedValue.class);

    /**
     * Adds the given value to the cached result when the type cannot be
     * determined at compile time.  If the cached result is empty the value
     * becomes the result (untypedAtomic as a double, decimal subtypes as a
     * decimal).  Otherwise both values are brought to a common numeric type and
     * added; durations must have the same type as the cached result.  Any other
     * combination is reported as an error.
     */
    public static final MethodInfo ADD_UNKNOWN = new MethodInfo(CLASS, "addUnknown", new Class[]{XSDouble.class, TypedValue.class, TypedValue.class, DynamicContext.class}, TypedValue.class);

    /**
     * Three overloads of add, one per accumulator class; sum picks one from the static type, and
     * each updates the sum object in place, so they return void.
     */
    public static final MethodInfo ADD_DECIMAL = new MethodInfo(CLASS, "add", new Class[]{XSDecimal.class, XSDecimal.class}, void.class);
    public static final MethodInfo ADD_YMDS = new MethodInfo(CLASS, "add", new Class[]{XSYearMonthDuration.class, XSYearMonthDuration.class}, void.class);
    public static final MethodInfo ADD_DTDS = new MethodInfo(CLASS, "add", new Class[]{XSDayTimeDuration.class, XSDayTimeDuration.class}, void.class);

    public Avg(XQueryExpression expr, Provider provider) {
        super(expr);

        m_provider = provider;
        // render calls setEntryPoint(out, compilerCache) after resetting the provider.
        m_setsEntryPoint = true;
    }

    public final void render(QNameTable qNameTable, OutputSequence outputSequence, int level)
            throws TLException {
        outputSequence.storeElement(1,
                Physical.NAMESPACE_PREFIX,
                qNameTable.get("http://www.rainingdata.com/xquery/physical-plan", "avg"),
                level,
                null,
                true);
    }

    public final short getStackUsage() {
        return 0;
    }

    /**
     * A provider that streams items goes through the loop in render and reports a net change of
     * -1; a singleton provider is copied straight into m_resultVar.
     */
    public final short getStackNetUsage() {
        return m_provider.isSingleton() ? 0 : (short) -1;
    }

    /**
     * m_upcastVar and m_scaleVar are created only for the types that use them; all the locals must
     * exist before preamble or render refer to them.
     */
    public final void setup(CompilerCache cache) {
        super.setup(cache);

        int upcastType = getUpcastType();
        m_upcastVar = (upcastType >= 0) ? VarReference.create(upcastType, cache) : null;

        m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, cache);
        m_counterVar = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
        m_cachedResultVar = createCachedResultVar(cache);

        // Doubles and floats need no scale
        m_scaleVar = isDecimalScaleRequired() ? VarReference.create(ClassInfo.PRIMITIVE_INT, cache) : null;
    }

    public final ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                               ByteCodeOutputStream out) {
        // A null result marks that no evaluation has stored an average yet.
        out.push(null);
        out.store(m_resultVar);

        out.push(0);
        out.store(m_counterVar);

        // With initialize=true only the primitive sums get a zero; an object sum is left as
        // created.
        populateCachedResultVar(out, true);

        if (m_scaleVar != null) {
            // The scale is read once per preamble from the dynamic context, not once per item.
            out.load(XQueryClassInstance.DYNAMIC_INDEX);
            out.invoke(BaseContext.GET_SIGNIFICANT_DIGITS);
            out.store(m_scaleVar);
        }

        return out;
    }

    public final ByteCodeOutputStream render(CompilerCache compilerCache,
                                             ByteCodeOutputStream out) {
        // Registering as an initializer is how preamble gets emitted for this node.
        compilerCache.addInitializer(this);

        if (m_provider.isSingleton()) {
            out.push(true); // make a fresh copy since we're going to cache the result
            out.invoke(XMLTypes.COPY_VALUE);
            out.store(m_resultVar);
        } else {
            // The value tested here ends the loop when it is zero and jumps to label1. Each
            // nonzero pass counts one item, fetches its typed value and folds it into the sum. The
            // GOTO and takeControl then hand control back to the provider for the next item.
            out.write(ByteCode.IFEQ);
            int label1 = out.leap();
            {
                // increment counter
                out.increment(m_counterVar, 1);

                // add value to cached result
                out.invoke(XMLTypes.GET_TYPED_VALUE);
                sum(out);

                out.write(ByteCode.GOTO);
            }
            m_provider.takeControl(out);

            out.land(label1);
            {
                // Drops the value still on the stack when the loop exits, before the division is
                // emitted.
                out.write(ByteCode.POP);

                // divide result by counter
                divide(out);
            }
        }

        // Resetting the provider lets a later evaluation restart the input sequence from its first
        // item.
        m_provider.reset(compilerCache, out);

        setEntryPoint(out, compilerCache);

        // return result
        out.load(m_resultVar);

        // generate byte code
        return out;
    }

    public final void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream out) {
        // do nothing
    }

    /**
     * Restarts counter and sum for a new evaluation; m_resultVar is left alone because the next
     * render overwrites it.
     */
    public final void reset(CompilerCache compilerCache, ByteCodeOutputStream out) {
        out.push(0);
        out.store(m_counterVar);

        populateCachedResultVar(out, false);
    }

    /**
     * An average always yields a single value, possibly empty, even over a streaming provider.
     */
    public final boolean isSingleton() {
        return true;
    }

    public final void push(CompilerCache compilerCache,
                           ByteCodeOutputStream out) {
        out.load(m_resultVar);
    }

    /**
     * Every per-type switch in this class (sum, divide, the local setup) keys off the provider's
     * static type.
     */
    public final int getType() {
        return m_provider.getType();
    }

    /**
     * Reads the item as a primitive double without casting when possible: float and double ids
     * through their own getters, and ids held as XSInteger through the int or long getter. Any
     * other id is cast into cachedResult, which is really the m_upcastVar scratch passed by sum,
     * and read back. Example: a float item 1.5f returns 1.5.
     */
    public static double convertToDouble(XSDouble cachedResult, TypedValue typedValue)
            throws TLException {
        assert (typedValue != null) && !typedValue.isEmpty();

        switch (typedValue.getTypeId()) {
            case 22:
                return ((XSFloat) typedValue).getFloatValue();

            case 18:
                return ((XSDouble) typedValue).getDoubleValue();

            case 13:
            case 32:
            case 47:
            case 51:
            case 54:
                return ((XSInteger) typedValue).getIntegerValue();

            case 35:
            case 52:
                return ((XSInteger) typedValue).getLongValue();

            default:
                cachedResult.castFrom(typedValue);
                return cachedResult.getDoubleValue();
        }
    }

    /**
     * Same fast paths as convertToDouble but without a double branch, so a double item goes
     * through castFrom into the float scratch.
     */
    public static float convertToFloat(XSFloat cachedResult, TypedValue typedValue) throws TLException {
        assert (typedValue != null) && !typedValue.isEmpty();

        switch (typedValue.getTypeId()) {
            case 22:
                return ((XSFloat) typedValue).getFloatValue();

            case 13:
            case 32:
            case 47:
            case 51:
            case 54:
                return ((XSInteger) typedValue).getIntegerValue();

            case 35:
            case 52:
                return ((XSInteger) typedValue).getLongValue();

            default:
                cachedResult.castFrom(typedValue);
                return cachedResult.getFloatValue();
        }
    }

    public static TypedValue addUnknown(XSDouble targetDouble, TypedValue cachedResult,
                                        TypedValue typedValue, DynamicContext dynamicContext) throws TLException {
        assert (typedValue != null) && !typedValue.isEmpty();

        // Returns the new sum, which the generated code stores back into m_cachedResultVar; for
        // durations this is the same object, updated in place.
        TypedValue result = cachedResult;
        int cachedResultTypeID = cachedResult.getTypeId();
        int typedValueTypeID = typedValue.getTypeId();

        // By default, do not throw an error
        boolean thrownError = false;

        if (cachedResult.isEmpty()) {
            // The cached result is empty
            if (AnalysisTools.isUntyped(typedValueTypeID)) {
                targetDouble.castFrom(typedValue);
                // The copy keeps the sum from sharing targetDouble, which later calls reuse as a
                // cast scratch.
                result = targetDouble.copyValue(true); // insure that result is cached on primitive double
            } else if (AnalysisToolsNov2005.subClassOf(typedValueTypeID, 17)) {
                result = new XSDecimal();
                result.castFrom(dynamicContext, typedValue);
            } else {
                result = typedValue.copyValue(true);
            }
        } else {
            // Bring both values to a common type and add them
            switch (cachedResultTypeID) {
                // A decimal sum is promoted when the item is a double (id 18), a float (id 22) or
                // has id 4; those branches break out early. Otherwise a non-decimal item is cast
                // to decimal and the two are added as decimals. Example: a sum of 2.5 plus a
                // double 1.0 gives a double 3.5, so every later item takes case 18.
                case 17:
                    if (typedValueTypeID == 18) {
                        // cast the cached result to a double
                        thrownError = !cast(dynamicContext, targetDouble, cachedResult);
                        result = targetDouble.copyValue(true);

                        // add the typed value to the cachedResult as doubles
                        Numerics.add((XSDouble) result, (XSDouble) result, (XSDouble) typedValue);
                        break;
                    } else if (typedValueTypeID == 22) {
                        // cast the cached result to a float
                        TypedValue targetFloat = new XSFloat();
                        thrownError = !cast(dynamicContext, targetFloat, cachedResult);
                        result = targetFloat;

                        // add the typed value to the cachedResult as floats
                        Numerics.add((XSFloat) result, (XSFloat) result, (XSFloat) typedValue);
                        break;
                    } else if (typedValueTypeID == 4) {
                        thrownError = !cast(dynamicContext, targetDouble, cachedResult);
                        result = targetDouble.copyValue(true);

                        // Insure that untyped no represented as single but as a double
                        thrownError = !cast(dynamicContext, targetDouble, typedValue);
                        typedValue = targetDouble;

                        // Once the sum is NaN it stays NaN, so the addition is skipped.
                        if (!((XSDouble) result).isNaN()) {
                            Numerics.add((XSDouble) result, (XSDouble) result, (XSDouble) typedValue);
                        }
                        break;
                    } else if (!AnalysisToolsNov2005.subClassOf(typedValueTypeID, 17)) {
                        // convert the typedValue to a decimal
                        TypedValue targetDecimal = new XSDecimal();
                        thrownError = !cast(dynamicContext, targetDecimal, typedValue);
                        typedValue = targetDecimal;
                    }

                    // Reached only when the item already derives from type 17 or was just cast to
                    // XSDecimal, which the asserts record.
                    if (!thrownError) {
                        assert result instanceof XSDecimal;
                        assert typedValue instanceof XSDecimal;

                        // add the typed value and the cached as decimals
                        Numerics.add((XSDecimal) result, (XSDecimal) result, (XSDecimal) typedValue);
                    }
                    break;

                // Durations add only to a sum of exactly the same duration type; any mix is
                // reported as an invalid argument.
                case 55:
                    if (typedValueTypeID == cachedResultTypeID) {
                        Dates.add((XSYearMonthDuration) cachedResult,
                                (XSYearMonthDuration) cachedResult,
                                (XSYearMonthDuration) typedValue);
                    } else {
                        thrownError = true;
                    }
                    break;

                case 16:
                    if (typedValueTypeID == cachedResultTypeID) {
                        Dates.add((XSDayTimeDuration) cachedResult,
                                (XSDayTimeDuration) cachedResult,
                                (XSDayTimeDuration) typedValue);
                    } else {
                        thrownError = true;
                    }
                    break;

                // Any item that is not a double is cast into the shared targetDouble, which the
                // next call overwrites.
                case 18:
                    if (typedValueTypeID != 18) {
                        thrownError = !cast(dynamicContext, targetDouble, typedValue);
                        typedValue = targetDouble;
                    }

                    if (!((XSDouble) result).isNaN()) {
                        Numerics.add((XSDouble) result, (XSDouble) result, (XSDouble) typedValue);
                    }
                    break;

                // A float sum becomes double for a double item or an id 4 item; any other
                // non-float item is cast to float; a float item is added as is.
                case 22:
                    if (typedValueTypeID == 18) {
                        thrownError = !cast(dynamicContext, targetDouble, cachedResult);
                        result = targetDouble.copyValue(true);

                        if (!((XSDouble) result).isNaN()) {
                            Numerics.add((XSDouble) result, (XSDouble) result, (XSDouble) typedValue);
                        }
                        break;
                    } else if (typedValueTypeID == 4) {
                        thrownError = !cast(dynamicContext, targetDouble, cachedResult);
                        result = targetDouble.copyValue(true);

                        // Insure that untyped no represented as single but as a double
                        thrownError = !cast(dynamicContext, targetDouble, typedValue);
                        typedValue = targetDouble;

                        if (!((XSDouble) result).isNaN()) {
                            Numerics.add((XSDouble) result, (XSDouble) result, (XSDouble) typedValue);
                        }
                        break;
                    } else if (typedValueTypeID != 22) {
                        // convert the typedValue to a float
                        TypedValue targetFloat = new XSFloat();
                        thrownError = !cast(dynamicContext, targetFloat, typedValue);
                        typedValue = targetFloat;

                        if (!thrownError && !((XSFloat) result).isNaN()) {
                            Numerics.add((XSFloat) result, (XSFloat) result, (XSFloat) typedValue);
                        }
                        break;
                    }

                    if (!((XSFloat) result).isNaN()) {
                        Numerics.add((XSFloat) result, (XSFloat) result, (XSFloat) typedValue);
                    }
                    break;

                // Any other sum type cannot be averaged, so the pair is reported.
                default:
                    thrownError = true;
                    break;
            }
        }

        // Casting and type errors are collected in thrownError and reported once, naming both type
        // ids through DataTypes.NAMES.
        if (thrownError) {
            dynamicContext.error(TypeException.invalidArgumentToAggregateFunction(DataTypes.NAMES[cachedResultTypeID].toString(), DataTypes.NAMES[typedValueTypeID].toString()));
        }

        return result;
    }

    /**
     * Divides a sum whose type is known only at run time by the item count, using scale for
     * durations and decimals. Doubles and floats get the quotient attached in place. Example: a
     * double 7.0 with divisor 2 becomes 3.5. divide calls this only after checking that the
     * counter is not zero.
     */
    public static TypedValue divideUnknown(TypedValue scratch, int divisor, int scale) {
        TypedValue result = scratch;

        switch (scratch.getTypeId()) {
            case 16:
                result = Dates.divide((XSDayTimeDuration) scratch, (XSDayTimeDuration) scratch, divisor, scale);
                break;

            case 55:
                result = Dates.divide((XSYearMonthDuration) scratch, (XSYearMonthDuration) scratch, divisor, scale);
                break;

            case 13:
            case 17:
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
                result = Numerics.divide((XSDecimal) scratch, divisor, scale);
                break;

            case 18:
                ((XSDouble) result).attach(((XSDouble) scratch).getDoubleValue() / divisor);
                break;

            case 22:
                ((XSFloat) result).attach(((XSFloat) scratch).getFloatValue() / divisor);
                break;

            default:
                assert false;
                break;
        }

        // Returns a fresh copy so the result is not the same object as the sum, which reset later
        // empties.
        return result.copyValue(true);
    }

    /**
     * An empty scratch means this is the first item, so the value is cast in; later items are
     * added in place, keeping the sum in m_cachedResultVar.
     */
    public static void add(XSDecimal scratch, XSDecimal typedValue) throws TLException {
        if (scratch.isEmpty()) {
            scratch.castFrom(typedValue);
        } else {
            Numerics.add(scratch, scratch, typedValue);
        }
    }

    /**
     * Same first-item and in-place rule as the decimal overload, for day-time durations.
     */
    public static void add(XSDayTimeDuration scratch, XSDayTimeDuration typedValue) throws TLException {
        if (scratch.isEmpty()) {
            scratch.castFrom(typedValue);
        } else {
            Dates.add(scratch, scratch, typedValue);
        }
    }

    /**
     * Same first-item and in-place rule as the decimal overload, for year-month durations.
     */
    public static void add(XSYearMonthDuration scratch, XSYearMonthDuration typedValue) throws TLException {
        if (scratch.isEmpty()) {
            scratch.castFrom(typedValue);
        } else {
            Dates.add(scratch, scratch, typedValue);
        }
    }

    private int getCachedResultType() {
        int typeID = getType();
        // An untyped static type is summed as a double, matching the double scratch getUpcastType
        // chooses for the same ids.
        return AnalysisTools.isUntyped(typeID) ? 18 : typeID;
    }

    /**
     * Expects the item's typed value on the stack and consumes it. The object branches call a void
     * add, and the primitive and default branches store their result, so no value remains on the
     * stack.
     */
    private void sum(ByteCodeOutputStream out) {
        switch (getType()) {
            case 13:
            case 17:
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
                out.load(m_cachedResultVar);
                // The swap makes the stack (sum, item), the argument order that the add overloads
                // take.
                out.write(ByteCode.SWAP);
                out.checkCast(getLexicalForm(), XMLTypes.XS_DECIMAL);
                out.invoke(ADD_DECIMAL);
                break;

            case 18:
                // Stack becomes (scratch, item) for convertToDouble, whose double result is then
                // added to the primitive sum, so no object is allocated per item.
                out.load(m_upcastVar);
                out.write(ByteCode.SWAP);
                out.invoke(CONVERT_TO_DOUBLE);

                // Add the cached result by the local typed value
                out.load(m_cachedResultVar);
                out.write(ByteCode.DADD);

                // store cache
                out.store(m_cachedResultVar);
                break;

            case 22:
                out.load(m_upcastVar);
                out.write(ByteCode.SWAP);
                out.invoke(CONVERT_TO_FLOAT);

                // Add the cached result by the local typed value
                out.load(m_cachedResultVar);
                out.write(ByteCode.FADD);

                // store cache
                out.store(m_cachedResultVar);
                break;

            case 55:
                out.load(m_cachedResultVar);
                out.write(ByteCode.SWAP);
                out.checkCast(getLexicalForm(), XMLTypes.XDT_YEAR_MONTH_DURATION);
                out.invoke(ADD_YMDS);
                break;

            case 16:
                out.load(m_cachedResultVar);
                out.write(ByteCode.SWAP);
                out.checkCast(getLexicalForm(), XMLTypes.XDT_DAY_TIME_DURATION);
                out.invoke(ADD_DTDS);
                break;

            default:
                // The two swaps order the stack as (scratch, sum, item) and the dynamic context is
                // pushed last, matching the addUnknown parameters.
                out.load(m_upcastVar);
                out.write(ByteCode.SWAP);

                out.load(m_cachedResultVar);
                out.write(ByteCode.SWAP);

                // Add the cached result by the local typed value
                out.load(XQueryClassInstance.DYNAMIC_INDEX);
                out.invoke(ADD_UNKNOWN);

                // store cache
                out.store(m_cachedResultVar);
                break;
        }
    }

    /**
     * Runs once after the loop. A zero counter stores an empty result; otherwise the sum and
     * counter are pushed and divided by the type-specific branch. Each branch leaves one typed
     * value that is copied into m_resultVar.
     */
    private void divide(ByteCodeOutputStream out) {
        // If the counter is not zero then....
        out.load(m_counterVar);
        out.write(ByteCode.IFEQ);
        int label1 = out.leap();
        {
            // divide existing values by counter
            out.load(m_cachedResultVar);
            out.load(m_counterVar);

            switch (getType()) {
                // I2F then FDIV leave the float quotient. Loading the scratch and then DUP_X1 and
                // SWAP give (scratch, scratch, quotient), so ATTACH_FLOAT consumes one scratch
                // reference and the quotient and leaves the other scratch reference for the copy.
                case 22:
                    // Convert the counter to a float
                    out.write(ByteCode.I2F);

                    // divide and attach to the upcast value
                    out.write(ByteCode.FDIV);
                    out.load(m_upcastVar);
                    out.write(ByteCode.DUP_X1);
                    out.write(ByteCode.SWAP);
                    out.invoke(XMLTypes.ATTACH_FLOAT);
                    break;

                case 18:
                    // Convert the counter to a double
                    out.write(ByteCode.I2D);

                    // divide and attach to the upcast value
                    out.write(ByteCode.DDIV);
                    out.load(m_upcastVar);
                    // The double quotient takes two stack slots, so DUP, DUP2_X2 and POP2 stand in
                    // for the DUP_X1 and SWAP of the float branch and leave (scratch, scratch,
                    // quotient) for ATTACH_DOUBLE.
                    out.write(ByteCode.DUP);
                    out.write(ByteCode.DUP2_X2);
                    out.write(ByteCode.POP2);
                    out.invoke(XMLTypes.ATTACH_DOUBLE);
                    break;

                case 16:
                    // Rearrange the cached result and counter
                    out.write(ByteCode.SWAP);
                    out.write(ByteCode.DUP_X1);
                    out.write(ByteCode.SWAP);

                    // divide and store
                    out.load(m_scaleVar);
                    out.invoke(Dates.DIVIDE_DTD_BY_INT);
                    break;

                case 55:
                    // Rearrange the cached result and counter
                    out.write(ByteCode.SWAP);
                    out.write(ByteCode.DUP_X1);
                    out.write(ByteCode.SWAP);

                    // divide and store
                    out.load(m_scaleVar);
                    out.invoke(Dates.DIVIDE_YMD_BY_INT);
                    break;

                case 13:
                case 17:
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
                    // The decimal quotient is rounded to the scale loaded in preamble.
                    out.load(m_scaleVar);
                    out.invoke(Numerics.DIVIDE_DECIMAL_BY_INT);
                    break;

                default:
                    out.load(m_scaleVar);
                    // The type is only known at run time, so divideUnknown chooses the division
                    // from the sum's actual type id.
                    out.invoke(DIVIDE_UNKNOWN);
                    break;
            }

            out.push(true); // make a fresh copy since we're going to cache result
            out.invoke(XMLTypes.COPY_VALUE);
            out.store(m_resultVar);

            // Skips the empty-result branch after a successful division.
            out.write(ByteCode.GOTO);
            int label2 = out.leap();
            {
                // land here
                out.land(label1);
                {
                    // return empty
                    pushEmpty(out);
                    out.store(m_resultVar);
                }

                // land here
                out.land(label2);
            }
        }
    }

    /**
     * Ids 1 to 5 get a double scratch; ids 18 and 22 get a scratch of their own type; every other
     * id returns -1, and no scratch is created.
     */
    private int getUpcastType() {
        int typeID = -1;
        switch (getType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                typeID = 18;
                break;

            case 22:
            case 18:
                typeID = getType();
                break;
        }

        return typeID;
    }

    /**
     * Every id in the decimal group sums into one object of type 17, the type ADD_DECIMAL expects.
     * Ids 18 and 22 sum in primitive locals, and all others use getCachedResultType().
     */
    private VarReference createCachedResultVar(CompilerCache cache) {
        VarReference cachedResultVar;
        switch (getType()) {
            case 13:
            case 17:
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
                cachedResultVar = VarReference.create(17, cache);
                break;

            case 18:
                cachedResultVar = VarReference.create(ClassInfo.PRIMITIVE_DOUBLE, cache);
                break;

            case 22:
                cachedResultVar = VarReference.create(ClassInfo.PRIMITIVE_FLOAT, cache);
                break;

            default:
                cachedResultVar = VarReference.create(getCachedResultType(), cache);
                break;
        }
        return cachedResultVar;
    }

    /**
     * Primitive sums restart at zero in preamble and reset. An object sum is emptied only on
     * reset; the add helpers and addUnknown treat an empty sum as "no item yet", so emptying
     * restarts the sum without knowing its type.
     */
    private void populateCachedResultVar(ByteCodeOutputStream out, boolean initialize) {
        switch (getType()) {
            case 18:
                // Set the default value for doubles
                out.write(ByteCode.DCONST_0);
                out.store(m_cachedResultVar);
                break;

            case 22:
                // Set the default value for floats
                out.write(ByteCode.FCONST_0);
                out.store(m_cachedResultVar);
                break;

            default:
                // Empty the cached result on reset
                if (!initialize) {
                    out.load(m_cachedResultVar);
                    out.invoke(XMLTypes.MAKE_EMPTY);
                }
                break;
        }
    }

    /**
     * Float and double sums live in primitives, with no object to empty, so a new value of the
     * static type is pushed. Other types empty the sum object and leave one reference (kept by the
     * DUP) for the store into m_resultVar.
     */
    private void pushEmpty(ByteCodeOutputStream out) {
        switch (getType()) {
            case 18:
            case 22:
                out.push(getType());
                out.invoke(XMLTypes.TYPED_VALUE_FOR);
                break;

            default:
                // Push the emptied cached result
                out.load(m_cachedResultVar);
                out.write(ByteCode.DUP);
                out.invoke(XMLTypes.MAKE_EMPTY);
                break;
        }
    }

    /**
     * The scale is loaded for every type except 18 and 22, because the decimal, duration and
     * divideUnknown paths all take it.
     */
    private boolean isDecimalScaleRequired() {
        boolean isDecimalScaleRequired;
        switch (getType()) {
            case 18:
            case 22:
                isDecimalScaleRequired = false;
                break;

            default:
                isDecimalScaleRequired = true;
                break;
        }
        return isDecimalScaleRequired;
    }

    /**
     * Casts only an untyped source, a source derived from the target type, or a source and target
     * that are both numeric. Any other pair, or a castFrom failure, returns false instead of
     * throwing, so addUnknown can report the pair through thrownError.
     */
    private static boolean cast(DynamicContext dynamicContext, TypedValue target, TypedValue source) {
        boolean result = true;
        int targetTypeID = target.getTypeId();
        int sourceTypeID = source.getTypeId();
        if (AnalysisTools.isUntyped(sourceTypeID) || AnalysisToolsNov2005.subClassOf(sourceTypeID, targetTypeID) || (AnalysisToolsNov2005.isNumeric(sourceTypeID) && AnalysisToolsNov2005.isNumeric(targetTypeID))) {
            try {
                target.castFrom(dynamicContext, source);
            } catch (TLException e) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
