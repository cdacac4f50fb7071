/*
 * Adapts one XMLParser to the streaming parser interface and reuses it for every parse. The
 * constructor wires the parser to a null output sequence. Each parse call rebinds it to the given
 * runtime, target sequence, document URI and read properties, then chooses the input form: raw
 * bytes, or a reader in the encoding recorded under ORIGINAL_ENCODING. While parsing, the parser
 * sits on the runtime's execution stack when there is one, and finally pops it even on failure.
 */
package com.drabenix.xquery.streaming.parser.xml;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class XMLParserStub extends AbstractParser {


    /**
     * Construct a XMLParserStub
     */
    protected XMLParserStub(QueryRuntime context) {
        super();

        // The OutputSequence is set in the parse method.
        m_xmlParser = new XMLParser(NullOutputSequence.getInstance(),
                                                  context);
        m_string = new XSString();
        m_xmlParser.suppressSetComplete(true);
    }

    @Override
    public final boolean isReusable() {
        // Reusable because parse sets the runtime, output sequence, URI, properties and stream on
        // the shared parser at every call.
        return true;
    }

    
    /**
     * Parse the stream.
     * @throws TLException 
     */
    public void parse(QueryRuntime context,
                      CharArrayReference documentURI,
                      OutputSequence targetSequence,
                      InputStream inputStream,
                      PropertyAccessor readProperties,
                      StreamingParserOptions options)
        throws IOException, TLException {
        ExecutionStack executionStack = context.getExecutionStack();
        if (executionStack != null) {
            executionStack.push(m_xmlParser);
        }
        try {
        m_xmlParser.setParserContext(context);
        m_xmlParser.setOutputSequence(targetSequence);
        m_xmlParser.setDocumentURI(documentURI);
        m_xmlParser.associate(readProperties);
        // m_string is refilled on each call; when it comes back empty, the parser is given the raw
        // bytes.
        readProperties.getProperty(m_string,InputSequenceProperties.ORIGINAL_ENCODING);
        if (m_string.isEmpty()) {
            m_xmlParser.setStream(inputStream);
        }
        else {
            // A recorded original encoding overrides detection; an unknown charset name throws
            // an UnsupportedEncodingException.
            m_xmlParser.setStream(new InputStreamReader(inputStream,m_string.toString()));
        }
        m_xmlParser.setIsExternalSubsetResolved(false);
            m_xmlParser.parse();
        }
        catch (IOException ioexception) {
            throw ioexception;
        }
        catch (TLException filterexception) {
            throw filterexception;
        }
        catch(QueryTerminatedException qte) {
        	throw qte;
        } 
        catch (Exception exception) {
            // Any other exception is unexpected. With assertions enabled this throws
            // AssertionError, which no catch here handles. With them disabled, a RuntimeException
            // is rethrown as is and a checked exception is wrapped.
            assert false;
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new RuntimeException(exception);
        } finally {
            // Pops only when a push happened, which keeps the stack balanced on every exit path.
            if (executionStack != null) {
                executionStack.pop();
            }
        }
    }

    public CharArrayReference getContentType() {
        return ContentType.TEXT_XML;
    }
    
    /**
     * Created once per stub and shared by all parse calls.
     */
    private final XMLParser m_xmlParser;
    /**
     * Holds the ORIGINAL_ENCODING value and is reused on each call.
     */
    private final XSString m_string;
}
