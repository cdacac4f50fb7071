package com.drabenix.xquery.streaming.parser.ifilter;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Error exceptions pertaining to the IFilter integration
 * 
 */
public class NativeIFilterException extends XqException {

    private static final long serialVersionUID = 677994609L;
    /**
     * Maps each error code to its localized messages; filled once by the static block below.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

    static {
        // Creating messages for the error codes.

        LocaleMessages l1 = new LocaleMessages("xq-ifilter-00100", true, true);
        // The key must equal the code passed to the factory, or lookups fall back to the defaults
        // below.
        m_codeMap.put("xq-ifilter-00100", l1); //$NON-NLS-1$
        l1.addMessage("en_us", "Unspecified error occured."); //$NON-NLS-1$

        LocaleMessages l2 = new LocaleMessages("xq-ifilter-00101", true, true);
        m_codeMap.put("xq-ifilter-00101", l2); //$NON-NLS-1$
        l2.addMessage("en_us", "Out of memory error."); //$NON-NLS-1$

        LocaleMessages l3 = new LocaleMessages("xq-ifilter-00102", true, true);
        m_codeMap.put("xq-ifilter-00102", l3); //$NON-NLS-1$
        l3.addMessage("en_us", "Property value read error."); //$NON-NLS-1$

        LocaleMessages l4 = new LocaleMessages("xq-ifilter-00103", true, true);
        m_codeMap.put("xq-ifilter-00103", l4); //$NON-NLS-1$
        l4.addMessage("en_us", "Text value read error."); //$NON-NLS-1$

        LocaleMessages l5 = new LocaleMessages("xq-ifilter-00104", true, true);
        m_codeMap.put("xq-ifilter-00104", l5); //$NON-NLS-1$
        l5.addMessage("en_us", "Chunk read error."); //$NON-NLS-1$

        LocaleMessages l6 = new LocaleMessages("xq-ifilter-00105", true, true);
        m_codeMap.put("xq-ifilter-00105", l6); //$NON-NLS-1$
        // Messages are registered only under the en_us locale.
        l6.addMessage("en_us", "IFilter DLL not found or couldn't loaded."); //$NON-NLS-1$

        LocaleMessages l7 = new LocaleMessages("xq-ifilter-00106", true, true);
        m_codeMap.put("xq-ifilter-00106", l7); //$NON-NLS-1$
        l7.addMessage("en_us", "IFilter couldn't access the file."); //$NON-NLS-1$
        
    }

    /**
     * Convenience factory method for throwing an unspecified error exception
     * 
     * @return NativeIFilterException
     */
    public static NativeIFilterException unknownError() {

        // Every factory builds an exception with no message text and an empty argument array, so
        // the text comes only from the code map.
        final NativeIFilterException ee = new NativeIFilterException("xq-ifilter-00100", null); //$NON-NLS-1$
        ArrayList<String> alToPopulate = new ArrayList<String>();
        final Object[] oArr = alToPopulate.toArray();
        ee.setArguments(oArr);
        return ee;
    }

    /**
     * Convenience factory method for throwing an out of memory exception
     * 
     * @return NativeIFilterException
     */
    public static NativeIFilterException outOfMemory() {

        final NativeIFilterException ee = new NativeIFilterException("xq-ifilter-00101", null); //$NON-NLS-1$
        ArrayList<String> alToPopulate = new ArrayList<String>();
        final Object[] oArr = alToPopulate.toArray();
        ee.setArguments(oArr);
        return ee;
    }

    /**
     * Convenience factory method for throwing a property read error exception
     * 
     * @return NativeIFilterException
     */
    public static NativeIFilterException propValueReadError() {

        final NativeIFilterException ee = new NativeIFilterException("xq-ifilter-00102", null); //$NON-NLS-1$
        ArrayList<String> alToPopulate = new ArrayList<String>();
        final Object[] oArr = alToPopulate.toArray();
        ee.setArguments(oArr);
        return ee;
    }

    /**
     * Convenience factory method for throwing a text read error exception
     * 
     * @return NativeIFilterException
     */
    public static NativeIFilterException textValueReadError() {

        final NativeIFilterException ee = new NativeIFilterException("xq-ifilter-00103", null); //$NON-NLS-1$
        ArrayList<String> alToPopulate = new ArrayList<String>();
        final Object[] oArr = alToPopulate.toArray();
        ee.setArguments(oArr);
        return ee;
    }

    /**
     * Convenience factory method for throwing a chunck read error exception
     * 
     * @return NativeIFilterException
     */
    public static NativeIFilterException chunkReadError() {

        final NativeIFilterException ee = new NativeIFilterException("xq-ifilter-00104", null); //$NON-NLS-1$
        ArrayList<String> alToPopulate = new ArrayList<String>();
        final Object[] oArr = alToPopulate.toArray();
        ee.setArguments(oArr);
        return ee;
    }

    /**
     * Exception when dll not found or could not be loaded.
     * @return NativeIFilterException
     */
    public static NativeIFilterException ifilterDllError() {

        final NativeIFilterException ee = new NativeIFilterException("xq-ifilter-00105", null); //$NON-NLS-1$
        ArrayList<String> alToPopulate = new ArrayList<String>();
        final Object[] oArr = alToPopulate.toArray();
        ee.setArguments(oArr);
        return ee;

    }

    /**
     * Exception when the filter couldn't access the file.
     * @return NativeIFilterException
     */
    public static NativeIFilterException ifilterAccessError() {

        final NativeIFilterException ee = new NativeIFilterException("xq-ifilter-00106", null); //$NON-NLS-1$
        ArrayList<String> alToPopulate = new ArrayList<String>();
        final Object[] oArr = alToPopulate.toArray();
        ee.setArguments(oArr);
        return ee;

    }

    /**
     * @return an array containing any arguments associated with the error
     *         message
     */
    public Object[] getArguments() {
        return m_arguments;
    }

    /**
     * Overriding methods of the super class
     * 
     */
    public boolean isInternationalizable() {
        // Codes missing from the map are treated as internationalizable, so they still go through
        // message lookup.
        if (m_codeMap.get(m_errorCode) == null)
            return true;
        return m_codeMap.get(m_errorCode).isInternationalizable();
    }

    public boolean isUserFacing() {

        // A disabled user-facing flag on the base class takes precedence over the per-code
        // setting.
        if ((userFacingHasBeenDisabled())) {
            return false;
        }

        // Codes missing from the map default to user-facing.
        if (m_codeMap.get(m_errorCode) == null)
            return true;
        return m_codeMap.get(m_errorCode).isUserFacing();
    }

    public String getUnformatedMessage(String locale) {

        // An unknown code returns a placeholder that names the code instead of throwing, so
        // reporting the error cannot fail itself.
        if (m_codeMap.get(m_errorCode) == null)
            return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)"; //$NON-NLS-1$

        // The locale is handed to LocaleMessages as is; only en_us has messages here.
        return m_codeMap.get(m_errorCode).getMessage(locale);
    }

    /**
     * @param args
     */
    public void setArguments(Object[] args) {
        // Replaces the array rather than copying it; getArguments returns that same reference.
        m_arguments = args;
    }

    private Object[] m_arguments;

    /**
     * Constructs an NativeIFilterException from an error code and message
     * 
     * @param errorCode
     *            the error code for the error condition
     * @param message
     *            the message associated with the error
     */
    public NativeIFilterException(String errorCode, String message) {
        // The message may be null, as in all the factory methods, which depend on the code map for
        // text.
        super(errorCode, message);
    }

    /**
     * Constructs an NativeIFilterException from an error code, message, and nested
     * exception
     * 
     * @param errorCode
     *            the error code for the error condition
     * @param message
     *            the message associated with the error
     * @param throwable
     *            the nested exception
     */
    public NativeIFilterException(String errorCode, String message, Throwable throwable) {
        super(errorCode, message, throwable);
    }

}
