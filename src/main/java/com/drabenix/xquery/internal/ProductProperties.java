/*
 * Static helpers that copy product and version options from the running query's execution context
 * into an XSString supplied by the caller, then return that same object. Each helper must run
 * inside a query, because the context is reached through the current DynamicContext. An unset
 * option leaves the result empty, except for the default XQuery version, which falls back to a
 * literal.
 */
package com.drabenix.xquery.internal;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.dynamic.DynamicContext;

public final class ProductProperties
{
    public static XSString productName(XSString result)
    {
        assert result != null : "ProductProperties::productName(): result is null.";
        // DynamicContext.getInstance below depends on a context that has been initialized for the
        // current query.
        assert DynamicContext.isInitialized() : "ProductProperties::productName(): " +
            "method must be called from a running query.";

        final DynamicContext dcx = DynamicContext.getInstance();
        final CharArrayReference productName = dcx.getQueryEnvironment().getExecutionContext().getOption(XQueryOptions.PRODUCT_NAME);
        if (productName != null) {
            result.attach(productName);
        }
        else {
            // An unset option yields an empty string rather than null, and the caller's object is
            // still returned.
            result.makeEmpty();
        }
        return result;
    }

    public static XSString productVersion(XSString result)
    {
        assert result != null : "ProductProperties::productVersion(): result is null.";
        assert DynamicContext.isInitialized() : "ProductProperties::productVersion(): " +
            "method must be called from a running query.";

        final DynamicContext dcx = DynamicContext.getInstance();
        final CharArrayReference productVersion = dcx.getQueryEnvironment().getExecutionContext().getOption(XQueryOptions.PRODUCT_VERSION);
        if (productVersion != null) {
            result.attach(productVersion);
        }
        else {
            result.makeEmpty();
        }
        return result;
    }

    public static XSString databaseVersion(XSString result)
    {
        assert result != null;
        // The same preconditions as the other helpers apply: a non-null result and a running
        // query.
        assert DynamicContext.isInitialized();

        final DynamicContext dcx = DynamicContext.getInstance();
        final CharArrayReference databaseVersion = dcx.getQueryEnvironment().getExecutionContext().getOption(XQueryOptions.DATABASE_VERSION);
        if (databaseVersion != null) {
            result.attach(databaseVersion);
        }
        else {
            result.makeEmpty();
        }
        return result;
    }

    public static XSString defaultXQueryVersion(XSString result)
    {
        assert result != null : "ProductProperties::defaultXQueryVersion(): result is null.";
        assert DynamicContext.isInitialized() : "ProductProperties::defaultXQueryVersion(): " +
            "method must be called from a running query.";

        final DynamicContext dcx = DynamicContext.getInstance();
        final CharArrayReference defaultXQueryVersion = dcx.getQueryEnvironment().getExecutionContext().getOption(XQueryOptions.DEFAULT_XQUERY_VERSION);
        if (defaultXQueryVersion != null) {
            result.attach(defaultXQueryVersion);
        }
        else {
            // Unlike the other helpers, an unset version falls back to this literal instead of an
            // empty result.
            result.attach("Nov2005");
        }
        return result;
    }

    private ProductProperties()
    {
        // The constructor is private and asserts false, so the class is used only through its
        // static methods. With assertions on, a reflective call fails here.
        assert false;
    }
}
