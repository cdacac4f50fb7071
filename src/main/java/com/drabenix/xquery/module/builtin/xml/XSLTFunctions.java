package com.drabenix.xquery.module.builtin.xml;

import com.drabenix.error.TLException;
import com.drabenix.error.xq.XsltErrorException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.xslt.SAXTransformation;

import javax.xml.transform.TransformerException;

/**
 * This is our implementation of the XSLT extension
 * library module.
 */
public final class XSLTFunctions extends BuiltInModule {
    private static final CharArrayReference MODULE_URI =
             new CharString("xquery:modules:xslt");
    private static final XSLTFunctions INSTANCE = new XSLTFunctions();

    /**
     * Creates a new instance of this module.
     */
    private XSLTFunctions() {
        super(MODULE_URI, XSLTFunctions.class.getResourceAsStream("xquery_modules_xslt.xml"));
    }

    /**
     * Called at query execution time. We simply instantiate a new
     * SAXTransformation for use by the transform() function.
     *
     * @param runtime       the XQuery runtime
     * @param functionName  the internal name of the function
     * @return prepared context for processing
     */
    public Object begin(QueryRuntime runtime,
                        String functionName, QName qName) {
        // One transformation per query execution, reused by every transform() call so an unchanged
        // style-sheet is not loaded again.
        return new TransformState(runtime, new SAXTransformation(false));
    }

    /**
     * Called after query execution.
     *
     * @param context  the previously returned context to release
     */
    public void end(Object context) {
        // The context must be the TransformState made by begin(); any other object fails this
        // cast.
        TransformState state = (TransformState)context;
        state.release();
    }

    /**
     * Obtain the singleton instance of this module.
     *
     * @return the singleton instance of this module
     */
    public static XSLTFunctions getInstance() {
        return INSTANCE;
    }

    //------------------------------------------------------------------------

    /**
     * transform(context, outputSequence, xmlStream, style)
     *
     * @param context         the context object
     * @param outputSequence  the output store
     * @param xmlStream       the input XML store
     * @param style           the path to the style-sheet
     * @return the transformed XML output
     * @throws TLException
     */
    public static OutputSequence transform(Object context,
                                           OutputSequence outputSequence,
                                           InputSequence xmlStream,
                                           XSString style) throws TLException {
        TransformState state = (TransformState)context;
        // An empty style means no transformation: every input item is copied to the output
        // unchanged.
        if (style.isEmpty()) {
            do {
                xmlStream.storeAll(outputSequence, 0);
            } while (xmlStream.next());
        }
        else {
            // Retargets only when the style path differs from the last one used, so repeated calls
            // with the same path reuse the loaded style-sheet.
            if ((state.m_lastIdentifier == null) ||
                !style.equals(state.m_lastIdentifier)) {
                state.m_saxTransformation.target(style);
                // The path is copied because the argument may not outlive this call; the copy is
                // released in release().
                state.m_lastIdentifier = style.copy(true);
                // Marks the stored identifier as a string, so release() knows it owns a copy to
                // free.
                state.m_isIdentifierURI = true;
            }

            try {
                state.m_saxTransformation.transform(state.m_queryRuntime,
                                                    outputSequence, xmlStream);
            }
            catch (TransformerException te) {
                // Wrapped so transformer failures surface as a TLException to the query.
                throw new XsltErrorException(te);
            }
        }

        return outputSequence;
    }

    /**
     * transform(context, outputSequence, xmlStream, styleDocument)
     * where "styleDocument" is a document node of the XSLT
     *
     * @param context         the context object
     * @param outputSequence  the output store
     * @param xmlStream       the input XML store
     * @param styleDocument   the document node of the style-sheet
     * @return the transformed XML output
     * @throws TLException
     */
    public static OutputSequence transform(Object context,
                                           OutputSequence outputSequence,
                                           InputSequence xmlStream,
                                           InputSequence styleDocument)
                                           throws TLException {
        TransformState state = (TransformState)context;

        // An empty style document also means copy the input through unchanged.
        if (styleDocument.isEmpty()) {
            do {
                xmlStream.storeAll(outputSequence, 0);
            } while (xmlStream.next());
        }
        else {
            UniqueId id = styleDocument.getUniqueId();

            // A string identifier from the other overload never equals a UniqueId, so switching
            // overloads always retargets.
            if ((state.m_lastIdentifier == null) ||
                !id.equals(state.m_lastIdentifier)) {
                state.m_saxTransformation.target(styleDocument);
                // If the stored identifier is still the string from the other overload, its copy
                // is released and it is replaced by a UniqueId before the cast below.
                if (state.m_isIdentifierURI && (state.m_lastIdentifier != null)) {
                    ((CharArrayReference)state.m_lastIdentifier).release();
                }
                if ((state.m_lastIdentifier == null) || state.m_isIdentifierURI) {
                    state.m_lastIdentifier = new UniqueId();
                }
                ((UniqueId)state.m_lastIdentifier).copy(id);
                // A UniqueId identifier owns no string buffer, so release() must skip it.
                state.m_isIdentifierURI = false;
            }

            try {
                state.m_saxTransformation.transform(state.m_queryRuntime,
                                                    outputSequence, xmlStream);
            }
            catch (TransformerException te) {
                throw new XsltErrorException(te);
            }
        }

        return outputSequence;
    }

    //------------------------------------------------------------------------

    /**
     * This is the context object returned by the begin() call.
     * We use this over multiple calls to transform() to store
     * the last accessed style-sheet and to give a place to store
     * our SAXTransformation object.
     */
    private static final class TransformState {
        private final QueryRuntime             m_queryRuntime;
        private final SAXTransformation        m_saxTransformation;
        /**
         * Holds either a string copy (a path) or a UniqueId (a document), as told by
         * m_isIdentifierURI.
         */
        private       Object                   m_lastIdentifier;
        private       boolean                  m_isIdentifierURI;

        /**
         * Initializes the context.
         *
         * @param queryRuntime      the current evaluation context
         * @param saxTransformation the current transformation context
         */
        TransformState(QueryRuntime queryRuntime,
                       SAXTransformation saxTransformation) {
            m_queryRuntime      = queryRuntime;
            m_saxTransformation = saxTransformation;
        }

        /**
         * Release any dynamic memory we allocate.
         */
        void release() {
            // Only a string copy made by the path overload is released; a UniqueId is left alone.
            if (m_isIdentifierURI && (m_lastIdentifier != null)) {
                ((CharArrayReference)m_lastIdentifier).release();
            }
        }
    }
}
