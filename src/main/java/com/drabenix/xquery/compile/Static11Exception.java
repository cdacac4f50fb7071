/*
 * Static-error exception whose messages are looked up by error code in a class-level table filled
 * when the class loads. A factory builds the exception together with the arguments to substitute
 * into the message. The query methods fall back to fixed answers when a code has no entry in the
 * table.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Static11Exception extends XqException
{
    private Object[] m_arguments;

    private static final Map m_codeMap = new HashMap();

    /**
	 * Create a exception based on a half-resolved error message
	 * 
	 * @param errorCode
	 */
    public Static11Exception(String errorCode, String defaultMessage, Throwable cause)
    {
        super(errorCode, defaultMessage, cause);
    }

    /**
	 * Create a exception based on a half-resolved error message
	 *  
	 */
    public Static11Exception(String errorCode, String defaultMessage)
    {
        super(errorCode, defaultMessage);
    }

    /**
     * You supply the arguments to embed within the error message
     * 
     * @param typeName
     * @return a Static11Exception
     */
    public static Static11Exception functionOptionRedefined(String typeName)
    {
        // No default message is passed, because the text comes from the table; typeName becomes
        // the only argument and fills placeholder {0}.
        Static11Exception e = new Static11Exception("xq-static-30106", null);
        List args = new ArrayList();
        args.add(typeName);
        e.m_arguments = args.toArray();
        return e;
    }

    /**
     * @return Returns the arguments.
     */
    public Object[] getArguments()
    {
        return m_arguments;
    }

    public boolean isInternationalizable()
    {
        // Codes without an entry count as internationalizable.
        if (m_codeMap.get(m_errorCode) == null) return true;
        return ((LocaleMessages) (m_codeMap.get(m_errorCode))).isInternationalizable();
    }

    public boolean isUserFacing()
    {
        // A disabled user-facing setting wins over whatever the table entry says.
        if (userFacingHasBeenDisabled()) return false;
        if (m_codeMap.get(m_errorCode) == null) return true;
        return ((LocaleMessages) (m_codeMap.get(m_errorCode))).isUserFacing();
    }

    public String getUnformatedMessage(String locale)
    {
        // Without an entry, a diagnostic text naming the code is returned instead of an exception
        // being thrown.
        if (m_codeMap.get(m_errorCode) == null) return "!!! No Message found for error code: " + m_errorCode
                + ". (tlerror.jar may be out of sync)";
        return ((LocaleMessages) (m_codeMap.get(m_errorCode))).getMessage(locale);
    }

    /**
     * @param arguments The arguments to set.
     */
    public void setArguments(Object[] arguments)
    {
        m_arguments = arguments;
    }
    
    static
    {
        // Registers each known code with its per-locale text; only an en_us message is given.
        LocaleMessages lm;
        lm = new LocaleMessages("xq-static-30106", true, true);
        m_codeMap.put("xq-static-30106", lm);
        lm.addMessage("en_us", "Function [{0}] declaration contains more than one PrivateOption or DeterministicOption.");
    }

    private static final long serialVersionUID = -903870289L;
}
