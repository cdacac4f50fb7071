package com.drabenix.xquery.xslt;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.ContentHandlerOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceContentHandler;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <code>SAXTransformation</code> managers the XSLT transformation that is 
 * applied to XML serialized output.
 * <p/>
 */
public class SAXTransformation {

    protected CharArrayReference m_transformationURI;

    private Transformer m_transformer;

    private Templates m_templates;

    /**
     * When false, the first compiled transformer is kept in m_transformer and reused. When true,
     * every lookup makes a fresh one (from m_templates after target(InputSequence)), because a
     * JAXP Transformer must not be shared between threads.
     */
    private boolean m_isParallelSafe;

    /**
     * One factory is shared by all instances and is used only to compile stylesheets.
     */
    protected static final TransformerFactory FACTORY = TransformerFactory.newInstance();


    /**
     * Initialize the instance.
     * <p/>
     * @param transformationURI URI of the transformationURI
     */
    public SAXTransformation(CharArrayReference transformationURI) {
        // Defaults to parallel safe, so the stylesheet is recompiled on every transform.
        this(transformationURI, true);
    }


    /**
     * Initialize the instance.
     * <p/>
     * @param isParallelSafe shall this be thread safe?
     */
    public SAXTransformation(boolean isParallelSafe) {
        // Starts with an empty URI reference. A transformer is expected to come from
        // target(InputSequence), which keeps compiled templates in parallel-safe mode and a
        // transformer otherwise.
        this(CharArrayReference.NULL_REFERENCE, isParallelSafe);
    }


    /**
     * Initialize the instance.
     * <p/>
     * @param transformationURI URI of the transformationURI
     * @param isParallelSafe shall this be thread safe?
     */
    public SAXTransformation(CharArrayReference transformationURI, boolean isParallelSafe) {
        assert transformationURI != null : "SAXTransformation(): transformationURI is null.";
        m_transformationURI = transformationURI;
        m_isParallelSafe = isParallelSafe;
    }


    /**
     * Apply the transformation to the input stream creating a result and a possible XQuery 
     * result sequence.
     * <p/>
     * @param qr query runtime
     * @param rs result sequence to fill
     * @param is input to be used as source
     * @throws TLException
     * @throws TransformerException
     */
    public void transform(QueryRuntime qr, OutputSequence rs, InputStream is) 
            throws TLException, TransformerException {
        // Lookup runs before the source is read, so an unreachable or broken stylesheet is
        // reported first.
        Transformer transformer = lookup(qr);
        transformer.transform(new StreamSource(is), new SAXResult(new OutputSequenceContentHandler(rs)));
    }


    /**
     * Apply the transformation to the input stream creating a result and a possible XQuery 
     * result sequence.
     * <p/>
     * @param qr query runtime
     * @param rs result to fill
     * @param is input to be used as source
     * @throws TLException
     * @throws TransformerException
     */
    public void transform(QueryRuntime qr, Result rs, InputStream is) throws TLException, TransformerException {
        Transformer transformer = lookup(qr);        
        transformer.transform(new StreamSource(is), rs);
    }


    /**
     * Apply the transformation to the input stream creating a result and a possible XQuery 
     * result sequence.
     * <p/>
     * @param qr query runtime
     * @param rs result to fill
     * @param ris result sequence to be used as source
     * @throws TLException
     * @throws TransformerException
     */
    public void transform(QueryRuntime qr, OutputSequence rs, InputSequence ris) throws TLException, TransformerException {
        Transformer transformer = lookup(qr);
        // The stylesheet is looked up and compiled even when the input is empty. Only the
        // transform itself is skipped.
        if (!ris.isEmpty()) {
            // The InputSource is empty because OutputSequenceReader ignores it and reads from ris.
            transformer.transform(new SAXSource(new OutputSequenceReader(ris), new InputSource()),
                                  new SAXResult(new OutputSequenceContentHandler(rs)));
        }
    }


    /**
     * Set the transformation as URL.
     * <p/>
     * @param uri URL holding the transformation stylesheet
     */
    public final void target(CharArrayReference uri) {
        // Clearing the cached transformer forces lookup to compile the new stylesheet next time.
        m_transformationURI = uri.copy(true);
        m_transformer = null;
        m_templates = null;
    }


    public final void target(InputSequence target) throws TLException {
        m_transformationURI = null;
        try {
            // Compiled at once, even in parallel-safe mode. In that mode lookup creates a new
            // transformer from the kept templates on each call; otherwise m_transformer is reused.
            XSString uri = new XSString();
            target.getDocumentURI(uri);
            Templates templates;
            synchronized (FACTORY) {
                templates = FACTORY.newTemplates(new SAXSource(new OutputSequenceReader(target), new InputSource(uri.toString())));
            }
            if (m_isParallelSafe) {
                m_templates = templates;
                m_transformer = null;
            } else {
                m_templates = null;
                m_transformer = templates.newTransformer();
            }
        }
        catch (TransformerException e) {
            throw new TLException(e);
        }
    }


    protected Transformer lookup(QueryRuntime qr) throws TLException {
        assert qr != null : "TransformationProvider::lookup(): queryRuntime is null.";

        // get transformation, if compiled, return it
        Transformer transformer;
        if (m_transformer != null) {
            transformer = m_transformer;
        }
        else if (m_templates != null) {
            try {
                transformer = m_templates.newTransformer();
            }
            catch (TransformerConfigurationException e) {
                throw new TLException(e);
            }
        }
        else {
            // transformation is not compiled yet so compile it...
            URI uri = new URI(qr, m_transformationURI);

            // verify that stylesheet uri has protocol specified
            CharArrayReference protocol = uri.getProtocol();
            // A URI with no protocol is reported as an error.
            if (protocol != null) {

                // get protocol handler
                ProtocolHandler protocolHandler = qr.getXQueryEngine().getInternalContext().getProtocolHandler(protocol);

                // get stream descriptor for requested item
                StreamDescriptor streamDescriptor = null;
                if (protocolHandler != null) {
                    streamDescriptor = protocolHandler.getStreamDescriptor(qr, uri.getURI());
                }

                // stream descriptor is available, use that to compile the transform
                if (streamDescriptor != null) {
                    transformer =  lookupByStream(qr, streamDescriptor);
                }
                else {
                    // stream descriptor is not available, use query document to fetch the stylesheet...
                    transformer =  lookupByQuery(qr, uri.getURI());
                }
            } else {
                throw new TLException(new TransformerConfigurationException("Stylesheet URI has no protocol: " + m_transformationURI.toString()));
            }

            // cache resulting transform for later use considering thread safety
            if (!m_isParallelSafe) {
                m_transformer = transformer;
            }
        }
        return transformer;
    }


    /**
     * Create a XSLT transformer by compiling the instructions given by the 
     * stream descriptor. 
     * <p/>
     * @param qr query runtime
     * @param streamDescriptor input descriptor (stream)
     * @return transformer to apply
     * @throws TLException
     */
    protected Transformer lookupByStream(QueryRuntime qr, StreamDescriptor streamDescriptor) throws TLException {
        assert qr != null : "TransformationProvider::lookupByStream(): queryRuntime is null.";
        assert streamDescriptor != null : "TransformationProvider::lookupByStream(): streamDescriptor is null.";

        Transformer transformer = null;

        // verify that stylesheet is document type
        if (!streamDescriptor.isDocument(qr)) {
            // A stylesheet that is not a document is reported through qr.error before the stream
            // is opened.
            qr.error(DynamicException.transformationNotDocument(m_transformationURI.toString()));
        }

        // get stylesheet into a document
        InputStream ss = null;
        try {
            ss = streamDescriptor.getStream(qr);

            // compile it and error if broken; its URI resolves the relative URIs it names (xsl:import)
            StreamSource   source = new StreamSource(ss, new URI(qr, m_transformationURI).getURI().toString());
            synchronized (FACTORY) {
                transformer = FACTORY.newTransformer(source);
            }
        }
        catch (TransformerConfigurationException e) {
            qr.error(DynamicException.illegalTransformationDocument(e, m_transformationURI.toString()));
        }
        catch (TLException e) {
            qr.error(DynamicException.errorInTransformationCompile(e));
        } finally {
            // The stream is always closed through its descriptor, including when compilation
            // fails.
            if (ss != null) {
                streamDescriptor.close(ss);
            }
        }

        // Null if compilation did not succeed.
        return transformer;
    }


    /**
     * Create a XSLT transformer by fetching the stylesheet via an XQuery exepression.
     * <p/>
     * @param qr query runtime
     * @param uri URI of document containing the instuctions to be compiled
     * @return transformer to apply
     * @throws TLException
     */
    protected Transformer lookupByQuery(QueryRuntime qr, CharArrayReference uri) throws TLException {
        assert qr != null : "TransformationProvider::lookupByQuery(): queryRuntime is null.";
        assert uri != null : "TransformationProvider::lookupByQuery(): uri is null.";

        // run query that fetches the requested stylesheet
        InputSequence rs = null;
        try {
            rs = qr.getQueriable(uri).loadDocument(qr, LoadOptions.DEFAULT);
        }
        catch (TLException e) {
            qr.error(DynamicException.illegalTransformationDocument(e, m_transformationURI.toString()));
        }

        // fetched the requested stylesheet, compile it now...
        if (rs != null) {
            try {
                try {
                    // The loaded document must be created and started before next(). The finally
                    // block ends it on every path, including the return below.
                    rs.create(null, 3, 0, false);
                    rs.includeMetaNode(0, 0);
                    rs.start();
                    if (rs.next()) {
                        // next() has already placed rs on its first item, as
                        // OutputSequenceReader.parse requires.
                        synchronized (FACTORY) {
                            return FACTORY.newTransformer(new SAXSource(new OutputSequenceReader(rs), new InputSource(uri.toString())));
                        }
                    }
                } finally {
                    rs.end();
                }
            }
            catch (TransformerConfigurationException e) {
                qr.error(DynamicException.illegalTransformationDocument(e, m_transformationURI.toString()));
            }
        }

        // Null when the load failed, the document was empty, or compilation failed.
        return null;
    }


    /**
     * Adapts an InputSequence to the SAX XMLReader interface. parse replays the sequence as events
     * to the content handler set by the transformer.
     */
    private final static class OutputSequenceReader implements XMLReader {

        protected InputSequence    m_inputSequence;
        protected ContentHandler   m_contentHandler;
        protected DTDHandler       m_dtdHandler;
        protected ErrorHandler     m_errorHandler;


        public OutputSequenceReader(InputSequence os) {
            assert os != null : "OutputSequenceReader(): inputSequence is null.";
            m_inputSequence = os;
            m_contentHandler = null;
        }


        // get the value of a feature/property
        public boolean getFeature(String str) { throw new UnsupportedOperationException(); }
        /**
         * Feature and property setters accept and ignore values. The getters throw.
         */
        public void setFeature(String str, boolean flag) {}
        public Object getProperty(String str) { throw new UnsupportedOperationException(); }
        public void setProperty(String str, Object obj) {}

        // manage the entity handler
        public void setEntityResolver(EntityResolver entityresolver) { throw new UnsupportedOperationException(); }
        /**
         * No entity resolution is supported. Both accessors throw.
         */
        public EntityResolver getEntityResolver() { throw new UnsupportedOperationException(); }

        // manage the DTD handler
        public void setDTDHandler(DTDHandler handler) { m_dtdHandler = handler; }
        public DTDHandler getDTDHandler() { return m_dtdHandler; }

        // manage the content handler
        public void setContentHandler(ContentHandler handler) { m_contentHandler = handler; }
        public ContentHandler getContentHandler() { return m_contentHandler; }

        // manage the error handler
        public void setErrorHandler(ErrorHandler handler) { m_errorHandler = handler; }
        public ErrorHandler getErrorHandler() { return m_errorHandler; }

        // parse an input source
        public void parse(InputSource insource) throws SAXException {
            // setContentHandler must be called before parse.
            assert m_contentHandler != null : "TransformationProvider::parse(): m_contentHandler is null.";
            ContentHandlerOutputSequence os = new ContentHandlerOutputSequence(m_contentHandler);
            try {
                // do-while stores the current item before advancing. The sequence must already sit
                // on its first item, which means next() was called once and returned true.
                do {
                    m_inputSequence.storeAll(os, 0);
                } while (m_inputSequence.next());
                // The end of output is signalled only after every item has been stored.
                os.setComplete();
            }
            catch (TLException e) {
                // A TLException is wrapped, so it surfaces to the transformer as a SAXException.
                throw new SAXException(e);
            }
        }
        /**
         * Parsing by system id is not supported. Only parse(InputSource) works, and it ignores its
         * argument.
         */
        public void parse(String str) { throw new UnsupportedOperationException(); }
    }
}
