package com.drabenix.xquery.java;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An exception raised for Java callbacks.
 */
public class JavaException extends XqException {

    /**
     * Maps each error code of this class to its localized message templates; it is filled once in
     * the static initializer.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

    static {
        LocaleMessages localesMessages = new LocaleMessages(
                "xq-java-10000", true, true);
        m_codeMap.put("xq-java-10000", localesMessages);
        // Placeholder {0} is the method name and {1} the expected type, in the order used by
        // invalidReturn.
        localesMessages.addMessage("en_us", "Empty sequence returned from"
                + " [{0}]. Expected [{1}].");
    }

    private Object[] m_arguments;

    static private final long serialVersionUID = -268853350L;

    /**
     * Creates the exception for an empty sequence returned from a Java
     * method.
     * 
     * @param methodName
     *            of the called method
     * 
     * @param expected
     *            expected return
     * 
     * @return JavaException with the proper parameter filling
     */
    static public JavaException invalidReturn(String methodName,
            String expected) {
        // The message is null and the text comes from the code map, with arguments substituted
        // from m_arguments.
        JavaException exception = new JavaException("xq-java-10000", null);

        List array = new ArrayList();
        array.add(methodName);
        array.add(expected);

        // Argument order must match the placeholders in the registered message.
        exception.m_arguments = array.toArray();

        return exception;
    }

    /**
     * @see com.drabenix.error.XqException#getArguments()
     */
    public Object[] getArguments() {
        return m_arguments;
    }

    /**
     * get whether the error message may be translated.
     * 
     * @return true if it is internationalizable, otherwise false
     * @see com.drabenix.error.XqException#isInternationalizable()
     */
    public boolean isInternationalizable() {
        // Codes that are not registered default to being translatable.
        if (m_codeMap.get(m_errorCode) == null) {
            return true;
        }

        return m_codeMap.get(m_errorCode).isInternationalizable();
    }

    /**
     * Determine if error code may be displayed.
     * 
     * @return true if it may be displayed, otherwise false
     * @see
     * com.drabenix.error.XqException#isUserFacing()
     */
    public boolean isUserFacing() {
        // A global disable overrides the per-code setting.
        if (userFacingHasBeenDisabled()) {
            return false;
        }

        if (m_codeMap.get(m_errorCode) == null) {
            return true;
        }

        return m_codeMap.get(m_errorCode).isUserFacing();
    }

    public String getUnformatedMessage(String locale) {
        if (m_codeMap.get(m_errorCode) == null) {
            // Unregistered codes produce a diagnostic string instead of null.
            return "!!! No Message found for error code: " + m_errorCode
                    + ". (tlerror.jar may be out of sync)";
        }

        return m_codeMap.get(m_errorCode).getMessage(locale);

    }

    /**
     * @param arguments
     *            the m_arguments to set
     */

    public void setArguments(Object[] arguments) {
        m_arguments = arguments;
    }

    /**
     * Constructs a <code>JavaException</code> with an error code and a
     * message.
     * 
     * @param errorCode
     *            an error code
     * @param message
     *            message, may be null
     */
    public JavaException(String errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Constructs a <code>JavaException</code> with an error code, a message
     * and a cause.
     * 
     * @param errorCode
     *            an error code
     * @param message
     *            message, may be null
     * @param cause
     *            exception that triggered this exception, may be null
     */
    public JavaException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

}
