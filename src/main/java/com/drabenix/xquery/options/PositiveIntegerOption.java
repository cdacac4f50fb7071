/*
 * Checks option text as a decimal int of zero or more and reports any other text, including null,
 * as a warning through the query runtime instead of throwing. validateValue only answers yes or
 * no, while validateValueAndGet also returns the parsed Integer, or null when the text is
 * rejected.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

/**
 *  PositiveIntegerOption class represents option values of positive integers.
 *  This class is designed to be immutable, and thus threadsafe
 */
public class PositiveIntegerOption extends IntegerOption {

    public PositiveIntegerOption(QName optionName) {
        super(optionName);
    }

    public boolean validateValue(QueryRuntime runtime, CharArrayReference value) throws TLException {

        boolean validated = false;

        try {
            if (value != null) {
                int intVal = Integer.parseInt(value.toString());
                // Zero passes this test and "-3" parses but fails it. Text outside the int range,
                // such as "3000000000", throws NumberFormatException and is rejected like any
                // non-number.
                validated = (intVal >= 0);
            }
        }
        catch (NumberFormatException e) {
            // do nothing
        }

        if (!validated) {
            // String.valueOf turns a null value into the text "null" for the message.
            runtime.warning(StaticException.invalidOptionValue(String.valueOf(value), getName().toString(), "a positive integer"));
        }

        return validated;
    }

    public Object validateValueAndGet(QueryRuntime runtime, CharArrayReference value) throws TLException {
        Integer intValue = null;

        try {
            if (value != null) {
                intValue = new Integer(value.toString());
                // A negative number is dropped here so that the single null check below covers it
                // along with unparsable text.
                if (intValue.intValue() < 0) {
                    intValue = null;
                }
            }
        }
        catch (NumberFormatException e) {
            // do nothing
        }

        if (intValue == null) {
            issueInvalidValueWarning(runtime, value, "a positive integer");
        }

        return intValue;
    }
}
