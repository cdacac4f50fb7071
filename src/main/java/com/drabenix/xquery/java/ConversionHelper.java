package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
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
import com.drabenix.xml.types.XSUnsignedLong;
import com.drabenix.xml.types.XSUnsignedShort;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * Helper class that does conversion from the Typed Values to Java objects and
 * back
 */
public final class ConversionHelper {
    /**
     * ClassInfo for this class
     */
    public static final ClassInfo CLASS = new ClassInfo(
            ConversionHelper.class);

    /**
     * Get a primative boolean from a XSBoolean.
     * 
     * @param xsb
     *            from which to extract primitive boolean
     * 
     * @return primiative boolean value
     */
    public static boolean convert(XSBoolean xsb) {
        // No empty check here, unlike convertObject, so the primitive result for an empty value is
        // whatever getBooleanValue returns.
        return xsb.getBooleanValue();
    }

    /**
     * Get a Boolean from a XSBoolean.
     * 
     * @param xsb
     *            from which to extract Boolean
     * 
     * @return Boolean value
     */
    public static Boolean convertObject(XSBoolean xsb) {
        // Returns the shared Boolean constants instead of allocating a new object, and does not
        // check isEmpty, so an empty value still yields TRUE or FALSE, never null.
        return xsb.getBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Get a primative float from a XSFloat.
     * 
     * @param xsf
     *            from which to extract primitive float
     * 
     * @return primiative float value
     */
    public static float convert(XSFloat xsf) {
        // Primitive return cannot express an empty value; callers needing null for empty must use
        // convertObject.
        return xsf.getFloatValue();
    }

    /**
     * Get a Float from a XSFloat.
     * 
     * @param xsf
     *            from which to extract Float
     * 
     * @return Float value or null if empty
     */
    public static Float convertObject(XSFloat xsf) {
        // Empty maps to null so a Java caller can tell an absent value from 0.0f.
        return xsf.isEmpty() ? null : new Float(xsf.getFloatValue());
    }

    /**
     * Get a primative double from a XSDouble.
     * 
     * @param xsd
     *            from which to extract primitive double
     * 
     * @return primiative double value
     */
    public static double convert(XSDouble xsd) {
        return xsd.getDoubleValue();
    }

    /**
     * Get a Double from a XSDouble.
     * 
     * @param xsd
     *            from which to extract Double
     * 
     * @return Double value or null if empty
     */
    public static Double convertObject(XSDouble xsd) {
        // Empty maps to null rather than 0.0 so the empty sequence stays distinguishable.
        return xsd.isEmpty() ? null : new Double(xsd.getDoubleValue());
    }

    /**
     * Get a primative long from a XSLong.
     * 
     * @param xsl
     *            from which to extract primitive long
     * 
     * @return primiative long value
     */
    public static long convert(XSLong xsl) {
        return xsl.getLongValue();
    }

    /**
     * Get a Long from a XSLong.
     * 
     * @param xsl
     *            from which to extract Long
     * 
     * @return Long value or null if empty
     */
    public static Long convertObject(XSLong xsl) {
        // Delegates to convert so both paths read the value the same way; empty becomes null.
        return xsl.isEmpty() ? null : new Long(convert(xsl));
    }

    /**
     * Get a Long from a XSUnsignedInt.
     * 
     * @param xsui
     *            from which to extract Long
     * 
     * @return Long value or null if empty
     */
    public static Long convertObject(XSUnsignedInt xsui) {
        // Widened to Long because an unsigned int can exceed Integer.MAX_VALUE. This calls a
        // convert(XSUnsignedInt) overload that resolves outside the overloads defined here.
        return xsui.isEmpty() ? null : new Long(convert(xsui));
    }

    /**
     * Get a primative int from a XSInt.
     * 
     * @param xsi
     *            from which to extract primitive int
     * 
     * @return primiative int value
     */
    public static int convert(XSInt xsi) {
        // Narrowing to int is left to getIntegerValue; no range check is made here.
        return xsi.getIntegerValue();
    }

    /**
     * Get a Integer from a XSInt.
     * 
     * @param xsi
     *            from which to extract Integer
     * 
     * @return Integer value or null if empty
     */
    public static Integer convertObject(XSInt xsi) {
        return xsi.isEmpty() ? null : new Integer(convert(xsi));
    }

    /**
     * Get a Integer from a XSUnsignedShort.
     * 
     * @param xsus
     *            from which to extract Integer
     * 
     * @return Integer value or null if empty
     */
    public static Integer convertObject(XSUnsignedShort xsus) {
        // Widened to Integer because an unsigned short can exceed Short.MAX_VALUE, for example
        // 40000.
        return xsus.isEmpty() ? null : new Integer(convert(xsus));
    }

    /**
     * Get a primative short from a XSShort.
     * 
     * @param xss
     *            from which to extract primitive short
     * 
     * @return primiative short value
     */
    public static short convert(XSShort xss) {
        return xss.getShortValue();
    }

    /**
     * Get a Short from a XSShort.
     * 
     * @param xss
     *            from which to extract Short
     * 
     * @return Short value or null if empty
     */
    public static Short convertObject(XSShort xss) {
        return xss.isEmpty() ? null : new Short(convert(xss));
    }

    /**
     * Get a Short from a XSUnsignedByte.
     * 
     * @param xsub
     *            from which to extract Short
     * 
     * @return Short value or null if empty
     */
    public static Short convertObject(XSUnsignedByte xsub) {
        // Widened to Short because an unsigned byte can exceed Byte.MAX_VALUE, for example 200.
        return xsub.isEmpty() ? null : new Short(convert(xsub));
    }

    /**
     * Get a primative byte from a XSByte.
     * 
     * @param xsb
     *            from which to extract primitive byte
     * 
     * @return primiative byte value
     */
    public static byte convert(XSByte xsb) {
        // Primitive byte; an empty XSByte is not detected here.
        return xsb.getByte();
    }

    /**
     * Get a Byte from a XSByte.
     * 
     * @param xsb
     *            from which to extract Byte
     * 
     * @return Byte value or null if empty
     */
    public static Byte convertObject(XSByte xsb) {
        return xsb.isEmpty() ? null : new Byte(convert(xsb));
    }

    /**
     * Gets toString from a <code>TypedValue</code>
     * 
     * @param typedValue
     *            to extract String from
     * 
     * @return String value from the <code>TypedValue</code>
     */
    public static String convert(TypedValue typedValue) {
        // Fallback for any typed value: empty becomes null, anything else its lexical form via
        // toString.
        return typedValue.isEmpty() ? null : typedValue.toString();
    }

    /**
     * Gets toString from a <code>TypedValue</code>
     * @param typedValue <code>TypedValue</code> to extract String from
     * 
     * @return String value from the <code>TypedValue</code>
     */
    public static String convertObject(TypedValue typedValue) {
        // Same result as convert(TypedValue); convertObjectGeneral uses this one for unmatched
        // type ids.
        return typedValue.isEmpty() ? null : typedValue.toString();
    }

    /**
     * Gets a native <code>java.math.BigDecimal</code>
     * 
     * @param decimal
     *            to extract BigDecimal from
     * 
     * @return BigDecimal value or null if empty
     */
    public static BigDecimal convertObject(XSDecimal decimal) {
        return decimal.isEmpty() ? null : decimal.getDecimal();
    }

    /**
     * Gets a native <code>java.math.BigInteger</code>
     * 
     * @param integer
     *            to extract BigInteger from
     * 
     * @return BigInteger value or null if empty
     */
    public static BigInteger convertObject(XSInteger integer) {
        return integer.isEmpty() ? null : integer.getInteger();
    }

    /**
     * Gets a native <code>byte[]</code>
     * 
     * @param binary
     *            to extract byte[] from
     * 
     * @return byte[] value or null if empty
     */
    public static byte[] convertObject(XSBase64Binary binary) {
        return binary.isEmpty() ? null : binary.getBytes();
    }

    /**
     * Gets a native <code>byte[]</code>
     * 
     * @param binary
     *            to extract byte[] from
     * 
     * @return byte[] value or null if empty
     */
    public static byte[] convertObject(XSHexBinary binary){
        try {
            // The empty check sits inside the try so that an empty value returns null before
            // getBytes can throw.
            return binary.isEmpty() ? null : binary.getBytes();
        } catch (IOException e) {
            // With assertions disabled, an IOException silently yields null, the same as an empty
            // value.
            assert false : "ConversionHelper::convertObject(): "
                    + "ioException should not be thrown here.";
            return null;
        }
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param date
     *            XSDate
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSDate date) {
        return date.isEmpty() ? null : date.getCalendar();
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param dateTime
     *            XSDateTime
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSDateTime dateTime) {
        return dateTime.isEmpty() ? null : dateTime.getCalendar();
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param time
     *            XSTime
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSTime time) {
        return time.isEmpty() ? null : time.getCalendar();
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param day
     *            XSGDay
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSGDay day) {
        return day.isEmpty() ? null : day.getCalendar();
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param month
     *            XSGMonth
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSGMonth month) {
        return month.isEmpty() ? null : month.getCalendar();
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param day
     *            XSGMonthDay
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSGMonthDay day) {
        return day.isEmpty() ? null : day.getCalendar();
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param year
     *            XSGYear
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSGYear year) {
        return year.isEmpty() ? null : year.getCalendar();
    }

    /**
     * Gets a java.util.Calendar
     * 
     * @param month
     *            XSGYearMonth
     * 
     * @return java.util.Calendar or null if empty
     */
    public static Calendar convertObject(XSGYearMonth month) {
        return month.isEmpty() ? null : month.getCalendar();
    }

    /**
     * Gets a Native String[]
     * 
     * @param list
     *            to get as an array
     * 
     * @return Native String[] or null if empty
     */
    public static String[] convertObject(XSList list) {
        // Returns the items as a String array; list item types are not converted to their Java
        // types.
        return list.isEmpty() ? null : list.getItems();
    }

    /**
     * General switch that converts TypedValue to Object.
     * 
     * @param typedValue
     *            to convert to object
     * 
     * @return converted object or null if <code>typedValue.isEmpty()</code>
     *         returns true
     */
    public static Object convertObjectGeneral(TypedValue typedValue) {
        // Dispatches on the type id and casts; each id must match the runtime class of typedValue
        // or a ClassCastException escapes, since this method does not catch it.
        assert typedValue != null : 
            "ConversionHelper::convertObjectGeneral(): typedValue is null.";

        // type ids; each case casts to the matching XS type
        switch (typedValue.getTypeId()) {
        case 11:
            return convertObject((XSBase64Binary) typedValue);
        case 12:
            return convertObject((XSBoolean) typedValue);
        case 13:
            return convertObject((XSByte) typedValue);
        case 14:
            return convertObject((XSDate) typedValue);
        case 15:
            return convertObject((XSDateTime) typedValue);
        case 17:
            return convertObject((XSDecimal) typedValue);
        case 18:
            return convertObject((XSDouble) typedValue);
        case 22:
            return convertObject((XSFloat) typedValue);
        case 23:
            return convertObject((XSGDay) typedValue);
        case 24:
            return convertObject((XSGMonth) typedValue);
        case 25:
            return convertObject((XSGMonthDay) typedValue);
        case 26:
            return convertObject((XSGYear) typedValue);
        case 27:
            return convertObject((XSGYearMonth) typedValue);
        case 28:
            return convertObject((XSHexBinary) typedValue);
        case 32:
            return convertObject((XSInt) typedValue);
        case 33:
        // These ids share the XSInteger path and so all come back as BigInteger.
        case 38:
        case 41:
        case 42:
        case 45:
            return convertObject((XSInteger)typedValue);
        case 35:
            return convertObject((XSLong) typedValue);
        case 47:
            return convertObject((XSShort) typedValue);
        case 49:
            return convertObject((XSTime) typedValue);
        case 51:
            return convertObject((XSUnsignedByte) typedValue);
        case 52:
            return convertObject((XSUnsignedInt) typedValue);
        case 53:
            // No XSUnsignedLong overload is defined in this class, so this call binds to an
            // overload resolved elsewhere.
            return convertObject((XSUnsignedLong) typedValue);
        case 54:
            return convertObject((XSUnsignedShort) typedValue);
        case 20:
        // These list-typed ids all yield String[].
        case 31:
        case 40:
            return convertObject((XSList) typedValue);
        default:
            // Any id not listed falls back to the string form, so new types silently convert to
            // String unless a case is added.
            return convertObject(typedValue);
        }
    }

    /**
     * General switch that attaches an Object to a TypedValue.
     * 
     * @param queryRuntime
     *            used for validation
     * 
     * @param typedValue
     *            to attach data to
     * 
     * @param object
     *            to attach to TypedValue
     * 
     * @param isExternal
     *            callbacks used to set external values for variables, this is
     *            used to avoid cast exceptions to the TypedValue's native
     *            server types
     * 
     * @throws TLException
     */
    public static void attachGeneral(QueryRuntime queryRuntime,
            TypedValue typedValue, Object object, boolean isExternal)
            throws TLException {
        assert typedValue != null : 
            "ConversionHelper::attachGeneral(): "
                + "typedValue is null.";

        // External bindings are always validated; some internal types below also force validation
        // because their Java carrier is wider than their value range.
        boolean validationRequired = isExternal;

        try {
            switch (typedValue.getTypeId()) {
            // Each case casts object to the Java type that convertObjectGeneral produces for the
            // same id, so a value read out can be attached back.
            case 11:
                ((XSBase64Binary) typedValue).attach((byte[]) object);
                break;
            case 12:
                ((XSBoolean) typedValue).attach((Boolean) object);
                break;
            case 13:
                ((XSByte) typedValue).attach((Byte) object);
                break;
            case 14:
                ((XSDate) typedValue).attach((Calendar) object);
                break;
            case 15:
                ((XSDateTime) typedValue).attach((Calendar) object);
                break;
            case 17:
                ((XSDecimal) typedValue).attach((BigDecimal) object);
                break;
            case 18:
                ((XSDouble) typedValue).attach((Double) object);
                break;
            case 22:
                ((XSFloat) typedValue).attach((Float) object);
                break;
            case 23:
                ((XSGDay) typedValue).attach((Calendar) object);
                break;
            case 24:
                ((XSGMonth) typedValue).attach((Calendar) object);
                break;
            case 25:
                ((XSGMonthDay) typedValue).attach((Calendar) object);
                break;
            case 26:
                ((XSGYear) typedValue).attach((Calendar) object);
                break;
            case 27:
                ((XSGYearMonth) typedValue).attach((Calendar) object);
                break;
            case 28:
                ((XSHexBinary) typedValue).attach((byte[]) object);
                break;
            case 32:
                ((XSInt) typedValue).attach((Integer) object);
                break;
            case 33:
                ((XSInteger) typedValue).attach((BigInteger) object);
                break;
            case 35:
                ((XSLong) typedValue).attach((Long) object);
                break;
            // These ids carry a BigInteger but a narrower value space, so the attached value must
            // be checked with validate.
            case 38:
            case 41:
            case 42:
            case 45:
                ((XSInteger) typedValue).attach((BigInteger) object);
                validationRequired = true;
                break;
            case 47:
                ((XSShort) typedValue).attach((Short) object);
                break;
            case 49:
                ((XSTime) typedValue).attach((Calendar) object);
                break;
            case 51:
                ((XSUnsignedByte) typedValue).attach((Short) object);
                validationRequired = true;
                break;
            case 52:
                ((XSUnsignedInt) typedValue).attach((Long) object);
                validationRequired = true;
                break;
            case 53:
                ((XSUnsignedLong) typedValue).attach((BigInteger) object);
                validationRequired = true;
                break;
            case 54:
                ((XSUnsignedShort) typedValue).attach((Integer) object);
                validationRequired = true;
                break;
            case 20:
            case 31:
            case 40:
                ((XSList) typedValue).attach((String[]) object);
                validationRequired = true;
                break;
            default:
                // Unknown types take the string form; null is passed through as null rather than
                // as the string "null".
                typedValue.attach(object != null ? object.toString() : null);
                break;
            }
        } catch (ClassCastException e) {
            // A wrong Java type surfaces as a sequence binding mismatch naming both types. If
            // object is null, the getClass call raises a NullPointerException instead.
            throw QueryException.sequenceBindingMismatch(object.getClass()
                    .getName(), DataTypes.NAMES[typedValue.getTypeId()]
                    .toString());
        }

        // throw an error if validation has failed and the extenal binding is
        // required
        if (validationRequired && !typedValue.validate(queryRuntime)) {
            // This is reached only after a successful attach; the message includes the object's
            // string form.
            throw TypeException.illegalUserTypeCoercion(object.toString(),
                    DataTypes.NAMES[typedValue.getTypeId()].toString());
        }
    }
}
