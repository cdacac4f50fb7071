/*
 * Keeps a static registry of XQuery versions, each pairing a parser factory, a literal, a
 * statement bit mask, a types-in-XS flag and a default collation. Each register call, run here in
 * field order during class initialization, adds the version to a literal map and a mask map and
 * ORs its mask into the combined mask. The two maps must therefore be initialized above the
 * register calls. Versions are then looked up by literal, by exact mask bit, or by the first
 * version whose bits all appear in a statement mask.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.log.MessageLog;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.LanguageParser;
import com.drabenix.xquery.language.Lexxer;
import com.drabenix.xquery.language.XQuery10ParserFactory;
import com.drabenix.xquery.language.XQueryParserFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents an XQuery version. Registered versions are 1.0 November 2005 and 1.0 January 2007; "1.0" and the default
 * both refer to 1.0 January 2007.
 */
public final class XQueryVersion
{
    /**
     * Keyed by literal; after initialization it holds "Nov2005", "Jan2007" and the "1.0" alias,
     * which maps to the same instance as "Jan2007".
     */
    private static final Map<CharSequence, XQueryVersion> VERSION_MAP = new HashMap<CharSequence, XQueryVersion>();

    /**
     * Keyed by each version's mask narrowed to int: 4 for Nov2005 and 8 for Jan2007.
     */
    private static final IntObjectMap<XQueryVersion> MASK_TO_VERSION = new IntObjectMap<XQueryVersion>();

    public static final String VERSION_1_0 = "1.0";

    public static final String NOV_2005 = "Nov2005";

    public static final String JAN_2007 = "Jan2007";

    public static final XQueryVersion XQUERY_1_0_NOV2005 = register(XQuery10ParserFactory.getInstance(), NOV_2005, 4L, false, Collation.CODEPOINT);

    public static final XQueryVersion XQUERY_1_0_JAN2007 = register(XQuery10ParserFactory.getInstance(), JAN_2007, 8L, true, Collation.CODEPOINT);

    public static final XQueryVersion DEFAULT = XQUERY_1_0_JAN2007;

    static
    {
        // Runs after both register calls above, so DEFAULT is already assigned; "1.0" is only a
        // map alias and is not the literal of any instance.
        VERSION_MAP.put(VERSION_1_0, DEFAULT);
    }

    /**
     * Checks whether the XQuery version of the given runtime has the given literal.
     * 
     * @param runtime
     * @param specification
     * @return true if the literal matches
     */
    public static boolean isSpecification(QueryRuntime runtime, String specification)
    {
        // Compares with the instance literal, so "Jan2007" can match but "1.0" never does, even
        // though getVersion("1.0") finds Jan2007.
        return runtime.getXQueryVersion().getLiteral().equals(specification);
    }

    // accumulated by register() during static initialization, so it must not have an initializer
    private static long VERSION_MASK;

    private final String m_literal;

    private final CharArrayReference m_literalRef;

    private final long m_statementMask;

    private final boolean m_areTypesInXS;

    private final XQueryParserFactory m_xqueryParserFactory;

    private final CharArrayReference m_defaultCollation;

    private XQueryVersion(XQueryParserFactory xqueryParserFactory, String literal, long statementMask, boolean areTypesInXS, CharArrayReference defaultCollation)
    {
        m_xqueryParserFactory = xqueryParserFactory;
        m_literal = literal;
        m_statementMask = statementMask;
        m_areTypesInXS = areTypesInXS;
        m_literalRef = new CharString(literal);
        m_defaultCollation = defaultCollation;
    }

    public static long getAllMask()
    {
        return VERSION_MASK;
    }

    /**
     * a parser factory could be set null, for an XQuery version which is not supported.
     */
    public final boolean isSupported()
    {
        return m_xqueryParserFactory != null;
    }

    public final Lexxer newLexxer(StaticContext staticContext, CharArrayReference input_query, MessageLog log)
    {
        // Delegates without a null check, so on a version whose isSupported() is false this and
        // newParser throw NullPointerException.
        return m_xqueryParserFactory.newLexxer(staticContext, input_query, log);
    }

    public final LanguageParser newParser(StaticContext staticContext )
    {
        return m_xqueryParserFactory.newParser(staticContext);
    }

    public final CharArrayReference getDefaultCollation()
    {
        return m_defaultCollation;
    }

    /**
     * find XQueryVersion by name, for example "Nov2005"
     * 
     * @param xqueryVersionLiteral
     * @return the matching XQueryVersion, null if there isnt one.
     */
    public static XQueryVersion getVersion(CharSequence xqueryVersionLiteral)
    {
        // HashMap lookup uses the argument's hashCode and equals, so a String matches the String
        // keys, but a StringBuilder with the same characters does not.
        return VERSION_MAP.get(xqueryVersionLiteral);
    }

    public static XQueryVersion getVersion(long statementMask, XQueryVersion defaultVersion)
    {
        XQueryVersion result = defaultVersion;

        // A non-null default wins regardless of the mask, and a zero mask gives DEFAULT. Otherwise
        // the first version, in map order, whose bits are all set is returned, or null if none is.
        // Example: mask 9 (8 | 1) holds Jan2007's bit 8 but not Nov2005's bit 4, so Jan2007 is
        // returned.
        if (result == null)
        {
            if (statementMask != 0)
            {
                Iterator<XQueryVersion> versions = VERSION_MAP.values().iterator();

                while (versions.hasNext())
                {
                    XQueryVersion version = versions.next();
                    long versionMask = version.getStatementMask();

                    if ((statementMask & versionMask) == versionMask)
                    {
                        result = version;
                        break;
                    }
                }
            }
            else
            {
                result = DEFAULT;
            }
        }

        return result;
    }

    public static XQueryVersion getVersion(long statementMask)
    {
        // Keeps only registered bits and needs an exact entry: 9 & 12 = 8 gives Jan2007, while
        // mask 12 has no entry because no version registered 12.
        return MASK_TO_VERSION.get((int) (statementMask & VERSION_MASK));
    }

    public static Iterator<XQueryVersion> listAllVersions()
    {
        // Iterates the literal map's values, so the Jan2007 instance appears twice, once for
        // "Jan2007" and once for the "1.0" alias.
        return VERSION_MAP.values().iterator();
    }

    public final String getLiteral()
    {
        return m_literal;
    }

    /**
     * @return statement mask which is a bit mask of acceptable statements.
     */
    public final long getStatementMask()
    {
        return m_statementMask;
    }

    public final boolean areTypesInXS()
    {
        return m_areTypesInXS;
    }

    public final CharArrayReference getLiteralForm()
    {
        return m_literalRef;
    }

    public static XQueryVersion register(XQueryParserFactory xqueryParserFactory, String literal, long statementMask, boolean areTypesInXS, CharArrayReference defaultColletion)
    {
        XQueryVersion result = new XQueryVersion(xqueryParserFactory, literal, statementMask, areTypesInXS, defaultColletion);
        // Reusing a literal or mask replaces that map entry, while the combined mask keeps every
        // bit ever ORed in; the mask map uses only the low 32 bits.
        VERSION_MASK |= statementMask;
        VERSION_MAP.put(literal, result);
        MASK_TO_VERSION.put((int) statementMask, result);
        return result;
    }
}
