/*
 * Generates bytecode that converts one argument between XQuery values and plain Java objects, in
 * the direction chosen at construction. Three parallel static tables, indexed by basic type, give
 * the Java class for each type, the attach method that wraps a Java object into an XQuery value,
 * and the convertObject method that unwraps one. A fourth table gives the XQuery class that
 * outputs produce. Single values are converted in place on the operand stack, while sequences go
 * through a wrapper object held in a local variable. setup allocates those locals, the preambles
 * build the wrappers, the render methods emit the per-value conversion and outputCleanup finishes
 * an output sequence.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSByte;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSHexBinary;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSList;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSShort;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSUnsignedByte;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xml.types.XSUnsignedShort;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.JavaUtil;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.ConversionHelper;
import com.drabenix.xquery.java.InputSequenceIterator;
import com.drabenix.xquery.java.IteratorInputSequence;
import com.drabenix.xquery.plan.physical.Provider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * Performs conversions between the datamodel and object datamodel.
 */
public class ObjectArgumentConverter extends AbstractArgumentConverter {
    /** Type of argument which is being converted. */
    private final int m_basicType;
    /** Local variable index of the work object. */
    private VarReference m_workIndex;
    /** Index of the type variable, if necessary. */
    private VarReference m_typeIndex;

    /** Mapping between basic types and conversion types for inputs. */
    public static final ClassInfo[] CONVERSION_TABLE = new ClassInfo[DataTypes.NAMES.length];
    static {
        // Per slot, the Java class that a single value of that basic type is converted to, read by
        // getConversionClass. Slots never assigned here, such as 0 and 34, stay null.
        CONVERSION_TABLE[1] = JavaLang.STRING;
        CONVERSION_TABLE[2] = JavaLang.STRING;
        CONVERSION_TABLE[3] = JavaLang.STRING;
        CONVERSION_TABLE[4] = JavaLang.STRING;
        CONVERSION_TABLE[5] = JavaLang.STRING;
        CONVERSION_TABLE[10] = JavaLang.STRING;
        CONVERSION_TABLE[11] = ClassInfo.BYTE_ARRAY;
        CONVERSION_TABLE[12] = JavaLang.BOOLEAN;
        CONVERSION_TABLE[13] = JavaLang.BYTE;
        CONVERSION_TABLE[14] = JavaUtil.CALENDAR;
        // Alias entries copy a slot that must already be filled, so 15 has to follow 14, and every
        // copy of 11, 15, 20 or 33 has to follow its source. Moving a copy above its source would
        // store null.
        CONVERSION_TABLE[15] = CONVERSION_TABLE[14];
        CONVERSION_TABLE[16] = JavaLang.STRING;
        CONVERSION_TABLE[17] = new ClassInfo(BigDecimal.class);
        CONVERSION_TABLE[18] = JavaLang.DOUBLE;
        CONVERSION_TABLE[19] = JavaLang.STRING;
        CONVERSION_TABLE[20] = JavaLang.STRING_ARRAY;
        CONVERSION_TABLE[21] = JavaLang.STRING;
        CONVERSION_TABLE[22] = JavaLang.FLOAT;
        // Slots 23 to 27 and 49 share slot 15's Calendar class, which matches the Calendar
        // parameter of their attach methods and the Calendar return of their convertObject
        // methods.
        CONVERSION_TABLE[23] = CONVERSION_TABLE[15];
        CONVERSION_TABLE[24] = CONVERSION_TABLE[15];
        CONVERSION_TABLE[25] = CONVERSION_TABLE[15];
        CONVERSION_TABLE[26] = CONVERSION_TABLE[15];
        CONVERSION_TABLE[27] = CONVERSION_TABLE[15];
        // Slot 28 shares slot 11's byte[] class, and slots 31 and 40 share slot 20's String[].
        // getReturnDimension lists exactly these five array-valued slots, so a new array-typed
        // slot here needs a matching case there.
        CONVERSION_TABLE[28] = CONVERSION_TABLE[11];
        CONVERSION_TABLE[29] = JavaLang.STRING;
        CONVERSION_TABLE[30] = JavaLang.STRING;
        CONVERSION_TABLE[31] = CONVERSION_TABLE[20];
        CONVERSION_TABLE[32] = JavaLang.INTEGER;
        // Slot 33's BigInteger instance is reused by slots 38, 41, 42, 45 and 53 through the
        // aliases below.
        CONVERSION_TABLE[33] = new ClassInfo(BigInteger.class);
        CONVERSION_TABLE[35] = JavaLang.LONG;
        CONVERSION_TABLE[36] = JavaLang.STRING;
        CONVERSION_TABLE[37] = JavaLang.STRING;
        CONVERSION_TABLE[38] = CONVERSION_TABLE[33];
        CONVERSION_TABLE[39] = JavaLang.STRING;
        CONVERSION_TABLE[40] = CONVERSION_TABLE[20];
        CONVERSION_TABLE[41] = CONVERSION_TABLE[33];
        CONVERSION_TABLE[42] = CONVERSION_TABLE[33];
        CONVERSION_TABLE[43] = JavaLang.STRING;
        CONVERSION_TABLE[44] = JavaLang.STRING;
        CONVERSION_TABLE[45] = CONVERSION_TABLE[33];
        CONVERSION_TABLE[46] = JavaLang.STRING;
        CONVERSION_TABLE[47] = JavaLang.SHORT;
        CONVERSION_TABLE[48] = JavaLang.STRING;
        CONVERSION_TABLE[49] = CONVERSION_TABLE[15];
        CONVERSION_TABLE[50] = JavaLang.STRING;
        CONVERSION_TABLE[51] = JavaLang.SHORT;
        CONVERSION_TABLE[52] = JavaLang.LONG;
        CONVERSION_TABLE[53] = CONVERSION_TABLE[33];
        CONVERSION_TABLE[54] = JavaLang.INTEGER;
        CONVERSION_TABLE[55] = JavaLang.STRING;
        CONVERSION_TABLE[57] = JavaLang.STRING;
        CONVERSION_TABLE[58] = JavaLang.STRING;
    }

    /** Mapping between basic types and conversion types for outputs. */
    public static final ClassInfo[] REVERSE_CONVERSION_TABLE = new ClassInfo[DataTypes.NAMES.length];
    static {
        // Per slot, the XQuery class an output conversion produces. It is the same class that owns
        // the slot's ATTACH_DISPATCH method. Every slot whose Java form in CONVERSION_TABLE is
        // String maps to the generic TYPED_VALUE here, and no other slot does.
        REVERSE_CONVERSION_TABLE[1] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[2] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[3] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[4] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[5] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[10] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[11] = XMLTypes.XS_BASE64_BINARY;
        REVERSE_CONVERSION_TABLE[12] = XMLTypes.XS_BOOLEAN;
        REVERSE_CONVERSION_TABLE[13] = XMLTypes.XS_BYTE;
        REVERSE_CONVERSION_TABLE[14] = XMLTypes.XS_DATE;
        REVERSE_CONVERSION_TABLE[15] = XMLTypes.XS_DATE_TIME;
        REVERSE_CONVERSION_TABLE[16] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[17] = XMLTypes.XS_DECIMAL;
        REVERSE_CONVERSION_TABLE[18] = XMLTypes.XS_DOUBLE;
        REVERSE_CONVERSION_TABLE[19] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[20] = XMLTypes.XS_LIST;
        REVERSE_CONVERSION_TABLE[21] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[22] = XMLTypes.XS_FLOAT;
        REVERSE_CONVERSION_TABLE[23] = XMLTypes.XS_GDAY;
        REVERSE_CONVERSION_TABLE[24] = XMLTypes.XS_GMONTH;
        REVERSE_CONVERSION_TABLE[25] = XMLTypes.XS_GMONTHDAY;
        REVERSE_CONVERSION_TABLE[26] = XMLTypes.XS_GYEAR;
        REVERSE_CONVERSION_TABLE[27] = XMLTypes.XS_GYEARMONTH;
        REVERSE_CONVERSION_TABLE[28] = XMLTypes.XS_HEX_BINARY;
        REVERSE_CONVERSION_TABLE[29] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[30] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[31] = XMLTypes.XS_LIST;
        REVERSE_CONVERSION_TABLE[32] = XMLTypes.XS_INT;
        REVERSE_CONVERSION_TABLE[33] = XMLTypes.XS_INTEGER;
        REVERSE_CONVERSION_TABLE[35] = XMLTypes.XS_LONG;
        REVERSE_CONVERSION_TABLE[36] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[37] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[38] = XMLTypes.XS_INTEGER;
        REVERSE_CONVERSION_TABLE[39] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[40] = XMLTypes.XS_LIST;
        REVERSE_CONVERSION_TABLE[41] = XMLTypes.XS_INTEGER;
        REVERSE_CONVERSION_TABLE[42] = XMLTypes.XS_INTEGER;
        REVERSE_CONVERSION_TABLE[43] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[44] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[45] = XMLTypes.XS_INTEGER;
        REVERSE_CONVERSION_TABLE[46] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[47] = XMLTypes.XS_SHORT;
        REVERSE_CONVERSION_TABLE[48] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[49] = XMLTypes.XS_TIME;
        REVERSE_CONVERSION_TABLE[50] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[51] = XMLTypes.XS_UNSIGNED_BYTE;
        REVERSE_CONVERSION_TABLE[52] = XMLTypes.XS_UNSIGNED_INT;
        REVERSE_CONVERSION_TABLE[53] = XMLTypes.XS_INTEGER;
        REVERSE_CONVERSION_TABLE[54] = XMLTypes.XS_UNSIGNED_SHORT;
        REVERSE_CONVERSION_TABLE[55] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[57] = XMLTypes.TYPED_VALUE;
        REVERSE_CONVERSION_TABLE[58] = XMLTypes.TYPED_VALUE;
    }

    /** Methods attaching Java objects to XQuery values, by basic type. */
    private static final MethodInfo[] ATTACH_DISPATCH = new MethodInfo[CONVERSION_TABLE.length];
    static {
        // Per slot, the attach method that convertToTypedValue invokes on the work XQuery object.
        // Its parameter type equals the CONVERSION_TABLE class for the same slot. Its declared
        // void return means the work object itself is what remains on the stack as the result.
        ATTACH_DISPATCH[1] = new MethodInfo(XMLTypes.TYPED_VALUE, "attach", String.class, void.class);
        ATTACH_DISPATCH[2] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[3] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[4] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[5] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[10] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[11] = new MethodInfo(XMLTypes.XS_BASE64_BINARY, "attach", byte[].class, void.class);
        ATTACH_DISPATCH[12] = new MethodInfo(XMLTypes.XS_BOOLEAN, "attach", Boolean.class, void.class);
        ATTACH_DISPATCH[13] = new MethodInfo(XMLTypes.XS_BYTE, "attach", Byte.class, void.class);
        ATTACH_DISPATCH[14] = new MethodInfo(XMLTypes.XS_DATE, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[15] = new MethodInfo(XMLTypes.XS_DATE_TIME, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[16] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[17] = new MethodInfo(XMLTypes.XS_DECIMAL, "attach", BigDecimal.class, void.class);
        ATTACH_DISPATCH[18] = new MethodInfo(XMLTypes.XS_DOUBLE, "attach", Double.class, void.class);
        ATTACH_DISPATCH[19] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[20] = new MethodInfo(XMLTypes.XS_LIST, "attach", String[].class, void.class);
        ATTACH_DISPATCH[21] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[22] = new MethodInfo(XMLTypes.XS_FLOAT, "attach", Float.class, void.class);
        ATTACH_DISPATCH[23] = new MethodInfo(XMLTypes.XS_GDAY, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[24] = new MethodInfo(XMLTypes.XS_GMONTH, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[25] = new MethodInfo(XMLTypes.XS_GMONTHDAY, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[26] = new MethodInfo(XMLTypes.XS_GYEAR, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[27] = new MethodInfo(XMLTypes.XS_GYEARMONTH, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[28] = new MethodInfo(XMLTypes.XS_HEX_BINARY, "attach", byte[].class, void.class);
        ATTACH_DISPATCH[29] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[30] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[31] = new MethodInfo(XMLTypes.XS_LIST, "attach", String[].class, void.class);
        ATTACH_DISPATCH[32] = new MethodInfo(XMLTypes.XS_INT, "attach", Integer.class, void.class);
        ATTACH_DISPATCH[33] = new MethodInfo(XMLTypes.XS_INTEGER, "attach", BigInteger.class, void.class);
        ATTACH_DISPATCH[35] = new MethodInfo(XMLTypes.XS_LONG, "attach", Long.class, void.class);
        ATTACH_DISPATCH[36] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[37] = ATTACH_DISPATCH[1];
        // Slots 38, 41, 42, 45 and 53 reuse slot 33's BigInteger attach, so these lines must stay
        // after slot 33 is assigned.
        ATTACH_DISPATCH[38] = ATTACH_DISPATCH[33];
        ATTACH_DISPATCH[39] = ATTACH_DISPATCH[1];
        // Slots 31 and 40 build a new MethodInfo with the same owner, name and signature as slot
        // 20 instead of aliasing it, so all three invoke the same String[] attach.
        ATTACH_DISPATCH[40] = new MethodInfo(XMLTypes.XS_LIST, "attach", String[].class, void.class);
        ATTACH_DISPATCH[41] = ATTACH_DISPATCH[33];
        ATTACH_DISPATCH[42] = ATTACH_DISPATCH[33];
        ATTACH_DISPATCH[43] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[44] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[45] = ATTACH_DISPATCH[33];
        ATTACH_DISPATCH[46] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[47] = new MethodInfo(XMLTypes.XS_SHORT, "attach", Short.class, void.class);
        ATTACH_DISPATCH[48] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[49] = new MethodInfo(XMLTypes.XS_TIME, "attach", Calendar.class, void.class);
        ATTACH_DISPATCH[50] = ATTACH_DISPATCH[1];
        // Slots 51, 52 and 54 take Short, Long and Integer, mirrored by CONVERSION_TABLE and
        // CONVERT_DISPATCH for those slots. Changing one of the three tables alone would break the
        // match between the value left on the stack and the invoked signature.
        ATTACH_DISPATCH[51] = new MethodInfo(XMLTypes.XS_UNSIGNED_BYTE, "attach", Short.class, void.class);
        ATTACH_DISPATCH[52] = new MethodInfo(XMLTypes.XS_UNSIGNED_INT, "attach", Long.class, void.class);
        ATTACH_DISPATCH[53] = ATTACH_DISPATCH[33];
        ATTACH_DISPATCH[54] = new MethodInfo(XMLTypes.XS_UNSIGNED_SHORT, "attach", Integer.class, void.class);
        ATTACH_DISPATCH[55] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[57] = ATTACH_DISPATCH[1];
        ATTACH_DISPATCH[58] = ATTACH_DISPATCH[1];
    }

    /** Methods converting XQuery values to Java objects, by basic type. */
    private static final MethodInfo[] CONVERT_DISPATCH = new MethodInfo[DataTypes.NAMES.length];
    static {
        // Per slot, the ConversionHelper.convertObject method that inputRender invokes for a
        // single value. Its parameter is the XQuery value class and its return is the Java class.
        // For example, slot 17 takes XSDecimal and returns BigDecimal, matching
        // CONVERSION_TABLE[17].
        CONVERT_DISPATCH[1] = new MethodInfo(ConversionHelper.CLASS, "convertObject", TypedValue.class, String.class);
        CONVERT_DISPATCH[2] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[3] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[4] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[5] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[10] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[11] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSBase64Binary.class, byte[].class);
        CONVERT_DISPATCH[12] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSBoolean.class, Boolean.class);
        CONVERT_DISPATCH[13] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSByte.class, Byte.class);
        CONVERT_DISPATCH[14] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSDate.class, Calendar.class);
        CONVERT_DISPATCH[15] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSDateTime.class, Calendar.class);
        CONVERT_DISPATCH[16] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[17] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSDecimal.class, BigDecimal.class);
        CONVERT_DISPATCH[18] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSDouble.class, Double.class);
        CONVERT_DISPATCH[19] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[20] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSList.class, String[].class);
        CONVERT_DISPATCH[21] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[22] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSFloat.class, Float.class);
        CONVERT_DISPATCH[23] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSGDay.class, Calendar.class);
        CONVERT_DISPATCH[24] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSGMonth.class, Calendar.class);
        CONVERT_DISPATCH[25] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSGMonthDay.class, Calendar.class);
        CONVERT_DISPATCH[26] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSGYear.class, Calendar.class);
        CONVERT_DISPATCH[27] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSGYearMonth.class, Calendar.class);
        CONVERT_DISPATCH[28] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSHexBinary.class, byte[].class);
        CONVERT_DISPATCH[29] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[30] = CONVERT_DISPATCH[1];
        // Slots 31 and 40 reuse slot 20's XSList to String[] conversion, and 38, 41, 42, 45 and 53
        // reuse slot 33, so those sources must be assigned first.
        CONVERT_DISPATCH[31] = CONVERT_DISPATCH[20];
        CONVERT_DISPATCH[32] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSInt.class, Integer.class);
        CONVERT_DISPATCH[33] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSInteger.class, BigInteger.class);
        CONVERT_DISPATCH[35] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSLong.class, Long.class);
        CONVERT_DISPATCH[36] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[37] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[38] = CONVERT_DISPATCH[33];
        CONVERT_DISPATCH[39] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[40] = CONVERT_DISPATCH[20];
        CONVERT_DISPATCH[41] = CONVERT_DISPATCH[33];
        CONVERT_DISPATCH[42] = CONVERT_DISPATCH[33];
        CONVERT_DISPATCH[43] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[44] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[45] = CONVERT_DISPATCH[33];
        CONVERT_DISPATCH[46] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[47] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSShort.class, Short.class);
        CONVERT_DISPATCH[48] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[49] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSTime.class, Calendar.class);
        CONVERT_DISPATCH[50] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[51] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSUnsignedByte.class, Short.class);
        CONVERT_DISPATCH[52] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSUnsignedInt.class, Long.class);
        CONVERT_DISPATCH[53] = CONVERT_DISPATCH[33];
        CONVERT_DISPATCH[54] = new MethodInfo(ConversionHelper.CLASS, "convertObject", XSUnsignedShort.class, Integer.class);
        CONVERT_DISPATCH[55] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[57] = CONVERT_DISPATCH[1];
        CONVERT_DISPATCH[58] = CONVERT_DISPATCH[1];
    }

    /**
     * Creates an argument converter.
     * @param argType The type of this argument. The operation expects this type to match a specific type.
     * @param stack Access to the stack Provider.
     * @param input If this is an input conversion.
     */
    public ObjectArgumentConverter(SequenceType argType, Provider stack, boolean input) {
        super(argType, stack, input);
        // The basic type of argType is cached here as the index into the dispatch tables used by
        // inputRender and convertToTypedValue.
        m_basicType = argType.getBasicType();
        // Any argument that is not a single value registers Provider.RESET as a requirement with
        // the stack provider at construction time. Single values are converted purely on the
        // operand stack and request nothing.
        if (!m_sequenceType.isSingle()) {
            stack.require(Provider.RESET);
        }
    }

    public short getStackUsage() {
        return 0;
    }

    @Override
    public void setup(CompilerCache cache) {
        // Allocates the locals that later generated code loads and stores, so it must run before
        // the preambles, render and cleanup methods. A sequence input gets an InputSequence-typed
        // work local. A single input gets none and leaves m_workIndex null.
        if (isInputConversion()) {
            // Create argument or work index
            if (!m_sequenceType.isSingle()) {
                m_workIndex = VarReference.create(InputSequence.CLASS, cache);
            }
        } else {
            // Create argument or work index
            if (m_sequenceType.isSingle()) {
                // A single output gets a work local of the basic type. A sequence output gets an
                // Iterator-typed work local plus a second local of the basic type in m_typeIndex,
                // which outputPreamble later loads.
                m_workIndex = VarReference.create(m_basicType, cache);
            } else {
                m_workIndex = VarReference.create(JavaUtil.ITERATOR, cache);
                m_typeIndex = VarReference.create(m_basicType, cache);
            }
        }
    }

    public final void reference(CompilerCache cache, ByteCodeOutputStream code) {
        // Pushes the work local, which for sequences holds the object built in a preamble. This
        // depends on setup having allocated it.
        code.load(m_workIndex);
    }

    public final ClassInfo getConversionClass() {
        // A type that may hold more than one item is passed as an Iterator. Otherwise the table
        // supplies the class: a single slot-17 argument maps to BigDecimal, and a single slot-51
        // argument maps to Short.
        return m_sequenceType.mayBeMultiple() ? JavaUtil.ITERATOR : CONVERSION_TABLE[m_sequenceType.getBasicType()];
    }

    public final int getReturnDimension() {
        // Array-valued conversion types
        switch (m_sequenceType.getBasicType()) {
            case 11:
            case 20:
            case 28:
            case 31:
            case 40:
                return m_sequenceType.mayBeMultiple() ? 0 : 1;
        }
        return 0;
    }

    /** Performs the initialization of the work index. */
    @Override
    protected void inputPreamble(CompilerCache cache, ByteCodeOutputStream code) {
        // Create argument or work index
        if (!m_sequenceType.isSingle()) {
            // Builds an InputSequenceIterator from the dynamic context local and stores it in the
            // work local. NEW and DUP leave two references; the constructor consumes one together
            // with its argument, and the store takes the other, so the stack ends as it began.
            code.newObject(InputSequenceIterator.CLASS);
            code.write(ByteCode.DUP);
            code.load(XQueryClassInstance.DYNAMIC_INDEX);
            code.invoke(InputSequenceIterator.CONSTRUCTOR);
            code.store(m_workIndex);
        }
    }

    /** Performs the initialization of the work index. */
    @Override
    protected void outputPreamble(CompilerCache cache, ByteCodeOutputStream code) {
        if (!m_sequenceType.isSingle()) {
            // Builds an IteratorInputSequence from the dynamic context, the value in m_typeIndex
            // and the constant 0, then stores it in the work local. As in inputPreamble, NEW plus
            // DUP balances the constructor call and the store, leaving the stack unchanged.
            code.newObject(IteratorInputSequence.CLASS);
            code.write(ByteCode.DUP);
            code.load(XQueryClassInstance.DYNAMIC_INDEX);
            code.load(m_typeIndex);
            code.push(0);
            code.invoke(IteratorInputSequence.CONSTRUCTOR);
            code.store(m_workIndex);
        }
    }

    /** Generates the conversion of the input value. */
    @Override
    protected void inputRender(CompilerCache cache, ByteCodeOutputStream code) {
        if (m_sequenceType.isSingle()) {
            // A single value is unwrapped in place: the XQuery value on top of the stack is
            // replaced by the result of the slot's convertObject. For slot 18, an XSDouble becomes
            // a Double.
            code.invoke(CONVERT_DISPATCH[m_basicType]);
        } else {
            // Bind the iterator
            cache.addInitializer(this);
            // After registering this converter as a cache initializer, the stack goes from [value]
            // to [value, it] after the load. DUP_X1 turns it into [it, value, it] and SWAP into
            // [it, it, value]. Bind is then called on the upper iterator copy with the value, the
            // basic type and the nov2003 flag read from StaticContext, and the lower copy stays
            // beneath the call.
            code.load(m_workIndex);
            code.write(ByteCode.DUP_X1);
            code.write(ByteCode.SWAP);
            boolean nov2003 = StaticContext.isNov2003();
            code.push(m_sequenceType.getBasicType());
            code.push(nov2003);
            code.invoke(InputSequenceIterator.BIND);
        }
    }

    /** Generates the conversion of the output value. */
    @Override
    protected void outputRender(CompilerCache cache, ByteCodeOutputStream code) {
        if (m_sequenceType.isSingle()) {
            // The Java object on top of the stack is attached to the work local of the basic type
            // through convertToTypedValue, leaving that XQuery object on the stack.
            convertToTypedValue(m_workIndex, code);
        } else {
            // Bind the iterator
            code.load(m_workIndex);
            code.write(ByteCode.DUP_X1);
            code.write(ByteCode.SWAP);
            code.invoke(IteratorInputSequence.BIND);
        }
    }

    /** Input conversions need no cleanup. */
    @Override
    protected void inputCleanup(CompilerCache cache, ByteCodeOutputStream code) {
    }


    /** Performs the finalization code for the work index. */
    @Override
    protected void outputCleanup(CompilerCache cache, ByteCodeOutputStream code) {
        // Only sequence outputs have a work wrapper. It is handed to DynamicUtility.SAFE_END, so
        // outputPreamble must have stored it before this code runs.
        if (!m_sequenceType.isSingle()) {
            code.load(m_workIndex);
            code.invoke(DynamicUtility.SAFE_END);
        }
    }

    /**
     * Generated the code to dispatch the conversion method for the given
     * type index to the XQuery data model.
     * @param input The input value.
     * @param code The generated byte code.
     */
    private void convertToTypedValue(VarReference input, ByteCodeOutputStream code) {
        // Starting from [obj], loading the target gives [obj, tv], DUP_X1 gives [tv, obj, tv] and
        // SWAP gives [tv, tv, obj]. Attach, declared void, consumes tv and obj, so exactly one tv
        // is left. The method is picked from ATTACH_DISPATCH by m_basicType; for example, slot 32
        // attaches an Integer to an XS_INT.
        code.load(input);
        code.write(ByteCode.DUP_X1);
        code.write(ByteCode.SWAP);
        code.invoke(ATTACH_DISPATCH[m_basicType]);
    }
}
