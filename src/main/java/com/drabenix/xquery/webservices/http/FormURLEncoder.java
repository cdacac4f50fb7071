package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.encoding.AbstractEncoder;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Encoder used for form-urlencoded messages.
 */
public class FormURLEncoder
    extends AbstractEncoder
{

    /**
     * Media type for HTML-form style bodies of "key=value" pairs joined by '&'.
     */
    public static final CharArrayReference FORM_URL_ENCODED = new CharString("application/x-www-form-urlencoded");

    /**
     * True until the first non-empty parameter of a message is written. It tells encode whether a
     * '&' separator must come first, and end() sets it back for the next message.
     */
    private boolean m_first = true;


    /**
     * Sets the marker(&) that separates "key=value" pairs.
     * There is a presumption made that there exists an encode
     * call which performed the previous pass. This is hardly
     * the ideal implementation because it is not pre-emptive.
     */
    public void encode(QName name, InputSequence value, OutputStream out)
        throws TLException
    {
        try {
            // An empty sequence writes nothing at all, not even the name, and leaves m_first
            // unchanged, so no dangling "name=" or extra '&' appears.
            if (value.next()) {
                // dump the parameter name in the stream
                FormURLEncodingWriter writer = new FormURLEncodingWriter(out);
                // The separator goes before every pair except the first, e.g. "a=1", then "&b=2".
                if (m_first) {
                    m_first = false;
                } else {
                    writer.write('&');
                }
                encodeName(name, writer);
                writer.write('=');
                OutputSequenceSerializer ser = new OutputSequenceSerializer(out, writer);
                // The check above has already advanced onto the first item, so the body must run
                // once before the next advance.
                do {
                    value.storeAll(ser, 0);
                } while (value.next());
                // OutputStreamWriter buffers, so without this flush the text could stay in a
                // writer that is dropped when the method returns.
                writer.flush();
            }
        } catch (IOException e) {
            //
            // nothing throws IOException so this should never
            // happen
            //
            assert false : "FormURLEncoder::encode(): unknown IO exception";
        } catch (WSDLRuntimeException e) {
            // Unwraps the TLException carried through the Writer calls, so callers see the
            // declared checked type.
            throw e.getOriginator();
        }
    }

    public void encode(QName name, TypedValue value, OutputStream out)
        throws TLException
    {
        try {
            // A null value writes nothing and leaves m_first unchanged.
            if (value != null) {
                // dump the parameter name in the stream
                FormURLEncodingWriter writer = new FormURLEncodingWriter(out);
                if (m_first) {
                    m_first = false;
                } else {
                    writer.write('&');
                }
                encodeName(name, writer);
                writer.write('=');
                writer.write(value.getArray(), value.getOffset(), value.getLength());
                writer.flush();
            }
        } catch (IOException e) {
            // nothing throws IOException so this should never happen
            assert false : "FormURLEncoder::encode(): unknown IO exception";
        } catch (WSDLRuntimeException e) {
            throw e.getOriginator();
        }
    }

    /**
     * Resets the separator state so the next message starts without a leading '&'.
     */
    public void end(OutputStream stream)
        throws TLException
    {
        m_first = true;
    }

    private static void encodeName(QName name, Writer writer)
        throws TLException
    {
        try {
            // Only the local name is written. Parameters whose local names match but whose
            // namespaces differ give the same key.
            CharArrayReference localValue = name.getLocalName(); // @todo: do we want/need to use the prefix?
            writer.write(localValue.getArray(), localValue.getOffset(), localValue.getLength());
        } catch (IOException e) {
            // nothing throws IOException so this should never happen
            assert false : "unknown IO error";
        } catch (WSDLRuntimeException e) {
            throw e.getOriginator();
        }
        // @todo: why do we not write out the prefix? if we do should we want to use it instead of the namespace?
    }

}
