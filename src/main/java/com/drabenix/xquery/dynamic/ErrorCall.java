package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Raise an error with an optional QName and description, and an optional set of
 * additional values associated with the error.
 * 
 */
public class ErrorCall
{
    /**
     * Default code components; DEFAULT_ERROR_STRING joins URI and local name with '#', giving the
     * base URI followed by #FOER000.
     */
    public static final String BASE_ERROR_URI = "http://www.w3.org/2004/07/xqt-errors";
    public static final String BASE_ERROR_LOCAL_NAME = "FOER000";
    public static final String BASE_ERROR_PREFIX = "err";

    public static final String DEFAULT_ERROR_STRING = BASE_ERROR_URI + '#' + BASE_ERROR_LOCAL_NAME;

    /**
     * Code given to every UserException created without an explicit QName.
     */
    private static final String DEFAULT_CODE = "xq-internal-99999";

    /**
     * fn:error() error call with no error code or description.
     */
    public static InputSequence error () throws TLException
    {
        // fatal is expected to throw; the EmptySequence return only satisfies the signature if it
        // does not.
        DynamicContext.getInstance ().fatal (new UserException ());

        return EmptySequence.getInstance ();
    }

    /**
     * fn:error ( $description as xs:string ) error call with a description string and the default error
     * code.
     */
    public static InputSequence error (TypedValue description) throws TLException
    {
        assert description != null;

        DynamicContext.getInstance ().fatal (
            new UserException (description.isEmpty() ? "" : description.asString()));

        return EmptySequence.getInstance ();
    }
    
    /**
     * fn:error ( $code as xs:QName ) error call with an error code and no description string.
     */
    public static InputSequence error (XSQName error) throws TLException
    {
        assert error != null;

        DynamicContext dc = DynamicContext.getInstance ();

        if (error.isEmpty ()) {
            dc.fatal (new UserException ());
        }
        else {
            // A code with a null message makes getMessage fall back to the TLException message for
            // that code.
            dc.fatal (new UserException (error.asString (), null));
        }

        return EmptySequence.getInstance ();
    }

    /**
     * fn:error ( $code as xs:QName?, $description as xs:string ) error call with both an error code and a description
     * string.
     */
    public static InputSequence error (XSQName error, XSString description) throws TLException
    {
        DynamicContext dc = DynamicContext.getInstance ();

        // An empty QName argument keeps the default code; an empty description becomes a null
        // message, not "".
        if (error.isEmpty ()) {
            dc.fatal (
                new UserException (
                    description.isEmpty() 
                        ? null
                        : description.asString()));
        }
        else {
            dc.fatal (
                new UserException (
                    error.asString (), 
                    description.isEmpty() 
                        ? null 
                        : description.asString ()));
        }

        return EmptySequence.getInstance ();
    }

    /**
     * fn:error ( $code as xs:QName?, $description as xs:string, $error-object as item()* ) and fn:error ( $code as
     * xs:QName?, $description as xs:string, $error-object-1 as item(), ..., $error-object-n as item()* ) error call with error code, description string, and an
     * optional runtime object. The <code>$error-objects</code> are serialized to an output
     * sequence, but only the description is used as the error message.
     */
    public static InputSequence error (XSQName error, XSString description, InputSequence errorObjects)
        throws TLException
    {
        // The error objects are serialized, but the resulting buffer is never read; only code and
        // description reach the exception.
        assert errorObjects != null : "DynamicUtility::error(): inputSequence is null.";

        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        OutputSequenceSerializer os = OutputSequenceSerializer.newInstanceUTF8 (baos);

        if (!description.isEmpty()) {
            os.storeTypedValue (description);
            os.storeText (-1, CharArrayReference.SPACE, 0, true);
        }

        // The do-while stores the current item before advancing, so the sequence must be
        // positioned on its first item.
        do {
            errorObjects.storeAll (os, 0);
        } while (errorObjects.next ());

        os.setComplete ();

        DynamicContext dc = DynamicContext.getInstance ();

        if (error.isEmpty ()) {
            dc.fatal (
                new UserException (
                    DEFAULT_CODE,
                    description.isEmpty() 
                        ? null 
                        : description.asString()));
        }
        else {
            dc.fatal (
                new UserException (
                    error.asString(), 
                    description.isEmpty() 
                        ? null 
                        : description.asString()));
        }

        return EmptySequence.getInstance ();
    }
    
    /**
     * Converts its input to the string which is used as error message of the
     * fatal exception raised.
     */
    public static InputSequence error (InputSequence objects) throws TLException
    {
        assert objects != null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        OutputSequenceSerializer os = OutputSequenceSerializer.newInstanceUTF8 (baos);

        do
        {
            objects.storeAll (os, 0);
        }
        while (objects.next ());

        os.setComplete ();

        String description = null;
        try
        {
            description = baos.toString ("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            assert false : "UTF-8 should always be supported by the virtual machine.";
        }
        
        // Nothing serialized gives DEFAULT_ERROR_STRING as the message, so the message is never
        // empty.
        if ( description == null || description.length () == 0) {
            description = DEFAULT_ERROR_STRING;
        }

        DynamicContext dc = DynamicContext.getInstance ();

        dc.fatal (new UserException (DEFAULT_CODE, description));

        return EmptySequence.getInstance ();
    }

    /**
     * fn:error exception thrown when no definition of the error in the static context was 
     * provided. This is the normal case.
     */
    public static class UserException extends TLException
    {
        /**
         * this message is set when the exception was thrown by the query writer. It
         * overwrites the original message in the exceptions
         */
         private final String m_message;
        
        /**
         * Create a wrapper with the default error string and message.
         */
        UserException ()
        {
            this (DEFAULT_CODE, DEFAULT_ERROR_STRING);
        }
        
        UserException (String message)
        {
            this (DEFAULT_CODE, message);
        }
        
        /**
         * The code goes to TLException; the message, if not null, takes precedence over the one
         * derived from the code.
         */
        UserException (String code, String message)
        {
            super (code);
            
            m_message = message;
        }

        /**
         * Gets the message string, reformatted for the XQy error message format.
         */
        public String getMessage ()
        {
            return m_message != null ? m_message : super.getMessage();
        }
        
        /**
         * With a user message the form is "[code] - message", for example "[xq-internal-99999] -
         * bad input".
         */
        public String getMessage (String prefix, boolean FullDetail)
        {
            return m_message != null 
                ? "[" + getCode () + "] - " + m_message
                : super.getMessage (prefix, FullDetail);
        }
    }
}
