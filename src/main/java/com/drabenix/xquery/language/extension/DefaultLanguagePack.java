/*
 * A singleton XQueryLanguagePack that supports no extension at all. Every get overload, whatever
 * its number of arguments, throws the QueryException for an unsupported language extension, named
 * by the feature's string form, and never returns an object. Callers reach the one shared instance
 * through getInstance, because the constructor is private.
 */
package com.drabenix.xquery.language.extension;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.XQueryLanguageExtensions;

public class DefaultLanguagePack extends XQueryLanguagePack
{
    /**
     * DefaultLanguagePack
     *
     */
    private DefaultLanguagePack()
    {
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.language.extension.XQueryLanguagePack#get(com.drabenix.xquery.language.XQueryLanguageExtensions.Features, com.drabenix.xquery.compile.StaticContext)
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx) throws TLException
    {
        // A null feature fails here with a NullPointerException before the QueryException is
        // built, which matches the base class rule that feature must not be null.
        throw QueryException.unsupportedLanguageExtension(feature.toString());
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.language.extension.XQueryLanguagePack#get(com.drabenix.xquery.language.XQueryLanguageExtensions.Features, com.drabenix.xquery.compile.StaticContext, java.lang.Object)
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg0) throws TLException
    {
        // The extra compile-time arguments are ignored, and so are those in the overloads below;
        // only the feature goes into the error.
        throw QueryException.unsupportedLanguageExtension(feature.toString());
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.language.extension.XQueryLanguagePack#get(com.drabenix.xquery.language.XQueryLanguageExtensions.Features, com.drabenix.xquery.compile.StaticContext, java.lang.Object, java.lang.Object)
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg0, Object arg1) throws TLException
    {
        throw QueryException.unsupportedLanguageExtension(feature.toString());
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.language.extension.XQueryLanguagePack#get(com.drabenix.xquery.language.XQueryLanguageExtensions.Features, com.drabenix.xquery.compile.StaticContext, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg0, Object arg1, Object arg2) throws TLException
    {
        throw QueryException.unsupportedLanguageExtension(feature.toString());
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.language.extension.XQueryLanguagePack#get(com.drabenix.xquery.language.XQueryLanguageExtensions.Features, com.drabenix.xquery.compile.StaticContext, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext ctx, Object arg0, Object arg1, Object arg2, Object arg3) throws TLException
    {
        throw QueryException.unsupportedLanguageExtension(feature.toString());
    }

    /**
     * Created eagerly when the class loads. The class has no other fields, so this single instance
     * can be shared by every caller.
     */
    private static final DefaultLanguagePack INSTANCE = new DefaultLanguagePack();

    public static DefaultLanguagePack getInstance()
    {
        return INSTANCE;
    }
}
