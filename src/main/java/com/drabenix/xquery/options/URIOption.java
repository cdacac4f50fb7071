/*
 * Checks option text by parsing it with java.net.URI, so relative references pass as well as
 * absolute URIs. Failures and null are reported as warnings through the runtime, not thrown.
 * validateValue returns a flag, and validateValueAndGet returns the parsed URI or null.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 *  URIOption class represents option values of URIs.
 *  This class is designed to be immutable, and thus threadsafe
 */
public class URIOption extends AbstractOption
{

    public URIOption(QName name)
    {
        super(name);
    }

    public boolean validateValue(QueryRuntime runtime, CharArrayReference value)
            throws TLException
    {
        boolean valid = false;
        try
        {
            if (value != null)
            {
                // The parsed URI is discarded because only whether construction throws matters: "a
                // b" fails on the space, while "docs/x.xml" passes.
                new URI(value.toString());
                valid = true;
            }
        }
        catch (URISyntaxException e)
        {
            // do nothing
        }

        if (!valid)
        {
            runtime.warning(StaticException.invalidOptionValue(String
                    .valueOf(value), getName().toString(), "a valid URI"));
        }

        return valid;
    }

    public Object validateValueAndGet(QueryRuntime runtime,
            CharArrayReference value) throws TLException
    {
        URI uri = null;
        try
        {
            if (value != null)
            {
                uri = new URI(value.toString());
            }
        }
        catch (URISyntaxException e)
        {
            // do nothing
        }

        // uri stays null both for null input and for a parse failure, so this one check covers
        // both.
        if (uri == null)
        {
            issueInvalidValueWarning(runtime, value, "a valid URI");
        }

        return uri;
    }
}
