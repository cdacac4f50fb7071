/*
 * Accepts any non-null option text as a string value and reports only null, as a warning.
 * validateValueAndGet hands back the same reference it received.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

/**
 *  StringOption class represents option values of strings.
 *  This class is designed to be immutable, and thus threadsafe
 */
public class StringOption extends AbstractOption
{

    public StringOption(QName name)
    {
        super(name);
    }

    public boolean validateValue(QueryRuntime runtime, CharArrayReference value)
            throws TLException
    {
        // An empty but non-null reference passes, because only null is tested.
        boolean validated = (value != null);

        if (!validated)
        {
            // The message gets empty text because the rejected value can only be null here.
            runtime.warning(StaticException.invalidOptionValue("", getName()
                    .toString(), "a non-empty string"));
        }

        return validated;
    }

    public Object validateValueAndGet(QueryRuntime runtime,
            CharArrayReference value) throws TLException
    {

        if (value == null)
        {
            // The null value is still returned after the warning.
            issueInvalidValueWarning(runtime, value, "a non-empty string");
        }

        return value;
    }
}
