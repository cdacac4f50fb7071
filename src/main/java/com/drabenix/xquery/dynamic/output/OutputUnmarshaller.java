/*
 * Replays a marshalled node stream into an OutputSequence. The stream is a run of 16-bit char
 * units spread over an array of CharArrayReference chunks, read through one cursor (chunk index,
 * chunk, offset, length) that readShort, readString and nextReference advance across chunk
 * boundaries. unmarshal reads a header unit per record and dispatches on its node kind to a read
 * method that consumes that record's fields in a fixed order and calls the matching store method,
 * with node offsets shifted by baseOffset. After the last chunk the cursor is rewound to the first
 * chunk, so the same content can be unmarshalled again.
 */
package com.drabenix.xquery.dynamic.output;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.DynamicException;

/**
 * <code>OutputUnmarshaller</code> unmarshals the data packed into an 
 * array of character arrays and sends it to an <code>OutputSequence</code>. <br>
 * 
 */
public class OutputUnmarshaller {

    /**
     * Chunks of the stream; never null after setContent, and an empty array when no content was
     * given.
     */
    private	CharArrayReference[]    m_marshalled;

    /**
     * Cursor state: index of the current chunk, then the chunk itself, the read position in it and
     * its length.
     */
    private int             m_arrayIndex;
    private CharArrayReference       m_string;
    private int             m_stringOffset;
    private int             m_stringLength;

    /**
     * Collects a string that spans chunks before it is copied out; created once and cleared on
     * later setContent calls.
     */
    private UnsyncStringBuffer        m_stringBuffer;


    /**
     * Keeps the 15 node-kind bits of a header; the top bit 0x8000 is the nesting flag.
     */
    private final static int                HEADER_MASK = 0x7fff;

    /**
     * Shared empty array used for null content, so the loops need no null checks.
     */
    private final static CharArrayReference[]    NO_MARSHALLED_CONTENT   = {};

    public OutputUnmarshaller(CharArrayReference[] byteMarshalledXMLData) {

        setContent(byteMarshalledXMLData);
    }



    /**
     * Loads the first chunk into the cursor; the chunk index and read offset keep their values,
     * which are 0 for a new instance and after an unmarshal of non-empty content.
     */
    public final void setContent(CharArrayReference[] byteMarshalledXMLData) {
        m_marshalled   = (byteMarshalledXMLData != null) ? byteMarshalledXMLData : NO_MARSHALLED_CONTENT;
        m_string       = (m_marshalled.length > 0) ? m_marshalled[0] : CharArrayReference.NULL_REFERENCE;
        m_stringLength = m_string.length();

        if(m_stringBuffer == null) {
            m_stringBuffer = new UnsyncStringBuffer();
        }
        else {
            m_stringBuffer.clear();
        }
    }


    /**
     * Factory for generated code, described by NEW_INSTANCE.
     */
    public static OutputUnmarshaller newInstance(CharArrayReference[] byteMarshalledXMLData) 
    {
        return new OutputUnmarshaller(byteMarshalledXMLData);
    }


    /**
     * Returns the nested flag of the last node if it was a text node, otherwise false.
     */
    public boolean unmarshal(QueryRuntime queryRuntime, OutputSequence outputSequence, int baseOffset)
        throws TLException {
        
        // Overwritten after every record, so only the final record decides the result.
        boolean lastTextNested = false;

        // A chunk whose read position has reached its end is left before any header is read, so
        // empty chunks are skipped too.
        while(m_arrayIndex < m_marshalled.length) {
            if(m_stringOffset >= m_stringLength) {
                nextReference();
                continue;
            }

            int headerIndex = readShort();
            // A clear top bit means nested: header 0x0003 is a text record with nested true,
            // 0x8003 one with nested false.
            boolean nested = ((headerIndex & 0x8000) == 0);
            boolean textNested = false;

            switch(headerIndex & HEADER_MASK) {
                case 0x00:                          // ND_XML_DECLARATION
                    readXMLDeclaration(outputSequence, baseOffset, nested);
                    break;
                case 0x01:                          // ND_ELEMENT
                    // Element records pass the flag inverted, so storeElement gets true when the
                    // top bit is set.
                    readElement(queryRuntime, outputSequence, baseOffset, !nested);
                    break;
                case 0x02:                          // ND_ATTRIBUTE
                    readAttribute(queryRuntime, outputSequence, baseOffset, nested);
                    break;
                case 0x03:                          // ND_TEXT
                    // Only text records can make the return value true.
                    textNested = nested;
                    readText(outputSequence, baseOffset, nested);
                    break;
                case 0x13:                          // ND_WHITE_SPACE
                    readWhiteSpace(outputSequence, baseOffset, nested);
                    break;
                case 0x04:                          // ND_CDATA_SECTION
                    readCData(outputSequence, baseOffset, nested);
                    break;
                case 0x08:                          // ND_COMMENT
                    readComment(outputSequence, baseOffset, nested);
                    break;
                case 0x07:                          // ND_PROCESSING_INSTRUCTION
                    readProcessingInstruction(outputSequence, baseOffset, nested);
                    break;
                case 0x09:                          // ND_DOCUMENT
                    readDocument(queryRuntime, outputSequence, baseOffset);
                    break;
                case 0x10:                          // ND_TYPED_VALUE
                    readAtomicValue(queryRuntime, outputSequence, baseOffset, nested); 
                    break;
                case 0x0a:                          // ND_DOCUMENT_TYPE
                    readDocumentType(outputSequence, baseOffset, nested); 
                    break;
                case 0x0d:                          // ND_NAMESPACE
                    readNamespace(outputSequence, baseOffset, nested);
                    break;
                default:
                    assert(false) : "OutputUnmarshaller::unmarshal(): unrecognized node type: " + headerIndex;
            }

            lastTextNested = textNested;
        }

        // Rewind: nextReference moves the index from -1 to 0 and reloads the first chunk at offset
        // 0; with no chunks nothing is reloaded.
        m_arrayIndex = -1;
        nextReference();

        return lastTextNested;
    }

    /**
     * Resolves a name-table index read from the stream to its QName.
     */
    protected QName getQName(QueryRuntime queryRuntime, int index) {

        return queryRuntime.getNameTable().get(index);
    }

    //	returns true if m_arrayIndex < m_marshalled.length 
    private boolean nextReference() {
        // The cursor fields change only when a next chunk exists, so past the end they still
        // describe the last chunk.
        if(++m_arrayIndex < m_marshalled.length) {
            m_string       = m_marshalled[m_arrayIndex];
            m_stringOffset = 0;
            m_stringLength = m_string.length();
        }
        return m_arrayIndex < m_marshalled.length;
    }


    /**
     * Consumes a namespace id and two strings (prefix, local name), releasing the strings without
     * using them.
     */
    protected void readName() {

        //  namespaceId
        readShort();
        // ignore prefix and local name
        release(readString());
        release(readString());
    }


    protected void readXMLDeclaration( OutputSequence outputSequence,
                                    int    baseOffset,
                                    boolean    nested) 
        throws TLException {

        assert(outputSequence != null) : "OutputUnmarshaller::readXMLDeclaration(): outputSequence is null.";

        CharArrayReference xmlVersion     = null;
        CharArrayReference xmlEncoding    = null;
        CharArrayReference xmlStandalone  = null;
        CharArrayReference xmlBaseURIRef  = null;

        // The id comes before the four strings; all fields are read even when nothing is stored,
        // so the cursor ends at the next record.
        int    id = readInt();

        try	{
            xmlVersion	  = readString();
            xmlEncoding   = readString();
            xmlStandalone = readString();
            xmlBaseURIRef = readString();

            // A declaration is stored only for output at offset 0; inside content it is dropped.
            if(baseOffset == 0) {
                outputSequence.storeXMLDeclaration(id,
                                                   xmlVersion,
                                                   xmlEncoding,
                                                   xmlStandalone,
                                                   xmlBaseURIRef);
            }
        }	finally	{
            // Released in finally, so strings read before a failing store are still released.
            if(xmlVersion != null)     release(xmlVersion);
            if(xmlEncoding != null)    release(xmlEncoding);
            if(xmlStandalone != null)  release(xmlStandalone);
            if(xmlBaseURIRef != null)  release(xmlBaseURIRef);
        }
    }



    protected void readElement(QueryRuntime queryRuntime, OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        // Fields are read in this order: makeup, offset, name id, schema type id, then the prefix
        // string; changing it shifts every later record.
        int makeup        = readInt();
        int offset        = readShort();		
        int nameId        = readShort();	
        int schemaTypeId  = readShort();	
        ElementAnnotation elementAnnotation = null;
        CharArrayReference prefix        = null;

        // Zero and -1 (a 0xFFFF unit) both mean no annotation, leaving it null.
        if(schemaTypeId > 0) {
            elementAnnotation = new ElementAnnotation();
            elementAnnotation.setSchemaType(queryRuntime.getInScopeSchemas().get(schemaTypeId));
        }

        try	{
            prefix = readString();
            // The stored offset is relative offset plus baseOffset, e.g. offset 4 under baseOffset
            // 10 becomes 14.
            outputSequence.storeElement(makeup, prefix, getQName(queryRuntime, nameId), baseOffset + offset, elementAnnotation, nested);
        }	finally	{
            if(prefix != null)		 release(prefix);
        }
    }



    protected void readNamespace(OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        int           makeup   = readInt();
        CharArrayReference    prefix = null;
        CharArrayReference    uri    = null;

        try	{
            // Unlike elements, the two strings come before the offset and the namespace id here.
            prefix = readString();
            uri    = readString();
            int offset = readShort();
            readShort();			//	namespaceId, not used
            outputSequence.storeNamespace(makeup,  prefix,  uri, baseOffset + offset, null, nested);			
        }	finally	{
            if(prefix != null)		 release(prefix);
            if(uri != null)			 release(uri);
        }
    }



    protected void readAttribute( QueryRuntime queryRuntime, OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        int           makeup   = readInt();
        CharArrayReference    prefix   = null;
        CharArrayReference    value    = null;
        TypeAnnotation typeAnnotation = null;

        try	{
          int offset        = readShort();		
          int nameId        = readShort();
          int schemaTypeId  = readShort();
          prefix   = readString();
          value    = readString();

          // A fresh TypeAnnotation per annotated attribute; null when the id is 0 or -1.
          if(schemaTypeId > 0) {
              typeAnnotation = new TypeAnnotation();
              typeAnnotation.setSchemaType(queryRuntime.getInScopeSchemas().get(schemaTypeId));
          }

          // Consumes a trailing unit so the cursor lines up with the next record.
          readShort();			//	not used
          // No attribute markup is passed on; the annotation comes from the stream only.
          outputSequence.storeAttribute(makeup, prefix, getQName(queryRuntime, nameId), value, (baseOffset + offset), typeAnnotation, null, nested);

        }	finally	{
          if(prefix != null)		 release(prefix);
          if(value != null)			 release(value);
        }
    }


    /**
     * Layout is makeup, offset, then the data string; whitespace, comment and CDATA records share
     * it and differ only in the store call.
     */
    protected void readText( OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        int              makeup = readInt();
        int              offset = readShort();		
        CharArrayReference       data   = null;
        try	{
            data = readString();
            outputSequence.storeText(makeup, data, (baseOffset + offset), nested);
        }	finally	{
            if(data != null)		 release(data);
        }
    }


    protected void readWhiteSpace(OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        int              makeup = readInt();
        int              offset = readShort();		
        CharArrayReference       data   = null;
        try	{
            data = readString();
            outputSequence.storeWhiteSpace(makeup, data, (baseOffset + offset), nested);
        }	finally	{
            if(data != null)		 release(data);
        }
    }


    protected void readComment(OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        int              makeup = readInt();
        int              offset = readShort();		
        CharArrayReference       data   = null;
        try	{
            data = readString();
            outputSequence.storeComment(makeup, data, (baseOffset + offset), nested);
        }	finally	{
            if(data != null)		 release(data);
        }
    }


    private void readCData(OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        int              makeup = readInt();
        int              offset = readShort();		
        CharArrayReference       data   = null;
        try	{
            data = readString();
            outputSequence.storeCData(makeup, data, (baseOffset + offset), nested);
        }	finally	{
            if(data != null)		 release(data);
        }
    }


    protected void readProcessingInstruction(OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        int              makeup = readInt();
        int              offset = readShort();		
        CharArrayReference       target = null;
        CharArrayReference       info   = null;
        CharArrayReference       data   = null;
        try	{
            target = readString();
            info   = readString();
            data   = readString();
            // The info string is read before data but passed after it, matching storePI's
            // parameter order.
            outputSequence.storePI(makeup, target, data, (baseOffset + offset), info, nested);
        }	finally	{
            if(target != null)		 release(target);
            if(info != null)		 release(info);
            if(data != null)		 release(data);
        }
    }


    /**
     * Document records carry only a base URI; one at baseOffset 0 starts a document, any other is
     * reported as illegal nesting.
     */
    protected void readDocument( QueryRuntime queryRuntime, OutputSequence outputSequence, int baseOffset) throws TLException {
        CharArrayReference baseURIRef = null;
        try	{
            baseURIRef = readString();
            if(baseOffset == 0) {
                outputSequence.storeDocument(baseURIRef);
            }
            else {
                queryRuntime.error(DynamicException.illegalDocumentNesting());
            }
        }	finally	{
            if(baseURIRef != null)     release(baseURIRef);
        }
    }


    protected void readAtomicValue( QueryRuntime queryRuntime, OutputSequence outputSequence, int baseOffset, boolean nested) throws TLException {

        assert (outputSequence != null) : "OutputUnmarshaller::readAtomicValue(): outputSequence is null.";

        CharArrayReference string = null;
        try	{
            int basicTypeId = readShort();
            string          = readString();
            TypedValue typedValue = TypedValueFactory.typedValueFor(basicTypeId, string);
            // The basic type id doubles as a schema lookup key; when the component found is not
            // itself that basic type, the value is annotated with it.
            SchemaComponent schemaType = queryRuntime.getInScopeSchemas().get(basicTypeId);
            if (schemaType.getBasicType() != basicTypeId)
                typedValue.annotate(schemaType);

            // Inside content the value becomes a nested text node at baseOffset with makeup 1; no
            // relative offset is read for it.
            if (baseOffset > 0) {        // create a text based on this typed value
                outputSequence.storeText(1,
                                         typedValue,
                                         baseOffset,
                                         true);
            } else {
                // Do not save schema type in this case.
                // Just send the typed_value to outputSequence at offset 0.
                outputSequence.storeTypedValue(TypedValueFactory.typedValueFor(basicTypeId, string));
            }
        }	finally	{
            if(string != null) 		release(string);
        }
    }


    /**
     * Like the XML declaration, stored only at offset 0 but always fully consumed, including a
     * trailing unit.
     */
    protected void readDocumentType(OutputSequence outputSequence, int baseOffset, boolean nested)	throws TLException {

        int                 makeup           = readInt();
        CharArrayReference  docName          = null;
        CharArrayReference  docPublicLiteral = null;
        CharArrayReference  docSystemLiteral = null;

        try	{
            docName          = readString();
            docPublicLiteral = readString();
            docSystemLiteral = readString();
            readShort();			//	not used
            if(baseOffset == 0) {
                outputSequence.storeDocTypeDeclaration(makeup, docName, docPublicLiteral, docSystemLiteral, null, nested);
            }
        }	finally	{
            if(docName != null)     		  release(docName);
            if(docPublicLiteral != null)   release(docPublicLiteral);
            if(docSystemLiteral != null)   release(docSystemLiteral);
        }
    }

    /**
     * A length of 0xFFFF reads as -1 and yields null; otherwise the result is a sub-sequence of
     * the current chunk when it fits, or a copy joined from several chunks.
     */
    private CharArrayReference readString() {

        int stringLength = readShort();
        CharArrayReference ref = null;
        
        if(stringLength >= 0) {
            int n = m_stringLength - m_stringOffset;

            if(n >= stringLength) {
                ref = m_string.getSubSequence(m_stringOffset, m_stringOffset + stringLength);
                m_stringOffset += stringLength; 
            }
            else {
                // Example: 3 units left here and a length of 10 buffers those 3, then 5 from a
                // chunk of length 5 (7 still needed, offset 5), then 2 from the next chunk,
                // leaving the read offset at 2 there.
                stringLength -= n;
                m_stringBuffer.append(m_string, m_stringOffset, m_stringLength - m_stringOffset);

                //  the string continues in the following references
                while(stringLength > 0) {
                    nextReference();
                    n = Math.min(stringLength, m_stringLength);
                    m_stringBuffer.append(m_string, 0, n);
                    stringLength -= n;
                    m_stringOffset = n;
                }
                // The copy detaches the result from the reused buffer before it is cleared for the
                // next spanning string.
                ref = m_stringBuffer.copy(true);
                m_stringBuffer.clear();
            }
        }
        return ref;
    }

    /**
     * Steps to the next chunk when the current one is used up; returns -1 when no chunk is left or
     * the unit is 0xFFFF.
     */
    private int readShort() {

        if(m_stringOffset >= m_stringLength && !nextReference()) return -1;

        int s = m_string.charAt(m_stringOffset++) & 0xFFFF;
        return (s == 0xFFFF) ? -1 : s; 
    }


    protected final int readInt() {

        // The first unit is the high half: units 0x0001 then 0x0002 give 0x00010002, which is
        // 65538.
        return (readShort() << 16) | readShort();
    }


    /**
     * Null-tolerant, so it can be called on strings that read as null.
     */
    private void release(CharArrayReference ref) {
        if(ref != null) {
            ref.release();
        }
    }


//////////////////////////////////////////////////////////////
// Method Information
//////////////////////////////////////////////////////////////


    public final static ClassInfo CLASS =
        new ClassInfo(OutputUnmarshaller.class);


    /**
     * Describes newInstance for code generation; the parameter array must match its signature.
     */
    public final static MethodInfo NEW_INSTANCE =
        new MethodInfo(CLASS,
                        "newInstance",
                        new Class[] {CharArrayReference[].class},
                        OutputUnmarshaller.class);

    /**
     * Describes unmarshal: runtime, target sequence and base offset in, and out the nested flag of
     * a final text record.
     */
    public final static MethodInfo UNMARSHAL =
        new MethodInfo(CLASS,
                        "unmarshal",
                        new Class[] {QueryRuntime.class, OutputSequence.class, int.class},
                        boolean.class);

}
