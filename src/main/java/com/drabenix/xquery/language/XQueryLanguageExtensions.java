/*
 * Keeps a registry of language packs, filled when the class initializes by asking the engine for
 * its deployment properties under the "language." prefix, and lets getExtension look a pack up by
 * id, falling back to the default pack. It also names the full-text and web-services extension ids
 * and lists in Features the grammar constructs those extensions cover.
 */
package com.drabenix.xquery.language;

import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;
import com.drabenix.xquery.language.extension.DefaultLanguagePack;
import com.drabenix.xquery.language.extension.XQueryLanguagePack;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide access to language extensions.
 *
 */
public final class XQueryLanguageExtensions
{
    public static final String XQUERY_FULL_TEXT_10 = "full-text.1.0";
    public static final String XQUERY_WEB_SERVICES = "web-services";
    public static final String XQUERY_FULL_TEXT_EXTENSIONS = "full-text-extensions";
    
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes what ordinal()
     * returns to any code relying on it.
     */
    public static enum Features
    {
        // Full text
        FTOptionDecl,
        FTContainsExpr,
        FTFilterExpr,
        FTSelection,
        FTScoreExpr,
        FTOr,
        FTAnd,
        FTModifiers,
        FTSelectionWeight,
        FTProximity,
        FTMatchOption,
        FTMildNot,
        FTUnaryNot,
        FTWordsSelection,
        FTWords,
        FTAnyAllOption,
        LOWERCASE,
        UPPERCASE,
        CASE_SENSITIVE,
        CASE_INSENSITIVE,
        WITH_DIACRITICS,
        WITHOUT_DIACRITICS,
        DIACRITICS_SENSITIVE,
        DIACRITICS_INSENSITIVE,
        WITH_STEMMING,
        WITHOUT_STEMMING,
        FTThesaurusOption,
        FTThesaurusList,
        FTThesaurusID,
        FTStopwordOption,
        WITH_STOP_WORDS,
        WITHOUT_STOP_WORDS,
        WITH_DEFAULT_STOP_WORDS,
        FTRefOrList_AT_STRING_LITERAL,
        FTRefOrList_StringLiteralList,
        FTInclExclStringLiteral_UNION,
        FTInclExclStringLiteral_EXCEPT,
        FTLanguageOption,
        WITH_WILDCARDS,
        WITHOUT_WILDCARDS,
        FTExtensionOption,
        AT_START,
        AT_END,
        ENTIRE_CONTENT,
        ANY,
        ALL,
        PHRASE,
        ANY_WORD,
        ALL_WORDS,
        FTRange,
        FTDistance,
        FTWindow,
        FTTimes,
        FTScope,
        WORDS,
        SENTENCES,
        PARAGRAPHS,
        FTBigUnit,
        FTIgnoreOption,
        FTOrdered,

        // Web services
        ServiceImportDecl,
        OptionalServicePortList,
        OptionalPort,
        
    }


    // The registered language packs for the parser, keyed by language.
    private static final Map<String /* language */, XQueryLanguagePack /* plugin */> LANGUAGE_PACKS
        = new HashMap<String, XQueryLanguagePack>();
    /**
     * Runs once at class initialization, so every pack the engine reports during this call is in
     * the map before the first getExtension call.
     */
    static
    {
        SingletonDeploymentListener registry = new SingletonDeploymentListener()
        {
            public String getPrefix()
            {
                return "language.";
            }


            protected void onProperty(String name, Object value)
            {
                // A value of another type makes this cast throw ClassCastException; a name
                // reported twice keeps the later pack.
                LANGUAGE_PACKS.put(name, (XQueryLanguagePack) value);
            }
        };
        XQueryEngine.getDeploymentProperties(registry);
    }


    /**
     * Retrieve an extension.
     * 
     * @param extensionId the identifier of the extension
     * @return the registered parser plugin for the specified {@code extensionId}, if any. If no extension
     * with the specified id was registered, the default language pack is returned.
     */
    public static XQueryLanguagePack getExtension(String extensionId)
    {
        // An id never registered, or null, which HashMap accepts as a key, yields null here and so
        // falls through to the default pack.
        XQueryLanguagePack result = LANGUAGE_PACKS.get(extensionId);
        if (result == null)
        {
            result = DefaultLanguagePack.getInstance();
        }
        return result;
    }
}
