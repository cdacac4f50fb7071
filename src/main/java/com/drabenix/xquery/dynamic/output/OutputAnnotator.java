/*
 * Attaches schema type annotations to elements and attributes as they are written to an
 * OutputSequence. Generated code reaches it through the two static entry points, which look up the
 * annotator held by the current DynamicContext and delegate to the instance methods. Each instance
 * method resets one shared ElementAnnotation, sets its schema type from the in-scope schemas (or
 * to xs:ID for xml:id) and forwards the node with it. Pieces of an xml:id value that arrive with
 * nested false are collected in a buffer and joined with the nested piece that follows; the joined
 * value is then normalized, checked as an NCName and stored.
 */
package com.drabenix.xquery.dynamic.output;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;

/**
 * The <code>OutputAnnotator</code> annotates the data when it is written to an 
 * <code>outputSequence</code>.<br>
 * 
 */

public final class OutputAnnotator  
{

    /**
     * Used only to report an xml:id value that is not a valid NCName.
     */
    private final QueryRuntime             m_queryRuntime;
    /**
     * Schema components are looked up here by the schemaTypeId passed to each store call.
     */
    private final ValidationDocument       m_inScopeSchemas;

    /**
     * One annotation object reused for every stored element and attribute; each store resets it
     * before setting the type, so no type carries over from the previous node.
     */
    private final ElementAnnotation        m_elementAnnotation;
    /**
     * Name-table QName for xml:id; storeAttribute compares names to it by reference, so a match
     * needs the very instance the name table hands out.
     */
    private final QName                    m_xmlId;
    /**
     * Holds xml:id pieces that arrive before the nested one; stays null until getBuffer first
     * creates it.
     */
    private UnsyncStringBuffer             m_buffer;



    /**
     * Reads the schemas and the xml:id name once here, so each later store needs only the
     * schemaTypeId lookup.
     */
    public OutputAnnotator(QueryRuntime queryRuntime) 
    {
        assert (queryRuntime != null) : "OutputAnnotator(): queryRuntime is null.";
        m_queryRuntime      = queryRuntime;

        m_inScopeSchemas    = queryRuntime.getInScopeSchemas();

        m_elementAnnotation = new ElementAnnotation();

        //  QName for xml:id attribute
        m_xmlId             = queryRuntime.getNameTable().get(Namespaces.XML_URI.toString(), "id");
    }



    /**
     * Finds the annotator of the current DynamicContext and passes every argument through
     * unchanged; STORE_ELEMENT_STATIC describes this method for generated code.
     */
    public static void storeElementStatic(OutputSequence outputSequence,
                                           int            id,
                                           CharArrayReference     prefix,  
                                           QName                  name,
                                           int            offset,
                                           ElementAnnotation      elementAnnotation,
                                           boolean                nested,
                                           int            schemaTypeId)
        throws TLException 
    {
        DynamicContext.getInstance().getOutputAnnotator().storeElement(outputSequence,
                                                                        id,
                                                                        prefix,
                                                                        name,
                                                                        offset,
                                                                        elementAnnotation,
                                                                        nested,
                                                                        schemaTypeId);
    }


    /**
     * Same delegation as storeElementStatic, for attributes; described by STORE_ATTRIBUTE_STATIC.
     */
    public static void storeAttributeStatic(OutputSequence  outputSequence,
                                             int            id,
                                             CharArrayReference     prefix,  
                                             QName                  name,
                                             CharArrayReference     value,
                                             int            offset,
                                             TypeAnnotation         typeAnnotation,
                                             AttributeMarkup        attributeMarkup,
                                             boolean                nested,
                                             int             schemaTypeId)
        throws TLException 
    {
        DynamicContext.getInstance().getOutputAnnotator().storeAttribute(outputSequence,
                                                                          id,
                                                                          prefix,
                                                                          name,
                                                                          value,
                                                                          offset,
                                                                          typeAnnotation,
                                                                          attributeMarkup,
                                                                          nested,
                                                                          schemaTypeId);
    }


    /**
     * The annotation passed on is built from schemaTypeId through the in-scope schemas, not taken
     * from the caller.
     */
    public final void storeElement(OutputSequence          outputSequence,
                                    int                        id,
                                    CharArrayReference                 prefix,  
                                    QName                              name,
                                    int                        offset,
                                    ElementAnnotation          elementAnnotation,
                                    boolean                    nested,
                                    int                        schemaTypeId)
        throws TLException 
    {
		assert (outputSequence != null) : "OutputAnnotator::storeElement(): outputSequence is null.";

		// Reset first so nothing set for the previous node remains on the shared annotation.
		m_elementAnnotation.reset();
		m_elementAnnotation.setSchemaType(m_inScopeSchemas.get(schemaTypeId));
		outputSequence.storeElement(id,
                                    prefix,
                                    name,
                                    offset,
                                    m_elementAnnotation,
                                    nested);
	}



    /**
     * xml:id is handled apart: buffered while not nested, then joined, normalized, validated and
     * typed xs:ID; every other attribute is typed from schemaTypeId.
     */
    public final void storeAttribute(OutputSequence outputSequence, 
                                           int          id, 
                                           CharArrayReference   prefix,
                                           QName                name, 
                                           CharArrayReference   value,
                                           int  offset,
                                           TypeAnnotation       typeAnnotation,
                                           AttributeMarkup      attributeMarkup,
                                           boolean              nested,
                                           int       schemaTypeId) 
        throws TLException {

        assert(outputSequence != null);
        
        if(name == m_xmlId) {
            // A non-nested piece is only buffered; nothing reaches the output sequence until a
            // nested piece arrives.
            if(!nested) {
                getBuffer().append(value);
            }
            else {
                // True when earlier pieces were buffered; for example "ab" arriving with nested
                // false and then "c" with nested true gives a buffer of length 2 here, so the
                // stored value becomes "abc".
                boolean hasBuffered = (m_buffer != null && m_buffer.length() > 0);

                if(hasBuffered) {				//	xml:id might be fragmented in two or more pieces
                    value = getBuffer().append(value);
                }

                // The normalized value is both validated and stored, so the checked and the
                // written value always agree.
                CharArrayReference normalizedValue = Strings.normalize(value);

                // The error message carries the normalized value, not the raw pieces.
                if (!XSDNCName.validate(normalizedValue)) {
                    m_queryRuntime.error(DynamicException.xmlIDInvalid(normalizedValue.toString()));
                }

                // xml:id is always typed xs:ID here, whatever schemaTypeId says.
                m_elementAnnotation.reset();
                m_elementAnnotation.setSchemaType(BasicTypes.XS_ID);

                outputSequence.storeAttribute(id,
                                              prefix,
                                              name,
                                              normalizedValue,
                                              offset,
                                              m_elementAnnotation,
                                              attributeMarkup,
                                              nested);

                //  xml:id could also occur unfragmented; clear buffer only if it was fragmented
                if(hasBuffered) {
                    m_buffer.clear();
                }
            }
        }
        else {
            // Every other attribute takes its type from the in-scope schema entry for
            // schemaTypeId.
            m_elementAnnotation.reset();
            m_elementAnnotation.setSchemaType(m_inScopeSchemas.get(schemaTypeId));

            outputSequence.storeAttribute(id,
                                          prefix,
                                          name,
                                          value,
                                          offset,
                                          m_elementAnnotation,
                                          attributeMarkup,
                                          nested);
        }
    }

    /**
     * Creates the buffer on first use, so annotators that never buffer an xml:id piece allocate
     * none.
     */
    private UnsyncStringBuffer getBuffer() {
        if(m_buffer == null) {
            m_buffer = new UnsyncStringBuffer();
        }
        return m_buffer;
    }



//////////////////////////////////////////////////////////////
// Method Information
//////////////////////////////////////////////////////////////

    public final static ClassInfo  CLASS = new ClassInfo(OutputAnnotator.class);

    /**
     * Describes storeElementStatic by name, parameter types in declaration order and return type;
     * the array must stay in step with that method's signature.
     */
    public final static MethodInfo STORE_ELEMENT_STATIC =
        new MethodInfo(CLASS,
                        "storeElementStatic",
                        new Class[] { OutputSequence.class, int.class,    CharArrayReference.class,
                                                 QName.class,
                                      int.class,
                                      ElementAnnotation.class,
                                      boolean.class,
                                      int.class},
                        void.class);


    /**
     * Describes storeAttributeStatic the same way; its ten parameter types must match that
     * method's signature in order.
     */
    public final static MethodInfo STORE_ATTRIBUTE_STATIC =
        new MethodInfo(CLASS,
                        "storeAttributeStatic",
                        new Class[] { OutputSequence.class, int.class,    CharArrayReference.class,
                                                 QName.class,          CharArrayReference.class,
                                      int.class,
                                      TypeAnnotation.class,
                                      AttributeMarkup.class,
                                      boolean.class,
                                      int.class},
                        void.class);
}
