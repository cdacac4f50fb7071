package com.drabenix.xquery.language.extension;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.XQueryLanguageExtensions;

/**
 * This abstract class represents an object that provides a 'pluggable' extension of the
 * XQuery functionality.<p>
 *
 * The object represented by this class has a single responsibility, namely to return an object
 * that implements the requested 'new' functionality.<p>
 *
 * Subclasses should preferably be 'stateless'.
 */
public abstract class XQueryLanguagePack
{
    /**
     * Return an object that provides a corresponding extended XQuery functionality.
     * @param feature the extension feature for which a function is required (must not be null)
     * @param ctx StaticContext (must not be null)
     * @return the corresponding function
     * @throws TLException if the function cannot be created (including if the relevant extension is not supported)
     */
    public abstract Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx) throws TLException;

    /**
     * Return an object that provides a corresponding extended XQuery functionality.
     * @param feature the extension feature for which a function is required (must not be null)
     * @param ctx StaticContext (must not be null)
     * @param arg any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @return the corresponding function
     * @throws TLException if the function cannot be created (including if the relevant extension is not supported)
     */
    public abstract Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg) throws TLException;

    /**
     * Return an object that provides a corresponding extended XQuery functionality.
     * @param feature the extension feature for which a function is required (must not be null)
     * @param ctx StaticContext (must not be null)
     * @param arg1 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @param arg2 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @return the corresponding function
     * @throws TLException if the function cannot be created (including if the relevant extension is not supported)
     */
    public abstract Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg1, Object arg2) throws TLException;

    /**
     * Return an object that provides a corresponding extended XQuery functionality.
     * @param feature the extension feature for which a function is required (must not be null)
     * @param ctx StaticContext (must not be null)
     * @param arg1 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @param arg2 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @param arg3 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @return the corresponding function
     * @throws TLException if the function cannot be created (including if the relevant extension is not supported)
     */
    public abstract Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg1, Object arg2, Object arg3) throws TLException;

    /**
     * Return an object that provides a corresponding extended XQuery functionality.
     * @param feature the extension feature for which a function is required (must not be null)
     * @param ctx StaticContext (must not be null)
     * @param arg1 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @param arg2 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @param arg3 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @param arg4 any additional compile-time argument (that is, other than the StaticContext) that is required to specify the new function
     * @return the corresponding function
     * @throws TLException if the function cannot be created (including if the relevant extension is not supported)
     */
    public abstract Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg1, Object arg2, Object arg3, Object arg4) throws TLException;

    /**
     * Protected Constructor to prevent direct instantiation
     */
    protected XQueryLanguagePack()
    {
    }

}
