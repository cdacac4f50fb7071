package com.drabenix.xquery.serialize;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An exception that is thrown when a serialization-specific error occurs.
 * It holds the arguments that are inserted into messages and handles
 * the messages.
 */
public class SerializationException extends XqException {
    /** the localized messages */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

    /** the message arguments */
    private Object[] m_arguments;

    /**
     * Fixed so serialized instances stay compatible across rebuilds of this class.
     */
    private static final long serialVersionUID = -1939355841L;

    static {
        // Each error code gets one LocaleMessages entry, registered once when the class loads,
        // with an English message whose {n} slots match the argument order set by the factory
        // methods below.
        LocaleMessages lm = new LocaleMessages( "xq-serialization-00000", true, true );
        m_codeMap.put( "xq-serialization-00000", lm );
        lm.addMessage( "en_us", "Content type [{0}] unknown." );

        lm = new LocaleMessages( "xq-serialization-00001", true, true );
        m_codeMap.put( "xq-serialization-00001", lm );
        lm.addMessage("en_us", "No mapping defined in [{0}] for [{1}].");

        // Zip entry errors
        lm = new LocaleMessages("xq-serialization-10000", true, true);
        m_codeMap.put("xq-serialization-10000", lm);
        lm.addMessage("en_us", "Duplicate entry [{0}] passed to [{1}]. " +
                                "All entry names specified in a given call " +
                                "must be unique within that call.");

        // JSONP Callback errors
        lm = new LocaleMessages("xq-serialization-10200", true, true);
        m_codeMap.put("xq-serialization-10200", lm);
        lm.addMessage("en_us", "Callback option [{0}] is not a legal JavaScript identifier.");
    }

    /**
     * Create an exception for an unknown type value.
     * @param typeName the unknown type value
     * @return the new exception
     */
    public static SerializationException contentTypeUnknown(String typeName) {
        // The message is null because the text comes from the code map and the stored arguments,
        // not from the constructor.
        SerializationException re = new SerializationException( "xq-serialization-00000", null );

        List args = new ArrayList();
        args.add( typeName );

        // Argument order must match the placeholders: {0} is the type name.
        re.m_arguments = args.toArray();

        return re;
    }

    /**
     * Create an exception for a missing mapping.
     * @param container the name of the container for which no mapping exists
     * @param key the key for which the mapping would be
     * @return the new exception
     */
    public static SerializationException noMappingDefined(String container, String key) {
        SerializationException re = new SerializationException( "xq-serialization-00001", null );

        List args = new ArrayList();
        args.add( container );
        args.add( key );

        // {0} is the container and {1} the key, in that order.
        re.m_arguments = args.toArray();

        return re;
    }

    /**
     * xq-serialization-10000: Duplicate entry [{0}] passed to [{1}]...
     * @param name  The duplicate entry that halted the operation
     * @param operation The function that threw this.
     */
    public static SerializationException zipDuplicateEntry(String name, String operation) {
        SerializationException re = new SerializationException( "xq-serialization-10000", null );

        List args = new ArrayList();
        args.add( name );
        args.add( operation );

        // {0} is the duplicate entry name and {1} the operation that received it.
        re.m_arguments = args.toArray();

        return re;
    }
    
    /**
     * xq-serialization-10200: Callback option [{0}] is not a legal JavaScript identifier.
     */
    public static SerializationException jsonpCallbackInvalid(String callbackName) {
        SerializationException re = new SerializationException( "xq-serialization-10200", null );

        List args = new ArrayList();
        args.add( callbackName );

        re.m_arguments = args.toArray();

        return re;
    }

    /**
     * Get the message arguments.
     * @return See description.
     */
    public Object[] getArguments() {
        return m_arguments;
    }

    /**
     * Get whether the message is internationalizable.
     * @return See description.
     */
    public boolean isInternationalizable() {
        // An unregistered code counts as internationalizable by default.
        if ( m_codeMap.get( m_errorCode ) == null )
            return true;
        else
            return m_codeMap.get( m_errorCode ).isInternationalizable();
    }

    /**
     * Get whether the message is user facing.
     * @return See description.
     */
    public boolean isUserFacing() {
        // A disabled user-facing flag overrides whatever the code map says.
        if ( userFacingHasBeenDisabled() )
            return false;

        if ( m_codeMap.get( m_errorCode ) == null )
            return true;
        else
            return m_codeMap.get( m_errorCode ).isUserFacing();
    }

    /**
     * @see com.drabenix.error.TLException#getUnformatedMessage(java.lang.String)
     */
    public String getUnformatedMessage( String locale ) {
        // An unregistered code still produces a readable message naming the code rather than a
        // null.
        if ( m_codeMap.get( m_errorCode ) == null )
            return "!!! No Message found for error code: " + m_errorCode +
                    ". (tlerror.jar may be out of sync)";

        return m_codeMap.get( m_errorCode ).getMessage( locale );
    }

    /**
     * Set the values of the message arguments.
     * @param args  The values to set.
     */
    public void setArguments( Object[] args ) {
        m_arguments = args;
    }

    /**
     * Constructs an exception with the specified statusCode and message.
     * 
     * @param statusCode
     *                the status code
     * @param message
     *                the error message
     */
    public SerializationException(String statusCode, String message) {
        super(statusCode, message);
    }

    /**
     * Constructs an exception with the specified statusCode and message and
     * cause.
     * 
     * @param statusCode
     *                the status code
     * @param message
     *                the error message
     * @param cause
     *                the root cause
     */
    public SerializationException(String statusCode, String message,
                        Throwable cause) {
        super(statusCode, message, cause);
    }
}
