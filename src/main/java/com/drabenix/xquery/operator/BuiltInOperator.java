/*
 * Supplies the shared feature lookup for comparison operators, mapping an atomic type code to the
 * feature that names the kind of comparison used. The method is final, so every subclass reports
 * features the same way and differs only in its name, flip and dispatch.
 */
package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;

/**
 * The base class for all XQuery Operators.
 */
abstract class BuiltInOperator extends Operator
{
    protected BuiltInOperator(String name)
    {
        super(name);
    }

    public final QName getPhysicalFeature(int typeCode)
    {
        //  Cases are the atomic type codes.
        switch (typeCode)
        {
            // Several codes can share one feature, as the integer, duration and string groups
            // below show.
            case 10:
                return XQueryFeatures.ANYURI_COMPARISON;

            case 11:
                return XQueryFeatures.BASE64_BINARY_COMPARISON;

            case 12:
                return XQueryFeatures.BOOLEAN_COMPARISON;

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
                return XQueryFeatures.INTEGER_COMPARISON;

            case 14:
                return XQueryFeatures.DATE_COMPARISON;

            case 15:
                return XQueryFeatures.DATETIME_COMPARISON;

            case 16:
            case 19:
            case 55:
                return XQueryFeatures.DURATION_COMPARISON;

            case 17:
                return XQueryFeatures.DECIMAL_COMPARISON;

            case 18:
                return XQueryFeatures.DOUBLE_COMPARISON;

            case 20:
            case 21:
            case 29:
            case 30:
            case 31:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 43:
            case 48:
            case 50:
            case 57:
            case 58:
                return XQueryFeatures.STRING_COMPARISON;

            case 22:
                return XQueryFeatures.FLOAT_COMPARISON;

            case 23:
                return XQueryFeatures.GDAY_COMPARISON;

            case 24:
                return XQueryFeatures.GMONTH_COMPARISON;

            case 25:
                return XQueryFeatures.GMONTHDAY_COMPARISON;

            case 26:
                return XQueryFeatures.GYEAR_COMPARISON;

            case 27:
                return XQueryFeatures.GYEARMONTH_COMPARISON;

            case 28:
                return XQueryFeatures.HEXBINARY_COMPARISON;

            // Code 46 reports no feature at all, unlike codes with no case of their own, which
            // fall to the default.
            case 46:
                return null;

            case 49:
                return XQueryFeatures.TIME_COMPARISON;

            // Any code without a case, including negative or out-of-range ones, is reported as an
            // untyped comparison.
            default:
                return XQueryFeatures.UNTYPED_COMPARISON;
        }
    }
}
