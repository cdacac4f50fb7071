/*
 * Keeps one process-wide table of query option names, each a QName, along with the fixed text
 * values that several of them accept. The static block fills OPTIONS_TABLE when the class loads.
 * Most entries go through an add method that takes the name from the table and then tells
 * OptionManager what kind of value it holds: boolean, integer, enum list, string, URI or time
 * zone. The typed getters read an option's text from a QueryContext, OptionSource or QueryRuntime,
 * turn it into a Java value, and return the caller's default when the option is absent.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.xml.OptionSource;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.options.OptionManager;

import java.util.Iterator;

/**
 * Static registry of options.
 *
 * Extended options are in the namespace Namespaces.TIG_URI.
 */
public class XQueryOptions
{
    public static final CharString TRUE = new CharString("true");
    public static final CharString FALSE = new CharString("false");
    
    // values
    public static final CharString ORDERED = new CharString("ordered");
    public static final CharString UNORDERED = new CharString("unordered");
    public static final CharString EMPTY_LEAST = new CharString("least");
    public static final CharString EMPTY_GREATEST = new CharString("greatest");
    /**
     * Holds the same text as PRESERVE below but is a separate object; the xmlspace and
     * boundary-space lists use this one, while the construction and copy-namespaces lists use
     * PRESERVE.
     */
    public static final CharString XMLSPACE_PRESERVE = new CharString("preserve");
    public static final CharString XMLSPACE_STRIP = new CharString("strip");
    public static final CharString PRESERVE = new CharString("preserve");
    public static final CharString NO_PRESERVE = new CharString("no-preserve");
    public static final CharString INHERIT = new CharString("inherit");
    public static final CharString NO_INHERIT =  new CharString("no-inherit");
    public static final CharString STRIP = new CharString("strip");
    public static final CharString CODEPOINT_COLLATION = 
        new CharString("http://www.w3.org/2003/05/xpath-functions/collation/codepoint");
    public static final CharString BASE64_ENCODING = new CharString("base64");
    public static final CharString HEX_ENCODING = new CharString("hex");
    public static final CharString NO_ENCODING = new CharString("none");
    public static final CharString TEXT_ENCODING = new CharString("text");
    public static final CharString LOG_FATAL = new CharString("fatal");
    public static final CharString LOG_ERROR = new CharString("error");
    public static final CharString LOG_DEBUG = new CharString("debug");
    public static final CharString LOG_INFO = new CharString("info");
    public static final CharString LOG_WARNING = new CharString("warning");
    
    /**
     * Allowed values for the error-reporting-level option, passed to addEnumOption in this order.
     */
    public static final CharString HALT_ON_FATAL_ONLY = new CharString("fatal_only");
    public static final CharString HALT_ON_ERRORS_ONLY = new CharString("errors_only");
    public static final CharString HALT_ON_WARNINGS = new CharString("warnings");
    public static final CharString DO_NOT_HALT = new CharString("nothing");
    
    /**
     * Allowed values for the validation-mode option.
     */
    public static final CharString VALIDATION_STRICT = new CharString("strict");
    public static final CharString VALIDATION_LAX = new CharString("lax");
    public static final CharString VALIDATION_SKIP = new CharString("skip");
    
    /**
     * Allowed values for force-native-arithmetic, naming Java numeric types.
     */
    public static final CharString DOUBLE = new CharString("double");
    public static final CharString FLOAT = new CharString("float");
    public static final CharString LONG = new CharString("long");
    public static final CharString INT = new CharString("int");
    
    // options
    public static final QName DEFAULT_XQUERY_VERSION;
    public static final QName DEFAULT_COLLATION;
    public static final QName IMPLICIT_TIMEZONE;
    public static final QName DEFAULT_EMPTY_SEQUENCE_ORDERING;
    public static final QName ORDERING;
    public static final QName XMLSPACE_HANDLING;
    public static final QName BOUNDARY_SPACE_HANDLING;
    public static final QName COPY_NAMESPACES_PRESERVE_MODE;
    public static final QName COPY_NAMESPACES_INHERIT_MODE;
    public static final QName CONSTRUCTION;
    public static final QName INHERIT_NAMESPACES;
    public static final QName XQUERY_FLAGGER;
    public static final QName MIN_MEMORY_POOL_SIZE;
    public static final QName MAX_MEMORY_POOL_SIZE;
    public static final QName ROUND_TRIPPING;
    public static final QName BINARY_ENCODING;
    public static final QName CHARSET_ENCODING;
    public static final QName VALIDATION_VERSION;
    public static final QName SIGNIFICANT_DIGITS;
    public static final QName INBOUND_TRANSFORMATION;
    public static final QName OUTBOUND_TRANSFORMATION;
    public static final QName LOGGING_LEVEL;
    public static final QName SUPPRESS_PUSHDOWN;
    public static final QName OPTIMIZE;
    public static final QName ERROR_REPORTING_LEVEL;
    public static final QName MONITOR_MEMORY;
    public static final QName VALIDATION_MODE;
    public static final QName EXPERIMENTAL;
    public static final QName STRICT;
    public static final QName TEMP_DIR;
    public static final QName MAX_INDEX_MEMORY;
    public static final QName PRODUCT_NAME;
    public static final QName PRODUCT_VERSION;
    public static final QName DATABASE_VERSION;
    public static final QName DIAGNOSTIC_MODE;
    public static final QName PRESERVE_CDATA_SECTIONS;
    public static final QName VALIDATE_ANY;
    public static final QName DEFAULT_THESAURUS;
    public static final QName DEFAULT_STOP_WORDS;
    public static final QName CACHE_POPULATE;
    public static final QName PRESERVE_DOCUMENT_PROPERTIES;
    public static final QName QUERY_TIMEOUT;
    public static final QName FORCE_QUERY_RECOMPILE;
    public static final QName QUERY_SESSION_ID;
    public static final QName PUSHDOWN_ENABLED;
    public static final QName BLOCK_INLINING;
    public static final QName TRACK_OPTIMIZATION;
    public static final QName TRACK_OPTIMIZATION_FILTER;
    public static final QName TRACK_INDEX_USAGE;
    public static final QName SUPPRESS_INDEX_USAGE;
    public static final QName USE_NATIVE_ARITHMETIC;
    public static final QName FORCE_NATIVE_ARITHMETIC;
    public static final QName MAX_ATOMIC_VALUE_SIZE;
	public static final QName STABLE_FILE_COLLECTION;
	public static final QName REPORT_TIMING;
	public static final QName REPORT_GENERATED;
	public static final QName CODE_DEBUG;
    public static final QName MAX_FUNCTION_CALL_DEPTH;
    public static final QName VALIDATE_DIRECT;
    public static final QName DISABLE_SHALLOW_HASH;
    public static final QName DISABLE_HASH_SHARING;
    public static final QName DEFER_DECOMPOSITION;
    public static final QName DEFAULT_PROCESS_CONTENTS;
    public static final QName USE_COLUMN_HEADERS;
    
    /**
     * Must stay declared above the static block, which reads it both directly and through the add
     * methods; static initializers run in text order, so the table already exists when the block
     * starts.
     */
    public static final QNameTable OPTIONS_TABLE = new QNameTable();
    
    static {
        // Namespace for the extended options; entries added with a null uri have no namespace.
        String divaUri = com.drabenix.xquery.Namespaces.TIG_URI.toString();
        
        // create options
        DEFAULT_XQUERY_VERSION = OPTIONS_TABLE.get(null, "default-xquery-version");
        // Entries taken straight from the table, such as this one, ORDERING, MAX_INDEX_MEMORY and
        // CODE_DEBUG, get no value kind registered with OptionManager here.
        DEFAULT_COLLATION = OPTIONS_TABLE.get(null, "default-collation");
        DEFAULT_EMPTY_SEQUENCE_ORDERING = OPTIONS_TABLE.get(null, "default-empty-sequence-ordering");
        ORDERING = OPTIONS_TABLE.get(null, "ordering");
        // Registers the name and gives OptionManager preserve and strip as the listed values for
        // xmlspace.
        XMLSPACE_HANDLING = addEnumOption(null, "xmlspace", 
            new CharArrayReference[]{XMLSPACE_PRESERVE, XMLSPACE_STRIP});
        BOUNDARY_SPACE_HANDLING = addEnumOption(null, "boundary-space",
            new CharArrayReference[]{XMLSPACE_PRESERVE, XMLSPACE_STRIP});
        COPY_NAMESPACES_PRESERVE_MODE = addEnumOption(null, "copy-namespaces-preserve-mode",
            new CharArrayReference[]{PRESERVE, NO_PRESERVE});
        COPY_NAMESPACES_INHERIT_MODE = addEnumOption(null, "copy-namespaces-inherit-mode",
            new CharArrayReference[]{INHERIT, NO_INHERIT});
        CONSTRUCTION = addEnumOption(null, "construction", 
            new CharArrayReference[]{PRESERVE, STRIP});
        INHERIT_NAMESPACES = addBooleanOption(null, "inherit-namespaces");
        XQUERY_FLAGGER = addBooleanOption(null, "xquery-flagger");
        
        // The options from here on mix namespaces: the memory pool, encoding, logging and
        // error-reporting options use divaUri, while others such as suppress-pushdown and optimize
        // use null.
        MIN_MEMORY_POOL_SIZE = addIntegerOption(divaUri, "min-memory-pool");
        MAX_MEMORY_POOL_SIZE = addIntegerOption(divaUri, "max-memory-pool");
        ROUND_TRIPPING = addBooleanOption(divaUri, "round-tripping");
        BINARY_ENCODING = addEnumOption(divaUri, "binary-encoding", 
            new CharArrayReference[]{BASE64_ENCODING, HEX_ENCODING, NO_ENCODING, TEXT_ENCODING});
        CHARSET_ENCODING = addStringOption(divaUri, "character-encoding");
        VALIDATION_VERSION = addIntegerOption(divaUri, "validation-version");
        // The field name differs from the local name, so lookups by text must use decimal-digits.
        SIGNIFICANT_DIGITS = addIntegerOption(divaUri, "decimal-digits" );
        INBOUND_TRANSFORMATION = addURIOption(divaUri, "inbound-transformation");
        OUTBOUND_TRANSFORMATION = addURIOption(divaUri, "outbound-transformation");
        LOGGING_LEVEL = addEnumOption(divaUri, "logging",
            new CharArrayReference[]{LOG_FATAL, LOG_ERROR, LOG_DEBUG, LOG_INFO, LOG_WARNING});
        SUPPRESS_PUSHDOWN = addBooleanOption(null, "suppress-pushdown");
        OPTIMIZE = addIntegerOption(null, "optimize");
        ERROR_REPORTING_LEVEL = addEnumOption(divaUri, "error-reporting-level",
            new CharArrayReference[]{HALT_ON_FATAL_ONLY, HALT_ON_ERRORS_ONLY, HALT_ON_WARNINGS, DO_NOT_HALT});
        MONITOR_MEMORY = addBooleanOption(null, "monitor-memory");
        VALIDATION_MODE = addEnumOption(null, "validation-mode",
            new CharArrayReference[]{VALIDATION_STRICT, VALIDATION_LAX, VALIDATION_SKIP});
        EXPERIMENTAL = addBooleanOption(null, "experimental");
        STRICT = addBooleanOption(null, "strict");
        TEMP_DIR = addURIOption(null, "temp-dir");
        MAX_INDEX_MEMORY = OPTIONS_TABLE.get(null, "max-index-memory");
        PRODUCT_NAME = addStringOption(null, "product-name");
        PRODUCT_VERSION = addStringOption(null, "product-version");
        DATABASE_VERSION = addStringOption(null, "database-version");
        PUSHDOWN_ENABLED = addBooleanOption(null, "pushdown-enabled");
        BLOCK_INLINING = addBooleanOption(null, "block-inlining");
        TRACK_OPTIMIZATION = addBooleanOption(null, "track-optimization");
        TRACK_OPTIMIZATION_FILTER = OPTIONS_TABLE.get(null, "track-optimization-filter");
        SUPPRESS_INDEX_USAGE = addBooleanOption(null, "suppress-index-usage");
        STABLE_FILE_COLLECTION = addBooleanOption(null, "stable-file-collection");
        REPORT_TIMING = addBooleanOption(null, "report-timing");
        REPORT_GENERATED = addURIOption(null, "report-generated");
        CODE_DEBUG = OPTIONS_TABLE.get(null, "code-debug");
        DIAGNOSTIC_MODE = addStringOption(null, "diagnostic-mode");
        PRESERVE_CDATA_SECTIONS = addBooleanOption(null, "preserve-cdata-sections");
        VALIDATE_ANY = addBooleanOption(null, "validate-any");
        TRACK_INDEX_USAGE = addBooleanOption(null, "track-index-usage");
        DEFAULT_THESAURUS = addURIOption(null, "default-thesaurus");
        DEFAULT_STOP_WORDS = addURIOption(null, "default-stop-words");
        // Registered as a positive integer, unlike the plain integer kind used for optimize and
        // the memory pool sizes.
        MAX_FUNCTION_CALL_DEPTH = addPositiveIntegerOption(null, "max-function-call-depth");
        VALIDATE_DIRECT = addBooleanOption(null, "validate-direct");
        USE_NATIVE_ARITHMETIC = addBooleanOption(null, "use-native-arithmetic");
        FORCE_NATIVE_ARITHMETIC = addEnumOption(null, "force-native-arithmetic",
            new CharArrayReference[]{ DOUBLE, FLOAT, LONG, INT });
        MAX_ATOMIC_VALUE_SIZE = addPositiveIntegerOption(null, "max-atomic-value-size");
        // The local name here is cache-populating, not the field's wording.
        CACHE_POPULATE = OPTIONS_TABLE.get(null, "cache-populating");
        PRESERVE_DOCUMENT_PROPERTIES = addBooleanOption(null, "preserve-document-properties");
        QUERY_TIMEOUT = addPositiveIntegerOption(null, "query-timeout");
        FORCE_QUERY_RECOMPILE = addBooleanOption(null, "force-query-recompile");
        // addOption only takes the name from the table and registers no value kind, as does the
        // next line.
        DISABLE_SHALLOW_HASH = addOption(null, "disable-shallow-hash");
        DISABLE_HASH_SHARING = addOption(null, "disable-hash-sharing");
        QUERY_SESSION_ID = addStringOption(null, "query-session-id");
        IMPLICIT_TIMEZONE = addTimeZoneOption(null, "implicit-timezone");
        DEFER_DECOMPOSITION = addBooleanOption(null, "defer-decomposition");
        // Uses the XML Schema namespace rather than null or divaUri, so the name carries that
        // namespace.
        DEFAULT_PROCESS_CONTENTS = addStringOption("http://www.w3.org/2001/XMLSchema", "default-processContents");
        USE_COLUMN_HEADERS = addBooleanOption(null, "use-column-headers");
    }
    
    /**
     * Walks every option name in the table, including any added after class load; unlike the add
     * methods it takes no lock.
     */
    public static Iterator<QName> iterator() {
        return OPTIONS_TABLE.iterator();
    }
    
    /**
     * Uses find rather than the get call the add methods use, and takes the namespace and local
     * name as character references.
     */
    public static QName getOption(CharArrayReference uri, CharArrayReference localName)
    {
        return OPTIONS_TABLE.find(uri, localName);
    }

    /**
     * All add methods are static synchronized, so they share the lock on the XQueryOptions class
     * and run one at a time.
     */
    public static synchronized QName addOption( CharArrayReference uri, CharArrayReference name ) {
        return OPTIONS_TABLE.get( uri, name );
    }
    
    public static synchronized QName addOption( String uri, String name ) {
        return OPTIONS_TABLE.get( uri, name );
    }
    
    /**
     * Every typed add method follows the same two steps: take the QName from the table, then
     * register its value kind with OptionManager under that QName.
     */
    public static synchronized QName addBooleanOption( String uri, String name ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerBooleanOption( option );
        return option;
    }

    public static synchronized QName addPositiveIntegerOption( String uri, String name ) {
		QName option = OPTIONS_TABLE.get( uri, name );
		OptionManager.registerPositiveIntegerOption( option );
		return option;
	}
    
    public static synchronized QName addIntegerOption( String uri, String name ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerIntegerOption( option );
        return option;
    }
    
    public static synchronized QName addFloatOption( String uri, String name ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerFloatOption( option );
        return option;
    }
    
    public static synchronized QName addDoubleOption( String uri, String name ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerDoubleOption( option );
        return option;
    }
    
    public static synchronized QName addEnumOption( String uri, String name, CharArrayReference [] values ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerEnumOption( option, values );
        return option;
    }
    
    /**
     * enumClass must be an enum type, because getEnumConstants returns null for any other class
     * and values.length would then throw NullPointerException.
     */
    public static synchronized QName addEnumOption( String uri, String name, Class<?> enumClass ) {
        Object [] values = enumClass.getEnumConstants();
        CharArrayReference [] optionValues = new CharArrayReference[values.length];
        for ( int i = 0; i < values.length; i++ ) {
            // name() gives the declared identifier, so an enum with constants A and B yields the
            // allowed values A and B even if toString is overridden.
            optionValues[i] = new CharString( ((Enum)values[i]).name() );
        }
        return addEnumOption( uri, name, optionValues );
    }

    public static synchronized QName addStringOption( String uri, String name ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerStringOption( option );
        return option;
    }
    
    public static synchronized QName addTimeZoneOption( String uri, String name ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerTimeZoneOption( option );
        return option;
    }
    
    public static synchronized QName addURIOption( String uri, String name ) {
        QName option = OPTIONS_TABLE.get( uri, name );
        OptionManager.registerURIOption( option );
        return option;
    }
    
    /**
     * Returns defaultOption when the context has no value for the option; otherwise it parses the
     * text with XSDBoolean and keeps the default if the parse yields null.
     */
    public static boolean getBooleanOption(QueryContext qContext, QName option, boolean defaultOption)
    {
        // The option must be one of the table's names; this is only checked when the JVM runs with
        // assertions enabled.
        assert OPTIONS_TABLE.contains(option);

        boolean returnValue = defaultOption;
        
        CharArrayReference value = qContext.getOption(option);
        if(value != null)
        {
            Boolean parsedVal = XSDBoolean.parse(value, defaultOption);
            if(parsedVal == null)
            {
                // An unparsable value is logged at level 4 with the expected forms true, false, 1
                // or 0, and the default is still returned.
                qContext.log(4, StaticException.invalidOptionValue(value.toString(), 
                    option.getClarkForm().toString(), "true|false|1|0"));
            }
            else
            {
                returnValue = parsedVal.booleanValue();
            }
        }
        
        return returnValue;
    }
    
    /**
     * Works like the QueryContext variant, but a value that does not parse falls back to the
     * default without any log entry.
     */
    public static boolean getBooleanOption(OptionSource optSrc, QName option, boolean defaultOption)
    {
        assert OPTIONS_TABLE.contains(option);

        boolean returnValue = defaultOption;
        
        CharArrayReference value = optSrc.getOption(option);
        if(value != null)
        {
            Boolean parsedVal = XSDBoolean.parse(value, defaultOption);
            if(parsedVal == null)
            {
                returnValue = defaultOption;
            }
            else
            {
                returnValue = parsedVal.booleanValue();
            }
        }
        
        return returnValue;        
    }
    
    /**
     * Returns defaultVal only when the source has no value; otherwise the result is whatever
     * SimpleIntParser makes of the text.
     */
    public static int getIntOption(OptionSource source, QName option, int defaultVal )
    {
        assert OPTIONS_TABLE.contains( option );

        int returnValue = defaultVal;
        
        CharArrayReference value = source.getOption( option );
        if ( value != null )
        {
            returnValue = SimpleIntParser.parseInt( value );
        }
        return returnValue;
    }
    
    public static float getFloatOption(OptionSource source, QName option, float defaultVal )
    {
        assert OPTIONS_TABLE.contains( option );
        
        float returnValue = defaultVal;
        
        CharArrayReference value = source.getOption( option );
        if ( value != null )
        {
            // Float.parseFloat throws NumberFormatException for text that is not a float, and
            // nothing here catches it. The double variant below behaves the same way.
            returnValue = Float.parseFloat( value.toString() );
        }
        return returnValue;
    }
    
    public static double getDoubleOption(OptionSource source, QName option, double defaultVal )
    {
        assert OPTIONS_TABLE.contains( option );
        
        double returnValue = defaultVal;
        
        CharArrayReference value = source.getOption( option );
        if ( value != null )
        {
            returnValue = Double.parseDouble( value.toString() );
        }
        return returnValue;
    }
    
    /**
     * Same flow as the QueryContext variant, but a bad value is reported through qRuntime.warning,
     * which is why the method declares TLException.
     */
    public static boolean getBooleanOption( QueryRuntime qRuntime, QName option,
        boolean defaultOption ) throws TLException
    {
        assert OPTIONS_TABLE.contains(option);

        boolean returnValue = defaultOption;
        
        CharArrayReference value = qRuntime.getOption(option);
        if (value != null)
        {
            Boolean parsedVal = XSDBoolean.parse(value, defaultOption);
            if (parsedVal == null)
            {
                qRuntime.warning(StaticException.invalidOptionValue(value.toString(),
                    option.getClarkForm().toString(), "true|false|1|0"));
            }
            else
            {
                returnValue = parsedVal.booleanValue();
            }
        }
        
        return returnValue;
    }
    
    public static long getLongOption(QueryRuntime qRuntime, QName option, long defaultOption)
        throws TLException
    {
        assert OPTIONS_TABLE.contains(option);

        long returnValue = defaultOption;
        
        CharArrayReference value = qRuntime.getOption(option);
        if (value != null)
        {
            // XSLong checks the text against the long type; only a value that validates replaces
            // the default.
            XSLong longVal = new XSLong( value );
            if( !longVal.validate() )
            {
                // The expected range in the warning reads -9223372036854775808 -
                // 9223372036854775807, built from the two Long limits.
                qRuntime.warning(StaticException.invalidOptionValue(value.toString(),
                        option.getClarkForm().toString(), 
                        Long.toString(Long.MIN_VALUE) + " - " + Long.toString(Long.MAX_VALUE) ));
            }
            else
            {
                returnValue = longVal.getLongValue();
            }
        }
        
        return returnValue;
    }
}
