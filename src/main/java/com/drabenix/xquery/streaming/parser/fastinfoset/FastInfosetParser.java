package com.drabenix.xquery.streaming.parser.fastinfoset;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.fastinfoset.alphabet.RestrictedAlphabet;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.EncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.EncodingAlgorithmTextIterator;
import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.InMemoryTextIterator;
import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.InputStreamBasedTextIterator;
import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.RestrictedAlphabetTextIterator;
import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.TextIterator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

/**
 * Streaming parser for Fast Infoset documents.
 */
public class FastInfosetParser extends AbstractParser
{               
    /**
     * An Array of all possible XML Declarations, we use this list 
     * to avoid doing any more processing than necessary when reading
     * the XML declaration.
     * 
     * Unfortunately there is no line break or tab after the FastInfoset XML
     * declaration, so we can't use ignore the white space characters before and
     * behind the component <?xml ... ?>.  
     */
    public static final String[] XML_DECLARATIONS = {"<?xml encoding='finf'?>", 
                                                     "<?xml version='1.0' encoding='finf'?>",
                                                     "<?xml version='1.1' encoding='finf'?>",
                                                     "<?xml encoding='finf' standalone='no'?>",
                                                     "<?xml encoding='finf' standalone='yes'?>",
                                                     "<?xml version='1.0' encoding='finf' standalone='no'?>",
                                                     "<?xml version='1.1' encoding='finf' standalone='no'?>",
                                                     "<?xml version='1.0' encoding='finf' standalone='yes'?>",
                                                     "<?xml version='1.1' encoding='finf' standalone='yes'?>"};

    /**
     * The number of bytes that we have to read from the InputStream to decode
     * the XML Declaration, we set it to the length of the biggest possible
     * XML Declaration: <?xml version='1.1' encoding='finf' standalone='yes'?> .
     */
    public static final int LARGEST_POSSIBLE_XML_DECLARATION_SIZE;
    static {
        try {
            LARGEST_POSSIBLE_XML_DECLARATION_SIZE = XML_DECLARATIONS[8].getBytes("UTF-8").length;            
        } catch(UnsupportedEncodingException ue) {
            throw new RuntimeException(ue);
        }
    }

    /**
     * The default version number is 1.0.
     */
    public static CharArrayReference DEFAULT_VERSION_NUMBER = new CharString( "1.0" );
    
    /**
     * The default encoding is UTF-8.
     */
    public static CharArrayReference DEFAULT_ENCODING = new CharString( "UTF-8" ); 
    
    /**
     * The default number of bytes to the parser will try and read ahead in the stream.
     */
    public static final int DEFAULT_READ_AHEAD_LIMIT = 100;
    
    /**
     * The node id is used in the OutputSequenece APIs, so the caller can later modify the
     * nodes or reference them again later.
     */
    private int m_nodeID = 0;
    
    /**
     * The Fast Infoset spec allows the encoder/decoder to remember several things about
     * the FINF so that the document can be encoded/decoded faster by using indexes.
     * 
     * FastInfosetParser makes one Vocabulary per document which is what the vocabulary uses to
     * remember these strings.
     */
    private Vocabulary m_vocabulary = new Vocabulary();
            
    /**
     * Namespace attributes are decoded before the name of their element, so they are
     * held here until the element has been stored in the OutputSequence.
     */
    private LinkedList m_namespaceAttributesToBeStored = new LinkedList();
            
    /**
     * Specifies whether this parser is re-usable.  FastInfosetParser keeps per-document
     * state (node ids and the vocabulary), so it is not re-usable.
     * 
     * (non-Javadoc)
     * @see com.drabenix.xquery.streaming.parser.AbstractParser#isReusable()
     */
    @Override
    public boolean isReusable()
    {        
        return false;
    }
    
    /**
     * Parses the Fast Infoset document read from the given stream into the given <code>OutputSequence</code>.
     * 
     * @param runtime is the <code>QueryRuntime</code> that the results from
     * parsing are going to be used in and will be given notice about errors and warnings. 
     * @param systemId is the location of the text object the new document is attached to, 
     * the location must be  in the form of a URI, URN or entity id. If null, then no system 
     * id will be remembered for this document. Note the same document must be returned by 
     * text() or baseuri() accessors of PROPACC.
     * @param o is <code>OutputSequence</code> that will contain the data streamed in from the InputStream i.
     * @param i is <code>InputStream</code> object containing a stream of bytes formatted
     * as a Fast Infoset document.
     * @param p is <code>PropertyAccessor</code> that will be used to retrieve the 
     * base URI for the node document
     * @param options is <code>StreamingParserOptions</code> that are passed in to the
     * parser, currently not used.
     */
    public void parse(QueryRuntime runtime, 
    				  CharArrayReference systemId, 
    				  OutputSequence o, 
    				  InputStream i,  
    				  PropertyAccessor p, 
    				  StreamingParserOptions options) throws IOException, TLException
    {
        
        BufferedInputStream inputStream = new BufferedInputStream(i);        
    	CharArrayReference xmlDeclaration = null;    	
    	inputStream.mark(1);
    	int nextByte = inputStream.read();
    	
    	// Check for the Fast Infoset identification marker (0xE0 0x00).
    	if(nextByte == 0xE0)
    	{
    		if(inputStream.read() == 0)
    		{
    			nextByte = inputStream.read();
    		}
    		else
    		{
    			error(runtime,"Expected to find FastInfoset document starting marker.");
    		}
    	}
    	// No identification marker, so let's first look for the XML declaration. 
    	else
    	{
    		// Parse and swallow the XML declaration, from its first byte on.
        	inputStream.reset();
        	xmlDeclaration = decodingOfXMLDeclaration(runtime,inputStream);
        	nextByte = inputStream.read();
        	if(nextByte == 0xE0)
        	{
        		if(inputStream.read() == 0)
        		{
        			nextByte = inputStream.read();
        		}
        		else
        		{
        			error(runtime,"Expected to find FastInfoset document starting marker.");
        		}
        	}
    	}
    	   	
    	// The version number is encoded as the octets 0x00 0x01.
    	if(nextByte == 0)
    	{
    		nextByte = inputStream.read();
    		// Get the version number, currently it must be 1.
    		if(nextByte != 1)
    			error(runtime,"Expected the version number to be 1.");
    	}    			
    	else
    	{
    		error(runtime,"Expected the version number to be 1.");
    	}    		
    	    	
    	nextByte = inputStream.read();
    	assert (nextByte & 0x80) == 0 : "FastInfosetParser::parse(): Failed to find '0' padding.";	    	    
    	
    	// Starting decoding of the Fast Infoset document.
    	decodingOfDocument(runtime,systemId,o, inputStream, nextByte, xmlDeclaration, p);    	
    } 

    public CharArrayReference getContentType()
    {
        return ContentType.APPLICATION_FINF;
    }
    
    /**
     * Parse the XML Declaration.
     * 
     * Reads in bytes from the InputStream and compares them against the list of
     * XML Declarations allowed in a Fast Infoset document. If one of them matches,
     * the stream is positioned directly after it; otherwise an error is sent to
     * the QueryRuntime.
     * 
     * @param runtime is the <code>QueryRuntime</code> that will be given notice of errors and warnings (if any occur).
     * @param inputStream is the InputStream that is being decoded into a Fast Infoset document (if possible)
     * @return <code>CharArrayReference</code> is the XML Declaration read in, otherwise if the XML Declaration 
     * doesn't exist null is returned.
     * @throws TLException if there was a problem
     * @throws IOException if there was a problem with reading the InputStream.
     */
    private CharArrayReference decodingOfXMLDeclaration(QueryRuntime runtime, InputStream inputStream) 
    throws TLException, IOException 
    {
        CharString xmlDeclarationFound = null;
        // Set the mark at the beginning of the XML Declaration so that we can reset back to it
        // and skip exactly the length of the declaration that matched.
        inputStream.mark(LARGEST_POSSIBLE_XML_DECLARATION_SIZE + 4);
        
        /* 
         * Let's collect LARGEST_POSSIBLE_XML_DECLARATION_SIZE number of bytes and 
         * then we do a string compare to see if it confirms to one of the XML declarations
         * that we have in our list of XML Declarations that doesn't violate any part of the 
         * Fast Infoset spec.
         */             
        byte[] buffer = new byte[LARGEST_POSSIBLE_XML_DECLARATION_SIZE];
        int numberOfBytesRead = inputStream.read(buffer);
        
        assert numberOfBytesRead == LARGEST_POSSIBLE_XML_DECLARATION_SIZE 
        : "FastInfosetParser::decodingOfXMLDeclaration(): Didn't read enough data for XML Declaration.";
        
        String potentialXMLDeclaration = new String(buffer,"UTF-8");
        String matchedXMLDeclaration = null;        

        for(int i=0; i<XML_DECLARATIONS.length; i++)
        {
            if(potentialXMLDeclaration.startsWith(XML_DECLARATIONS[i]))
            {
                matchedXMLDeclaration = XML_DECLARATIONS[i];
                inputStream.reset();
                int lengthOfXMLDeclaration = matchedXMLDeclaration.getBytes("UTF-8").length;                 
                long bytesSkipped = inputStream.skip(lengthOfXMLDeclaration);
                
                assert lengthOfXMLDeclaration == bytesSkipped 
                : "FastInfosetParser::decodingOfXMLDeclaration(): Failed to skip to the end of the XML Declaration.";
                
                // Lastly we create the CharArrayReference that we give back.
                xmlDeclarationFound = new CharString(XML_DECLARATIONS[i]);
                break;
            }
        }
        if(matchedXMLDeclaration == null)
        {
            error(runtime,"Expected XML declaration.");
        }
        return xmlDeclarationFound;        
    }
    
    /**
     * Parses the document into the <code>OutputSequence</code>.
     * 
     * @param runtime <code>QueryRuntime</code> will be given information on any errors.
     * @param docURI is the location of the document.
     * @param o is the <code>OutputSequence</code> that the document is writing its data to.
     * @param i is the <code>InputStream</code> that the document is reading its data from.
     * @param nextByte is the first byte of the document, which is used to identify
     * the optional components, such as additional data and optional strings used to
     * build an initial vocabulary.  These optional components are checked in the order that
     * they will be decoded:
     * <li>additional data
     * <li>initial vocabulary
     * <li>optional notations
     * <li>optional unparsed entities
     * <li>character encoding scheme
     * <li>XML declaration standalone and version number.
     * <p>If the first byte has nothing encoded into it, this means none of the optional components are present.
     * @param xmlDeclaration is the XML Declaration that is contained at the top of the document.
     * @param p is the <code>PropertyAccessor</code> used when storing the document.
     * @throws TLException will be thrown if an error happens.
     * @throws IOException will be thrown if an error with reading occurs.
     * <p><b>Note:</b> See the Fast Infoset specification for details on how
     * this data is encoded into what is called the first octet. 
     */
    private void decodingOfDocument(QueryRuntime runtime, 
    								CharArrayReference docURI, 
    								OutputSequence o, 
    								InputStream i,  
    								int nextByte, 
    								CharArrayReference xmlDeclaration, 
    								PropertyAccessor p)
    throws TLException, IOException 
    {
        // Store the document
    	o.storeDocument(docURI, p);
    	
    	// Initialize the values for the XML Declaration attributes, if they have
    	// not been overwritten by values in the XML declaration, then the values
    	// hold the default values.
    	CharArrayReference versionNumber = DEFAULT_VERSION_NUMBER;
    	CharArrayReference encoding = DEFAULT_ENCODING;
    	XSBoolean standalone = null;
    	
    	// OPTIONAL Component: Is additional data bit set?
        if((nextByte & FastInfosetEncodingConstants.ADDITIONAL_DATA_PRESENCE_MASK) > 0)
        {
        	decodingOfAdditionalData(i);
        }
        
    	// OPTIONAL Component: Is initial vocabulary bit set?
        if((nextByte & FastInfosetEncodingConstants.INITIAL_VOCABULARY_PRESENCE_MASK) > 0)
        {
        	decodingOfInitialVocabulary(runtime,i);
        }        
    	
    	// OPTIONAL Component: Is DT notations bit set?
        if((nextByte & FastInfosetEncodingConstants.NOTATIONS_PRESENCE_MASK) > 0)
        {
        	decodingOfNotations(runtime,i);
        }

        // OPTIONAL Component: Is DT unparsed entities bit set?
        if((nextByte & FastInfosetEncodingConstants.UNPARSED_ENTITIES_PRESENCE_MASK) > 0)
        {
        	decodingOfUnparsedEntities(runtime,i);
        }
        
        // OPTIONAL Component: Is character encoding scheme bit set?
        if((nextByte & FastInfosetEncodingConstants.CHARACTER_ENCODING_SCHEME_PRESENCE_MASK) > 0)
        {
        	encoding = decodingOfCharacterEncodingScheme(i);
        }

        // OPTIONAL Component: Is standalone bit set?
        if((nextByte & FastInfosetEncodingConstants.STANDALONE_PRESENCE_MASK) > 0)
        {
            // Get the standalone property
            int standaloneByte = i.read();
            
            assert (standaloneByte & 0xfe) == 0 : "FastInfosetParser::decodingOfDocument(): Expected leading '0000000's padding";
           
            // Set the standalone property from the octet, it will be added the o.storeXMLDeclaration() below.
            standalone = XSBoolean.getBoolean(((standaloneByte & 0x01) == 1));
        }
        
        //  OPTIONAL Component: Is version bit set?
        if((nextByte & FastInfosetEncodingConstants.VERSION_PRESENCE_MASK) > 0)
        {
            // Decode the version and convert it into a CharArrayReference.
            versionNumber = convertTextIteratorToCharArrayReference(decodingOfNonIdentifyingStringOrIndexType(i, i.read(), 8));
        }            
        
        // Store the XML Declaration
        o.storeXMLDeclaration( ++m_nodeID, versionNumber, encoding, standalone, xmlDeclaration);
        
        // Decode all the document's children until a terminator is found or a child
        // reports that the end of its parent has been reached.
    	nextByte = i.read();    	
        boolean failedToFindRootElement = false;
        for( ; !FastInfosetEncodingConstants.checkForSequenceTerminator(nextByte) && !failedToFindRootElement; nextByte = i.read() )
        {
            // Is it an element?
        	if((nextByte & 0x80) == 0)
        	{
        		failedToFindRootElement = decodingOfElement(
        				 						  runtime,
        				 				  		  o,
                                                  i,
                                                  nextByte,
                                                  0);
        	}
        	// Is it a processing instruction?
        	else if((nextByte & FastInfosetEncodingConstants.PROCESSING_INSTRUCTION_AS_CHILD_MASK) == FastInfosetEncodingConstants.PROCESSING_INSTRUCTION_AS_CHILD_MASK)
            {
        		decodingOfProcessingInstruction(o, i, i.read(), 0);
            }
        	// Is it a comment?
            else if((nextByte & FastInfosetEncodingConstants.COMMENT_AS_CHILD_MASK) == FastInfosetEncodingConstants.COMMENT_AS_CHILD_MASK)
            {
            	decodingOfComment(o,i,0);                
            }
        	// Is it a document type declaration?
            else if(((nextByte & 0xfc) & FastInfosetEncodingConstants.DOCUMENT_TYPE_DECL_AS_CHILD_MASK) == FastInfosetEncodingConstants.DOCUMENT_TYPE_DECL_AS_CHILD_MASK)
            {
            	decodingOfDocumentTypeDeclaration(o,i,nextByte,0);
                // Peek at the next byte to check whether the document ends
                // directly after the document type declaration.
                i.mark(DEFAULT_READ_AHEAD_LIMIT);
                failedToFindRootElement = FastInfosetEncodingConstants.checkForEndOfParentTerminator(i.read());
                i.reset();                                
            }
        	else
        	{        		
        		error(runtime, "Unexpected state of document child.");        		
        	}
        }
    }        
    
    /**
     * Decodes the optional Additional Data component of a Fast Infoset document.
     * 
     * @param i <code>InputStream</code> is where the additional data is read from.
     * @throws IOException if an error occurs while reading.
     */
    private void decodingOfAdditionalData(InputStream i)
    throws IOException     
    {          
        int sequenceTypeLength = decodingOfLengthOfSequenceOfType(i);                
        int nextByte;

        for(int j = 0; j < sequenceTypeLength; j++)
        {
            nextByte = i.read();
            
            assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfAdditionalData(): Expected leading '0' padding";
            
            // Throw-away property id            
           decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);
            
            nextByte = i.read();
            
            assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfAdditionalData(): Expected leading '0' padding";
            
            // Read the properties data and swallow it.            
            decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);            
        }
    }
    
    /**
     * Decodes the initial vocabulary component of the document.
     * 
     * @param runtime <code>QueryRuntime</code> will be given information on any errors.
     * @param i <code>InputStream</code> is the location of the data read in.
     * @throws TLException if an error occurs while decoding.
     * @throws IOException if an error occurs while reading the stream.
     */
    private void decodingOfInitialVocabulary(QueryRuntime runtime, InputStream i) throws TLException, IOException 
    {
        int maskOfTable1 = i.read();
        int maskOfTable2 = i.read();
              
        int numberOfEntries;
        int nextByte;
        TextIterator iterator;                
        CharArrayReference charArrayReference;


        // Assert that the top three bits are zeros (which they are if they are padding).
        assert (maskOfTable1 & 0xe0) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";

        // Is there an external vocabulary? It is read and discarded.
        if ((maskOfTable1 & FastInfosetEncodingConstants.EXTERNAL_VOCABULARY_PRESENCE_MASK) > 0)
        {
            nextByte = i.read();
            
            assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";
            
            iterator =  decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);
            charArrayReference = convertTextIteratorToCharArrayReference(iterator);
        } 

        // Are there restricted alphabets? They are read and discarded.
        if ((maskOfTable1 & FastInfosetEncodingConstants.RESTRICTED_ALPHABETS_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of restricted alphabets.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);
            
            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";                
                
                iterator =  decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);                
                
                charArrayReference = convertTextIteratorToCharArrayReference(iterator);                
                
            }
        }

        // Are there encoding algorithms? They are read and discarded.
        if ((maskOfTable1 & FastInfosetEncodingConstants.ENCODING_ALGORITHMS_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of encoding algorithms.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);
            
            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";                
                
                iterator =  decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);                
                
                charArrayReference = convertTextIteratorToCharArrayReference(iterator);                
            }
        }

        // Are there prefix strings?
        if ((maskOfTable1 & FastInfosetEncodingConstants.PREFIXES_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of prefix strings.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";
                iterator = decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);                                
                charArrayReference = convertTextIteratorToCharArrayReference(iterator);
                m_vocabulary.addPrefix(charArrayReference);
            }            
        }

        // Are there namespace name strings?
        if ((maskOfTable1 & FastInfosetEncodingConstants.NAMESPACE_NAMES_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of namespace name strings.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";
                
                iterator = decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);                
                
                charArrayReference = convertTextIteratorToCharArrayReference(iterator);
                                                
                m_vocabulary.addNamespaceName(charArrayReference);
            }            
        }

        // Are there local name strings?
        if ((maskOfTable2 & FastInfosetEncodingConstants.LOCAL_NAMES_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of local name strings.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";
                
                iterator = decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);                
                
                charArrayReference = convertTextIteratorToCharArrayReference(iterator);
                                                
                m_vocabulary.addLocalName(charArrayReference);
            }            
        }

        // Are there other NCName strings?
        if ((maskOfTable2 & FastInfosetEncodingConstants.OTHER_NCNAMES_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of other NCName strings.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";
                
                iterator = decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);                
                
                charArrayReference = convertTextIteratorToCharArrayReference(iterator);
                                                
                m_vocabulary.addOtherNCName(charArrayReference);
            }
        }

        // Are there other URI strings?
        if ((maskOfTable2 & FastInfosetEncodingConstants.OTHER_URIS_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of other URI strings.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected leading '0' padding";
                
                iterator = decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);                
                
                charArrayReference = convertTextIteratorToCharArrayReference(iterator);
                                                
                m_vocabulary.addOtherURI(charArrayReference);
            }
        }

        // Are there attribute values strings?
        if ((maskOfTable2 & FastInfosetEncodingConstants.ATTRIBUTE_VALUES_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of attribute values strings.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x3) == 0: "FastInfosetParser::decodingOfInitialVocabulary(): Expected '00' padding";
                
                iterator = decodingOfEncodedCharacterStringStartingAtThirdBitOfOctet(i, nextByte);
                                                                
                m_vocabulary.addAttributeValue(new InMemoryTextIterator(iterator));
            }
        }

        // Are there content character chunk strings?
        if ((maskOfTable2 & FastInfosetEncodingConstants.CONTENT_CHARACTER_CHUNKS_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of content character chunk strings.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x3) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected '00' padding";
                
                iterator = decodingOfEncodedCharacterStringStartingAtThirdBitOfOctet(i, nextByte);                
                
                m_vocabulary.addContentCharacterChunk(new InMemoryTextIterator(iterator));                
            }
        }

        // Are there other strings?
        if ((maskOfTable2 & FastInfosetEncodingConstants.OTHER_STRINGS_PRESENCE_MASK) > 0)
        {
            // Decoding of the number of other strings
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x3) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected '00' padding";
                
                iterator = decodingOfEncodedCharacterStringStartingAtThirdBitOfOctet(i, nextByte);                                
                
                m_vocabulary.addOtherString(new InMemoryTextIterator(iterator));                                
            }
            
        }

        // Are there element name surrogates?
        if ((maskOfTable2 & FastInfosetEncodingConstants.ELEMENT_NAME_SURROGATES_PRESENCE_MASK) > 0)
        {
            // Decoding the number of element names.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x3F) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected '000000' padding";
                
                decodingOfNameSurrogateType(runtime, i, nextByte, 1);
            }
        }

        // Are there attribute names surrogates?
        if ((maskOfTable2 & FastInfosetEncodingConstants.ATTRIBUTE_NAME_SURROGATES_PRESENCE_MASK) > 0)
        {
            // Decoding the number of attribute names.
            numberOfEntries = decodingOfLengthOfSequenceOfType(i);

            for (int j = 0; j < numberOfEntries; j++)
            {
                nextByte = i.read();
                
                assert (nextByte & 0x3F) == 0 : "FastInfosetParser::decodingOfInitialVocabulary(): Expected '000000' padding"; 
                
                decodingOfNameSurrogateType(runtime, i, nextByte, 2);                
            }
        }        
    }    
    
    /**
     * Decodes the notations component of a Fast Infoset document.
     * 
     * @param runtime is the QueryRuntime that will be receiving and possibly
     * reporting any errors that occur.
     * @param i <code>InputStream</code> is the location of the data read in.
     * @throws TLException if there is a problem with decoding the notations.
     * @throws IOException if an error occurs while reading the stream.
     */
    private void decodingOfNotations(QueryRuntime runtime, InputStream i) throws TLException, IOException 
    {
        int nextByte = i.read();
        
        // Is there a notation defintion? (BNF: 110000..)
        if ((nextByte & 0xFC & FastInfosetEncodingConstants.NOTATION_IDENTIFICATION_MASK) != FastInfosetEncodingConstants.NOTATION_IDENTIFICATION_MASK)
        {
            error(runtime,"Expected to find Notation identifier( '110000' ) ");            
        }

        do
        {
            // Let's decode a notation
            decodingOfNotation(runtime, i, nextByte);
            nextByte = i.read();

        } while((nextByte & 0xFC & FastInfosetEncodingConstants.NOTATION_IDENTIFICATION_MASK) == FastInfosetEncodingConstants.NOTATION_IDENTIFICATION_MASK);
        
        // Check for the end of notations termination mark.
        if((nextByte & 0xF0) != 0xF0)
        {
            error(runtime,"Expected to find the end of Notations terminator( '11110000' )");
        }        
    }

    /**
     * Decodes the unparsed entities component of a Fast Infoset document.
     * 
     * @param runtime is the QueryRuntime that will be receiving and possibly
     * reporting any errors that occur.
     * @param i <code>InputStream</code> is the location of the data read in.
     * @throws TLException if there is a problem with one of the unparsed entities in the list.
     * @throws IOException if an error occurs while reading the stream.
     */
    private void decodingOfUnparsedEntities(QueryRuntime runtime, InputStream i) 
    throws TLException, IOException 
    {
        int nextByte = i.read();
    
        if((nextByte & 0xfe & FastInfosetEncodingConstants.UNPARSED_ENTITIES_MASK) != FastInfosetEncodingConstants.UNPARSED_ENTITIES_MASK)
        {
            error(runtime,"Expected to find Notation identifier( '1101000' ) ");            
        }
        
        do
        {         
            decodingOfUnparsedEntity(runtime, i, nextByte);
            nextByte = i.read();
        } while((nextByte & 0xfe & FastInfosetEncodingConstants.UNPARSED_ENTITIES_MASK) == FastInfosetEncodingConstants.UNPARSED_ENTITIES_MASK);
        
        // Check for the end of unparsed entities termination mark.
        if((nextByte & 0xF0) != 0xF0)
        {
            error(runtime,"Expected to find the end of Notations terminator( '11110000' )");
        }
    }

    /**
     * Decodes the optional character encoding scheme from a Fast Infoset document.
     * 
     * @param i <code>InputStream</code> is where the data is read from.
     * @throws IOException if there was a problem reading from the InputStream.
     * @return <code>CharArrayReference</code> is the character encoding scheme that
     * was decoded into a CharArrayReference. 
     */
    private CharArrayReference decodingOfCharacterEncodingScheme(InputStream i) throws IOException
    {
        int nextByte = i.read();

        assert (nextByte & 0x80) == 0: "FastInfosetParser::decodingOfCharacterEncodingScheme(): Expected '0' padding";
        
        return convertTextIteratorToCharArrayReference(decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte));
    }
    
    /**
     * Decodes an element from a Fast Infoset document.
     * 
     * Information about the element along with all of its decoded children is added to
     * the <code>OutputSequence</code>.
     * 
     * @param runtime <code>QueryRuntime</code> will be given information on any errors.
     * @param o is the <code>OutputSequence</code> where the element and its children
     * have their decoded data added to.
     * @param i is the <code>InputStream</code> containing the encoded bytes.
     * @param nextByte is the byte that needs to be decoded.
     * @param depth is the depth of the element
     * @return <code>boolean</code> is true if the children of this element were terminated
     * by an octet that also terminates the parent of this element, otherwise false.
     * @throws TLException if an error occurs while decoding.
     * @throws IOException if there was a problem reading from the InputStream.
     */
    private boolean decodingOfElement(QueryRuntime runtime,
    								  OutputSequence o, 
    								  InputStream i, 
    								  int nextByte, 
    								  int depth)
    throws TLException, IOException
    {
    	boolean reachedEndOfParent = false;
        
    	Vocabulary.NameEntry element;
    	int nameByte = nextByte;
        /*
         *  Is there optionally one or more namespace attributes?
         */
    	if((nextByte & 0x3F) == FastInfosetEncodingConstants.NAMESPACE_ATTRIBUTES_MASK)
    	{
        	int namespaceByte = i.read();
            do
            {
                // Is this a valid namespace attribute?
                if((namespaceByte & 0xFC & FastInfosetEncodingConstants.NAMESPACE_ATTRIBUTES_IDENTIFIER_MASK) == FastInfosetEncodingConstants.NAMESPACE_ATTRIBUTES_IDENTIFIER_MASK)
                {
                    m_namespaceAttributesToBeStored.add(decodingOfNamespaceAtttribute(i, namespaceByte));
                }
                else
                {
                    error(runtime,"Expected to find a namespace attribute.");
                }
                namespaceByte = i.read();
            } while(!FastInfosetEncodingConstants.checkForSequenceTerminator(namespaceByte));

            nameByte = i.read();
            assert (nameByte & 0xc0) == 0 : "FastInfosetParser::decodingOfElement(): Expected leading '00's padding";                
    	}
    	element = decodingOfQualifiedNameOrIndexStartingAtThirdBitOfOctet(runtime,i, nameByte, 1);
    	
    	// Element name is in Vocabulary, so build the qualified name.
        QName qName = runtime.getNameTable().get(m_vocabulary.getNamespaceName(element.getNamespaceIndex()), 
        										 m_vocabulary.getLocalName(element.getLocalNameIndex()));
        
        // Element has a prefix?
        CharArrayReference prefix = null;
        if(element.getPrefixIndex() != -1)
        {                        
            prefix = m_vocabulary.getPrefix(element.getPrefixIndex());                            
        }
        
        // Send the element information to the OutputSequence.
        o.storeElement(++m_nodeID, prefix, qName, depth, null, false);
        
        /*
         * If there were any namespace attributes to store, then lets
         * store them now.
         */
        int namespaceDepth = depth + 1;
        NamespaceAttribute namespaceAttribute;
        while(m_namespaceAttributesToBeStored.size() > 0)
        {
        	namespaceAttribute = (NamespaceAttribute)m_namespaceAttributesToBeStored.removeFirst();
            o.storeNamespace(++m_nodeID, namespaceAttribute.getPrefix(), namespaceAttribute.getNamespaceName(), namespaceDepth, null, true);
        }
        
        // Is there an attribute?
        if((nextByte & 0x40) > 1)
        {
        	nextByte = i.read();
        	int attributeDepth = depth + 1;
        	do
        	{                
        		assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfElement(): Expected leading '0' padding";
        		decodingOfAttribute(runtime, o, i, nextByte, attributeDepth);
        		nextByte = i.read();
        	} while(!FastInfosetEncodingConstants.checkForSequenceTerminator(nextByte));

        	// The terminator also ends this element.
        	if(FastInfosetEncodingConstants.checkForEndOfParentTerminator(nextByte))
        	{
        		return false;
        	}
        }
        
        nextByte = i.read();
        // Now let's look at this elements children
        while(!FastInfosetEncodingConstants.checkForSequenceTerminator(nextByte))
        {        	
        	// Is it an element?
        	if((nextByte & 0x80) == 0)
        	{
        		// The child's terminator also ended this element.
        		if(decodingOfElement(runtime,o,i,nextByte,depth+1))
        		{
        			break;
        		}
        	}
           	// Is it a processing instruction?
        	else if((nextByte & FastInfosetEncodingConstants.PROCESSING_INSTRUCTION_AS_CHILD_MASK) == FastInfosetEncodingConstants.PROCESSING_INSTRUCTION_AS_CHILD_MASK)
            {
        		decodingOfProcessingInstruction(o, i, i.read(), depth+1);
            }
        	// Is it an unexpanded entity reference?
        	else if((nextByte & 0xc8) == 0xc8)
        	{
        		decodingOfUnexpandedEntityReference(runtime, i, nextByte);
        	}
        	// Is it a character chunk?
        	else if((nextByte & 0xc0) == 0x80)
        	{
        		decodingOfCharacterChunk(runtime,o,i, nextByte, depth + 1);    		
        	}
        	// Is it a comment?
            else if((nextByte & FastInfosetEncodingConstants.COMMENT_AS_CHILD_MASK) == FastInfosetEncodingConstants.COMMENT_AS_CHILD_MASK)
            {
            	decodingOfComment(o,i,depth + 1);        		
            }
        	else
        	{        		
        		error(runtime,"Unexpected state of element child.");        		
        	}
        	
        	nextByte = i.read();
        }
        // An octet of 0xFF terminates both this element and its parent.
        if(nextByte == FastInfosetEncodingConstants.PARENT_ELEMENT_FINISHED)
        {
        	reachedEndOfParent = true;        	
        }           	
        return reachedEndOfParent;
    }
    
    /**
     * Decodes a Fast Infoset attribute.
     * 
     * Adds the decoded attribute to the <code>OutputSequence</code>
     * 
     * @param runtime <code>QueryRuntime</code> will be given information on any errors.
     * @param o is the <code>OutputSequence</code> where the decoded attribute is added.
     * @param i is the <code>InputStream</code> containing the encoded bytes.
     * @param nextByte is the first byte of the attribute, which is encoded
     * in such a way that we must combine the next byte to read out the complete
     * name of the attribute.
     * @param depth is the depth of the atttribute.
     * @throws TLException if there was a problem reading. 
     * @throws IOException if there was a problem reading.
     */
    private void decodingOfAttribute(QueryRuntime runtime, 
    								 OutputSequence o,
    								 InputStream i, 
    								 int nextByte, 
    								 int depth)
    throws TLException, IOException     
    {
        // Read the encoded attribute name into memory.
        Vocabulary.NameEntry attribute = decodingOfQualifiedNameOrIndexStartingAtSecondBitOfOctet(i, nextByte, 2);
        
        // Decode or recall from memory the attribute's value.    	
        nextByte = i.read();      
    	TextIterator textIterator = decodingOfNonIdentifyingStringOrIndexType(i, nextByte, 6);

        // Constructing a qualified name from this attribute.
        QName qName = runtime.getNameTable().get(m_vocabulary.getNamespaceName(attribute.getNamespaceIndex()), 
						 						 m_vocabulary.getLocalName(attribute.getLocalNameIndex()));

        // Put together the prefix.
        CharArrayReference prefix = null;
        if(attribute.getPrefixIndex() != -1)
        {
            prefix = m_vocabulary.getPrefix(attribute.getPrefixIndex());                            
        }
        m_nodeID++;
        while(textIterator.hasNext())
        {
            // Send the attribute information to the OutputSequence, one chunk of the value at a time.
            o.storeAttribute(m_nodeID,
            		 		 prefix, 
            		 		 qName, 
            		 		 textIterator.next(),
                    	 	 depth, 
                    	 	 null,
                    	 	 null,
                    	 	 !textIterator.hasNext()); 
        }
        textIterator.reset();
    }       
    
    /**
     * Decodes a Fast Infoset processing instruction.
     * 
     * Adds the decoded processor target and content combination to
     * the <code>OutputSequence</code>.
     * 
     * @param o <code>OutputSequence</code> where the processing instruction
     * is added to.
     * @param i <code>InputStream</code> where the data is read.
     * @param nextByte is the first byte of the processing instruction target.
     * @param depth is the depth in the XDM tree of the PI.
     * @throws TLException if an error occurs building the OutputSequence.
     * @throws IOException if there is a problem reading the stream.
     */
    private void decodingOfProcessingInstruction(OutputSequence o, InputStream i, int nextByte, int depth)
    throws TLException, IOException     
    {
    	// Read the encoded target for this PI and either build it or fetch it into memory.
    	CharArrayReference target = decodingOfIdentifyingStringOrIndexType(i, nextByte, 4);
    	
    	// Read the content block of the PI.
    	nextByte = i.read();
    	TextIterator content = decodingOfNonIdentifyingStringOrIndexType (i, nextByte, 8);
    	    	
    	// Now let's send the PI information to the OutputSequence, one chunk of the content at a time.
        m_nodeID++;
        while(content.hasNext())
        {
        	o.storePI(m_nodeID, target, content.next(),depth, null, !content.hasNext());
        }
        content.reset();
    }
    
    /**
     * Decodes an unexpanded entity reference in a Fast Infoset document. 
     * 
     * We choose to ignore nodes of this type, so we warn the QueryRuntime.
     * @param runtime is the <code>QueryRuntime</code> that will be given a warning.
     * @param i is the <code>Inputstream</code> containing the data to be read.
     * @param flags are used specify what optional components were encoded by the document.
     * @throws IOException if there was an error with reading the InputStream.
     */
    private void decodingOfUnexpandedEntityReference(QueryRuntime runtime, InputStream i, int flags)
    throws TLException, IOException
    {
    	warn(runtime,"Found Unexpanded Entity Reference which we don't use");
    	int nextByte = i.read();
    	// Read the entity name.
    	decodingOfIdentifyingStringOrIndexType(i, nextByte, 4);
    	
    	// Read the system identifier.
    	if((flags & 0x02) > 1)
    	{
    		decodingOfIdentifyingStringOrIndexType(i, i.read(), 5);
    	}
    	
    	// Read the public identifier.
    	if((flags & 0x01) == 1)
    	{
    		decodingOfIdentifyingStringOrIndexType(i, i.read(), 5);
    	}    
    }
    
    /**
     * Decodes the next chunk of the parents contents.
     * 
     * @param runtime <code>QueryRuntime</code> will be given notice on any errors.
     * @param o is the <code>OutputSequence</code> where the chunk 
     * is added to.
     * @param i is the <code>InputStream</code> containing the data
     * to be read.
     * @param nextByte is the first byte of the character chunk.
     * @param depth is the depth of the chunk.
     * @throws TLException if an error occurs builder the OutputSequece or 
     * the character chunk doesn't conform to the Fast Infoset specification.
     * @throws IOException if there was a problem reading the stream.
     */
    private void decodingOfCharacterChunk(QueryRuntime runtime,OutputSequence o, InputStream i, int nextByte, int depth)
    throws TLException, IOException
    {    	
    	TextIterator textChunk = decodingOfNonIdentifyingStringOrIndexTypeStartingAtThirdBitOfOctet(runtime, i, nextByte);
    	
    	// The chunk is sent to the OutputSequence in pieces, the last one is marked as such.
    	m_nodeID++;
    	while(textChunk.hasNext())
    	{
    		o.storeText(m_nodeID, textChunk.next(), depth, !textChunk.hasNext());
    	}
    	textChunk.reset();    	
    }
    
    /**
     * Decodes a comment in a Fast Infoset document. 
     * 
     * @param o is the <code>OutputSequence</code> to which the comment is added.
     * @param i is the <code>Inputstream</code> containing the data to be read.
     * @param depth of the comment.
     * @throws IOException if there was an error with reading the InputStream.
     * @throws TLException if an error building the OutputSequence occurs.
     */
    private void decodingOfComment(OutputSequence o, InputStream i,int depth)
    throws IOException, TLException
    {
    	int nextByte = i.read();
    	
    	// Read the content block of the comment and add it to the OutputSequence.
    	TextIterator content = decodingOfNonIdentifyingStringOrIndexType(i, nextByte, 8);
    	
    	// The content is sent to the OutputSequence in pieces, the last one is marked as such.
    	m_nodeID++;
    	while(content.hasNext())
    	{
    		o.storeComment(m_nodeID, content.next(), depth, !content.hasNext());
    	}
    	content.reset();    	
    }

    /**
     *  Decodes the encoding of the document type declaration.
     *  
	 * Adds the information about the document type declaration to the
	 * <code>OutputSequence</code>, followed by any processing instructions
	 * it contains.
	 * 
	 * @param o is the <code>OutputSequence</code> that the document type declarations
	 * will be added to.
	 * @param i is the <code>InputStream</code> containing the encoded bytes.
	 * @param nextByte is the byte that needs to be decoded.
	 * @param depth is the depth of the processing instructions.
	 * @throws TLException if there was a problem reading.
	 * @throws IOException if there was a problem reading.
	 */
    private void decodingOfDocumentTypeDeclaration(OutputSequence o, InputStream i, int nextByte, int depth)
    throws TLException, IOException
    {
    	int flags = i.read();
    	CharArrayReference publicIdentifier = null, systemIdentifier = null;
    	// Is there a system identifier?
    	if((nextByte & 0x02) > 1)
    	{
    		systemIdentifier = decodingOfIdentifyingStringOrIndexType(i, flags, 5);
    		flags = i.read();
    	}
    	
    	// Is there a public identifier?
    	if((nextByte & 0x01) == 1)
    	{
    		publicIdentifier = decodingOfIdentifyingStringOrIndexType(i, flags, 5);
    		flags = i.read();
    	}
    	    
    	o.storeDocTypeDeclaration(++m_nodeID, systemIdentifier, publicIdentifier, null, null, true);
    	
    	// There can be zero or more Processing Instructions in a Document Type Declaration.
    	if((flags & FastInfosetEncodingConstants.PROCESSING_INSTRUCTION_AS_CHILD_MASK) == FastInfosetEncodingConstants.PROCESSING_INSTRUCTION_AS_CHILD_MASK)
    	{
        	flags = i.read();
        	while(!FastInfosetEncodingConstants.checkForSequenceTerminator(flags))
        	{
        		decodingOfProcessingInstruction(o,i,flags, depth);
            	flags = i.read();
        	}
    	}
    	assert (flags & 0xF0) == 0xF0: "FastInfosetParser::decodingOfDocumentTypeDeclaration(): Expected '1111' termination marker." ;
    }
    
    /**
     * Decode an unparsed entity.  We choose to ignore this entity,
     * so we send a warning to the runtime.
     * @param runtime is the QueryRuntime that needs a warning sent to it.
     * @param i is the <code>InputStream</code> where the unparsed entity
     * information is being read from.
     * @param nextByte is the first byte of the entity, it tells whether the public identifier is present.
     * @throws TLException if there was a problem reading the InputStream.
     * @throws IOException if there was a problem reading the InputStream.
     */
    private void decodingOfUnparsedEntity(QueryRuntime runtime, InputStream i, int nextByte) 
    throws TLException, IOException
	{
    	warn(runtime,"Found Unparsed Entity which we don't use");
    	// Decode the entity name, system id, public id, notation name
    	decodingOfIdentifyingStringOrIndexType(i, nextByte, 4);
    	decodingOfIdentifyingStringOrIndexType(i, i.read(), 5);
    	// Is there a public identifier?
    	if((nextByte & 0x01) == 1)
    	{
        	decodingOfIdentifyingStringOrIndexType(i, i.read(), 5);
    	}
    	decodingOfIdentifyingStringOrIndexType(i, i.read(), 4);    	
	}

    /**
     * Decodes a notation declaration.  We ignore the notation, so
     * we send a warning to the <code>QueryRuntime</code>.
     * 
	 * @param runtime is the <code>QueryRuntime</code> that needs to be inform.
     * @param i is the <code>InputStream</code> where the notations are being read from.
     * @param nextByte tells whether optional components are present.
     * @throws TLException if there was a problem reading the InputStream.
     * @throws IOException if there was a problem reading the InputStream.
     */
    private void decodingOfNotation(QueryRuntime runtime, InputStream i, int nextByte) throws TLException, IOException
	{
    	warn(runtime,"Found Notation which we don't use");
    	// Decode the notation name.
    	decodingOfIdentifyingStringOrIndexType(i, nextByte, 4);
    	
    	// Is there a system identifier?
    	if((nextByte & 0x02) > 1)
    	{
    		decodingOfIdentifyingStringOrIndexType(i, i.read(), 5);
    	}
    	
    	// Is there a public identifier?
    	if((nextByte & 0x01) == 1)
    	{
    		decodingOfIdentifyingStringOrIndexType(i, i.read(), 5);
    	}    	
	}
    
    /**
     * Decode a namespace attribute.  
     * 
     * A namespace attribute consists of some optional components
     * such as a prefix and/or namespace name.
     *  
     * @param i is the <code>InputStream</code> which contains
     * the raw bytes of data that needs to be decoded.
     * @param nextByte is the first byte of the namespace attribute.
     * @return NamespaceAttribute represents an attribute defining either 
     * a prefix, or a namespace name.
     */
    private NamespaceAttribute decodingOfNamespaceAtttribute(InputStream i, int nextByte)
    throws IOException
    {
    	CharArrayReference prefix = null;
    	CharArrayReference namespaceName = null;
    	
    	// Is the prefix specified?
    	if((nextByte & 0x02) > 1)
    	{
    		prefix = decodingOfIdentifyingStringOrIndexType(i, i.read(), 1);
    	}
    	
    	// Is the namespace specified?
    	if((nextByte & 0x01) == 1)
    	{
    		namespaceName = decodingOfIdentifyingStringOrIndexType(i, i.read(), 2);
    	}
    	return new NamespaceAttribute(prefix, namespaceName);
    }    

    /**
     * Decodes a string or read from memory a string indexed to the encoded
     * information passed in through the InputStream.
     * 
     * @param i <code>InputStream</code>
     * @param nextByte is the next value of the InputStream.
     * @param category is the vocabulary category that the string is being decoded for.
     * @return CharArrayReference is the decoded or recalled string.
     * @throws IOException if there was a problem reading the InputStream.
     */
    private CharArrayReference decodingOfIdentifyingStringOrIndexType(InputStream i, int nextByte, int category)
    throws IOException
    {       
        CharArrayReference name = null;
        
        int index = getIndexOfIdentifyingString(i, nextByte, category);
        
        name = m_vocabulary.getBasedOnCategory(index, category);
        
        return name;
    }   
    
    /** 
     * Get the index of the identifying string based on the category.
     * 
     * If the index doesn't exist, then decode it and add it to 
     * the Vocabulary.
     * @param i is the Inputstream that contains encoded data.
     * @param nextByte is the next byte that needs to be decoded.
     * @param category of vocabulary that the bytes need to be put into.
     * @return int is the index in the specific Vocabulary category.
     * @throws IOException is thrown in an error occurs reading bytes.
     */
    private int getIndexOfIdentifyingString(InputStream i, int nextByte, int category)
    throws IOException 
    {
        int index;
        // A literal string is decoded and automatically placed in the
        // vocabulary at the next available index value.

        if ((nextByte & 0x80) == 0)
        {           
            TextIterator itr = decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(i, nextByte);
            // Let's put the string in the table, and then remember the index
            // so we can return a reference back to it.            
            CharArrayReference name = convertTextIteratorToCharArrayReference(itr);                
            index = m_vocabulary.addBasedOnCategory(name, category);

        } 
        else 
        {
            index = decodingOfInteger1to2power20StartingAtSecondBitOfOctet(i, nextByte);               
        }
        return index;        
    }
    
    /**
     * Decodes the string or index found in the non-identifying
     * string and index type.
     * 
     * @param i <code>InputStream</code> where the data is coming from.
     * @param nextByte is the next byte that decoded to find the type
     * and possibly additional information about the type being decoded.
     * @param category is the Vocabulary category that the string is in.
     * @throws IOException if there is a problem reading from the InputStream.
     * @return TextIterator is the string that has been decoded or recalled.
     */
    private TextIterator decodingOfNonIdentifyingStringOrIndexType( InputStream i, int nextByte, int category)
    throws IOException 
    {            
        TextIterator iterator;
        
        // Is the top bit not set? If so, it means we are dealing with a literal string,
        // otherwise with an index into the vocabulary.
        if ((nextByte & 0x80) == 0)
        {
            int encodingCharacterType = 0;                         

            // Should the string be added to the vocabulary?
            encodingCharacterType = ((nextByte & 0x40) > 0) ? 1 : 0;
            iterator = decodingOfEncodedCharacterStringStartingAtThirdBitOfOctet(i,nextByte);

            if (encodingCharacterType == 1) 
            {
                // Eagerly read the string value into a heap buffer and 
                // add the result to the non-identifying strings table
                iterator = new InMemoryTextIterator(iterator);
                m_vocabulary.addTextIteratorBasedOnCategory(iterator, category);
            }
        }
        else
        {
            int index = decodingOfInteger0to2power20StartingAtSecondBitOfOctet(i,nextByte);        
            // Recollect the text iterator from the non-identifying strings table.
            iterator = m_vocabulary.getTextIteratorBasedOnCategory(index, category);
            
        }
        return iterator;        
    }
    
    /**
     * Same as decodingOfNonIdentifyingStringOrIndexType except this
     * relies on the octet passed to it starting at the third bit.
     * 
     * This is used with content chunks, because there are two bits coming before the
     * string or index.
     * @param runtime <code>QueryRuntime</code> will receive 
     * errors that occur during the decoding.
     * @param i <code>InputStream</code> is where the data 
     * is read from.
     * @param nextByte is the next byte to be decoded.
     * @throws TLException if there is an error decoding.
     * @throws IOException if there was a problem reading from the
     * InputStream.
     * @return TextIterator is the string that has been decoded.
     */
    private TextIterator decodingOfNonIdentifyingStringOrIndexTypeStartingAtThirdBitOfOctet( QueryRuntime runtime, InputStream i, int nextByte)
    throws TLException, IOException 
    {            
        TextIterator iterator;
        // Is the third bit not set? If so, it means we are dealing with a literal string,
        // otherwise with an index into the vocabulary.
        if ((nextByte & 0x20) == 0)
        {
            int encodingCharacterType = 0;                         

            // Should the string be added to the vocabulary?
            encodingCharacterType = ((nextByte & 0x10) > 0) ? 1 : 0;
            iterator = decodingOfEncodedCharacterStringStartingAtFifthBitOfOctet(i,nextByte);

            if (encodingCharacterType == 1) 
            {
                // Eagerly read the string value into a heap buffer and 
                // add the result to the content character chunks table
                iterator = new InMemoryTextIterator(iterator);
                m_vocabulary.addContentCharacterChunk(iterator);
            }
        }
        else
        {
            int index = decodingOfInteger1to2power20StartingAtFourthBitOfOctet(runtime,i,nextByte);        
            // Recollect the text iterator from the content character chunks table.
            iterator = m_vocabulary.getContentCharacterChunk(index);
            
        }
        return iterator;        
    }    
    
    /**
     * Decodes a name surrogate and adds it to the vocabulary.
     * @param runtime is the runtime that will have warnings or error messages added to.
     * @param i the InputStream containing the data that needs to be read in.
     * @param nextByte tells which optional indexes are present.
     * @param category is the type of vocabulary ( i.e element or attribute) that the
     * surrogate belongs to. 
     * @throws TLException if the surrogate violates a constraint.
     * @throws IOException if there is a problem reading the InputStream.
     */
    private void decodingOfNameSurrogateType(QueryRuntime runtime, InputStream i, int nextByte, int category) 
    throws TLException, IOException 
    {
        boolean namespaceNameExists = ((nextByte & 0x01) > 0) ? true : false;
        int prefixIndex = -1, namespaceIndex = -1, localIndex;
        int indexByte;

        // Prefix index.
        if ((nextByte & 0x02) > 0)
        {
            indexByte = i.read();
            assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfNameSurrogateType(): Expected leading '0' padding";
            prefixIndex = decodingOfInteger1to2power20StartingAtSecondBitOfOctet(i, indexByte);

            if (!namespaceNameExists)
            {
            	error(runtime,"Violated constraint, prefix is present only when namespace name is present");
            }
        }

        // Namespace index.
        if (namespaceNameExists)
        {
            indexByte = i.read();
            assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfNameSurrogateType(): Expected leading '0' padding";
            namespaceIndex = decodingOfInteger1to2power20StartingAtSecondBitOfOctet(i, indexByte);
        }

        // local-name index
        indexByte = i.read();
        assert (nextByte & 0x80) == 0 : "FastInfosetParser::decodingOfNameSurrogateType(): Expected leading '0' padding";
        localIndex = decodingOfInteger1to2power20StartingAtSecondBitOfOctet(i, indexByte);
        
        m_vocabulary.addNameEntry(prefixIndex, namespaceIndex, localIndex, category);
    }

    /**
     * Decodes a literal qualified name, adding it to the Vocabulary, or a name surrogate index.  
     * @param i is <code>InputStream</code> where the data comes.
     * @param nextByte is the byte that needs to be decoded.
     * @param category is the type of vocabulary ( i.e element or attribute) of the name.
     * @return the name entry of the decoded name.
     * @throws IOException if there is a problem reading the InputStream.
     */
    private Vocabulary.NameEntry decodingOfQualifiedNameOrIndexStartingAtSecondBitOfOctet( InputStream i, int nextByte, int category) 
    throws IOException 
    {
        int index = -1, prefixIndex = -1, namespaceIndex = -1, local_name_index;

        // A literal qualified name: 01111xxx
        if ((nextByte & 0x78) == 120)
        {
            if((nextByte & 0x02) > 1)
            {
                prefixIndex = getIndexOfIdentifyingString(i, i.read(), 1);
            }
            if((nextByte & 0x01) == 1)
            {
                namespaceIndex = getIndexOfIdentifyingString(i, i.read(), 2);
            }
            local_name_index = getIndexOfIdentifyingString(i, i.read(), 3);
            index = m_vocabulary.addNameEntry(prefixIndex, namespaceIndex, local_name_index, category);
        }
        else 
        {
            // A name surrogate index.
            index = decodingOfInteger1to2power20StartingAtSecondBitOfOctet(i, nextByte);                
        }

        return m_vocabulary.getNameEntry(index, category);
    }
    
    private Vocabulary.NameEntry decodingOfQualifiedNameOrIndexStartingAtThirdBitOfOctet( QueryRuntime runtime, InputStream i, int nextByte, int category) 
    throws TLException, IOException 
    {
        int index = -1, prefixIndex = -1, namespaceIndex = -1, local_name_index;

        // A literal qualified name: xx1111xx
        if ((nextByte & FastInfosetEncodingConstants.LITERAL_QNAME_MASK) == FastInfosetEncodingConstants.LITERAL_QNAME_MASK)
        {
            if((nextByte & 0x02) > 0)
            {
                prefixIndex = getIndexOfIdentifyingString(i, i.read(), 1);
            }
            if((nextByte & 0x01) == 1)
            {
                namespaceIndex = getIndexOfIdentifyingString(i, i.read(), 2);
            }
            local_name_index = getIndexOfIdentifyingString(i, i.read(), 3);
            index = m_vocabulary.addNameEntry(prefixIndex, namespaceIndex, local_name_index, category);
        }
        else 
        {
            // A name surrogate index.
            index = decodingOfInteger1to2power20StartingAtThirdBitOfOctet(runtime, i, nextByte);                
        }
        return m_vocabulary.getNameEntry(index, category);
    }

    /**
     * Decoding a restricted alphabet, character representation or encoding algorithm.
     *
     * @param i <code>InputStream</code>
     * @param nextByte is the byte that needs to be decoded.
     * @return The retrieved character encoding.
     * @throws IOException if there is a problem reading the InputStream.
     */
    private TextIterator decodingOfEncodedCharacterStringStartingAtThirdBitOfOctet(InputStream i, int nextByte)
    throws IOException 
    {
        boolean restricted = false;            
        boolean encoding = false;     
        int ra_encoding = 0;
        TextIterator iterator;
        
        restricted = ((nextByte & 0x20) > 0) ? true : false;
        encoding = ((nextByte & 0x10) > 0) ? true : false;

        if (restricted)          
        {
            if (encoding)
            {
                ra_encoding = decodingOfInteger1to256StartingAtFifthBitOfOctet(i, nextByte);
                iterator = decodeUsingEncodingAlgorithmStartingAtFifthBitOfOctet(i, ra_encoding, i.read());                         
            }
            else 
            {                
                ra_encoding = decodingOfInteger1to256StartingAtFifthBitOfOctet(i, nextByte);                   
                iterator = decodeUsingRestrictedAlphabetStartingAtFifthBitOfOctet(i, ra_encoding, i.read());
            }                                    
        }
        else
        {
            // Otherwise this is either UTF-16 or UTF-8.      
            String encodingName = (encoding==true) ? "UTF-16" : "UTF-8";                              
            iterator = decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet(i, nextByte, encodingName);
        }
        return iterator;
    }

    /**
    * Decoding a restricted alphabet, character representation or encoding algorithm.
    *
    * @param i <code>InputStream</code>
    * @param nextByte is the byte that needs to be decoded.
    * @return The retrieved character encoding.
    * @throws IOException if there is a problem reading the InputStream.
    */
    private TextIterator decodingOfEncodedCharacterStringStartingAtFifthBitOfOctet(InputStream i, int nextByte)
    throws IOException 
    {
        boolean restricted;            
        boolean encoding;     
        int ra_encoding = 0;
        TextIterator iterator;
        
        restricted = ((nextByte & 0x8) > 0) ? true : false;
        encoding = ((nextByte & 0x4) > 0) ? true : false;

        if (restricted)          
        {
            if (encoding)
            {
                ra_encoding = decodingOfInteger1to256StartingAtSeventhBitOfOctet(i, nextByte);
                iterator = decodeUsingEncodingAlgorithmStartingAtSeventhBitOfOctet(i, ra_encoding, i.read());                         
            }
            else 
            {                
                ra_encoding = decodingOfInteger1to256StartingAtSeventhBitOfOctet(i, nextByte);                   
                iterator = decodeUsingRestrictedAlphabetStartingAtSeventhBitOfOctet(i, ra_encoding, i.read());
            }                                    
        }
        else
        {
            // Otherwise this is either UTF-16 or UTF-8.      
            String encodingName = (encoding==true) ? "UTF-16" : "UTF-8";                              
            iterator = decodingOfNonEmptyOctetStringStartingAtSeventhBitOfOctet(i, nextByte, encodingName);
        }
        return iterator;
    }    
    
    /**
     * Decodes the length of a <code>TSEQ</code>.
     * 
     * @param i is the location where the data is read from.
     * @return int is the length of the <code>TSEQ</code>.
     * @throws IOException if a problem occurs while reading the data.
     */
    private int decodingOfLengthOfSequenceOfType( InputStream i) throws IOException 
    {
        int numberOfEntries;
        
        int nextByte = i.read();
        
        // Is the length encoded in this octet alone?
        if ((nextByte & 0x80) == 0)
        {
            numberOfEntries = nextByte;
        } 
        else 
        {                
            numberOfEntries = (((nextByte & 0xF) << 8) + i.read() << 8) + i.read();
        }
        return numberOfEntries;
    }
    
    /**
     * Decodes a non-empty octet string starting at the second bit of the octet passed in.
     * 
     * @param i <code>InputStream</code> is where the data is read from.
     * @param nextByte is the next byte that will be decoded into the string.
     * @return TextIterator over the UTF-8 string.
     * @throws IOException is thrown if an error reading the InputStream occurs.
     */
    private TextIterator decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(InputStream i, int nextByte)
    throws IOException
    {
        // Is the length 1 through 64?
        long length;
        if ((nextByte & 0x40) == 0)
        {
            length = ((long) nextByte + 1);
        }
        // 10xxxxxx length of 65 through 320.
        else if ((nextByte & 0x20) == 0)                        
        {
            length = (long)65 + (long)(i.read());           
        }
        else
        {
            // Read in the next 4 octet for the longer length.
            byte [] buffer = new byte[4];
            int result = i.read(buffer);
            assert (result == 4)
            : "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtSecondBitOfOctet(): failed to read the full length.";

            length = 321 + (((((long)(buffer[0] & 0xFF) << 8) + (long)(buffer[1] & 0xFF) << 8) + (long)(buffer[2] & 0xFF) << 8) + (long)(buffer[3] & 0xFF));
        }

        return new InputStreamBasedTextIterator(i,length,"UTF-8");
    }
    
    /**
     * Decodes a non-empty octetstring starting at the fifth bit of the octet passed in.
     * 
     * @param i <code>InputStream</code> is where the data is read from.
     * @param nextByte is the next byte that will be decoded into the string.
     * @param encodingName is the name of the character encoding (UTF-8 or UTF-16).
     * @return TextIterator over the string.
     * @throws IOException if there is a problem reading the InputStream.
     */
    private TextIterator decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet( InputStream i, int nextByte, String encodingName)
    throws IOException 
    {
        long length;
        if ((nextByte & 0x8) == 0) 
        {
            length = (long)(nextByte & 7) + 1;
        }
        else
        {  
            assert (nextByte & 0x3) == 0: "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet(): Expected '00' padding";
            if ((nextByte & 0x4) == 0)
            {
                length = (long)(i.read()) + 9;

            } else {

                // Read in the next 4 octet for the longer length.
                byte [] buffer = new byte[4];
                int result = i.read(buffer);
                assert (result == 4)
                : "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet(): failed to read the full length.";

                length = 265 + (((((long)(buffer[0] & 0xFF) << 8) + (long)(buffer[1] & 0xFF) << 8) + (long)(buffer[2] & 0xFF) << 8) + (long)(buffer[3] & 0xFF));
            }
        }
        return new InputStreamBasedTextIterator(i,length,encodingName);
    }
    
    /**
     * Decodes a non-empty octetstring starting at the seventh bit of the octet passed in.
     * 
     * @param i <code>InputStream</code> is where the data is read from.
     * @param nextByte is the next byte that will be decoded into the string.
     * @param encodingName is the name of the character encoding (UTF-8 or UTF-16).
     * @return TextIterator over the string.
     * @throws IOException if there is a problem reading the InputStream.
     */
    private TextIterator decodingOfNonEmptyOctetStringStartingAtSeventhBitOfOctet(InputStream i, int nextByte, String encodingName)
    throws IOException 
    {
        long length;
                  
        // Is the length 1 through 2?
        if ((nextByte & 0x2) == 0)
        {
            length = (long)(nextByte & 0x1) + 1;
        } 
        else if ((nextByte & 0x1) == 0)
        {
            length = (long)(i.read()) + 3;
        }
        else
        {  
            // Read in the next 4 octet for the longer length.
            byte [] buffer = new byte[4];
            int  result = i.read(buffer);
            assert (result == 4)
            : "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtSeventhBitOfOctet(): failed to read the full length.";
            
            length = 259 + (((((long)(buffer[0] & 0xFF) << 8) + (long)(buffer[1] & 0xFF) << 8) + (long)(buffer[2] & 0xFF) << 8) + (long)(buffer[3] & 0xFF));
        }
        return new InputStreamBasedTextIterator(i,length,encodingName);    
    }
    
    /**
     * Decodes an integer from values 1 through 2^20. 
     * @param i <code>InputStream</code> is where the data is read from.
     * @param nextByte starting at the second bit of the octet passed in.
     * @return int is the decoded integer.
     * @throws IOException if error occurs while reading from the InputStream.
     */
    private int decodingOfInteger1to2power20StartingAtSecondBitOfOctet(InputStream i, int nextByte)
    throws IOException
    {
        int index = 0;        
        // Is the value 1 through 64?
        if ((nextByte & 0x40) == 0)
        {
            index = ((nextByte & 0x3F));
            index++;                              
        }
        // Is the value 65 through 8256?
        else if ((nextByte & 0x20) == 0)
        {   
            index =  ((nextByte & 0x1F) << 8) + i.read();
            index += 65;   
        }
        else
        {   
            assert (nextByte & 0x10) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtSecondBitOfOctet():" +
                                            " Expected '0' padding as 4th bit";
            index = (((nextByte & 0xF) << 8) + i.read() << 8) + i.read();
            index += 8257;
        }
        return index;
    }

    /**
     * Decodes an integer from values 0 through 2^20. 
     * @param i <code>InputStream</code> is where the data is read from.
     * @param nextByte starting at the second bit of the octet passed in.
     * @return int is the decoded integer.
     * @throws IOException if error occurs while reading from the InputStream.
     */
    private int decodingOfInteger0to2power20StartingAtSecondBitOfOctet(InputStream i, int nextByte)
    throws IOException 
    {
        int index = 0;
        // All seven bits set encodes the value zero.

        if ((nextByte & 0x7F) == 127)
        {
            index = 0;
        }
        else {
            index = decodingOfInteger1to2power20StartingAtSecondBitOfOctet(i, nextByte);                                       
        }
        return index;
    }
    
    /**
     * Decodes an integer from values 1 through 2^20. 
     * @param i <code>InputStream</code> is where the data is read from.
     * @param nextByte starting at the third bit of the octet passed in.
     * @return int is the decoded integer, or -1 if the octet is in an unexpected state.
     * @throws IOException if error occurs while reading from the InputStream.
     */
    private int decodingOfInteger1to2power20StartingAtThirdBitOfOctet(QueryRuntime runtime, InputStream i, int nextByte)
    throws TLException, IOException
    {
        int index = 0;        
        // Is the value 1 through 32?
        if ((nextByte & 0x20) == 0)
        {
            index = ((nextByte & 0x1F));
            index++;                              
        }
        // Is the value 33 through 2080?
        else if ((nextByte & 0x38) == 0x20)
        {   
            index =  ((nextByte & 0x7) << 8) + i.read();
            index += 33;   
        }
        else if ((nextByte & 0x8) > 0)
        {   
            assert (nextByte & 0x10) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtThirdBitOfOctet():" +
                                            " Expected '0' padding as 4th bit";
            index = (((nextByte & 0x7) << 8) + i.read() << 8) + i.read();
            index += 2081;
        }
        else if ((nextByte & 0x10) > 1)
        {   
            assert (nextByte & 0x8) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtThirdBitOfOctet():" +
                                           " Expected '0' padding as 5th bit";
            assert (nextByte & 0x7) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtThirdBitOfOctet():" +
                                           " Expected '000' padding.";

            nextByte = i.read();
            assert (nextByte & 0xF0) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtThirdBitOfOctet():" +
                                            " Expected '0000' leading padding";

            index = (((nextByte & 0xF) << 8) + i.read() << 8) + i.read();
            index += 526369;        
        }
        else {
        	error(runtime,"Unexepected state. ");
        	index = -1;
        }
        return index;
    }

    /**
     * Decodes an integer from values 1 through 2^20. 
     * @param i <code>InputStream</code> is where the data is read from.
     * @param nextByte starting at the fourth bit of the octet passed in.
     * @return int is the decoded integer, or -1 if the octet is in an unexpected state.
     * @throws IOException if error occurs while reading from the InputStream.
     */
    private int decodingOfInteger1to2power20StartingAtFourthBitOfOctet(QueryRuntime runtime, InputStream i, int nextByte)
    throws TLException, IOException
    {
        int index = 0;        
        // Is the value 1 through 16?
        if ((nextByte & 0x10) == 0)
        {
            index = ((nextByte & 0xF));
            index++;                              
        }
        // Is the value 17 through 1040?
        else if ((nextByte & 0xC) == 0)
        {   
            index =  ((nextByte & 0x3) << 8) + i.read();
            index += 17;   
        }
        else if ((nextByte & 0x4) > 0)
        {   
            assert (nextByte & 0x8) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtFourthBitOfOctet():" +
                                           " Expected '0' padding as 5th bit";
            index = (((nextByte & 0x3) << 8) + i.read() << 8) + i.read();
            index += 1041;
        }
        else if ((nextByte & 0x8) > 1)
        {   
            assert (nextByte & 0x4) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtFourthBitOfOctet():" +
                                           " Expected '0' padding as 6th bit";
            assert (nextByte & 0x3) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtFourthBitOfOctet():" +
                                           " Expected '00' padding.";
            nextByte = i.read();
            assert (nextByte & 0xF0) == 0 : "FastInfosetParser::decodingOfInteger1to2power20StartingAtFourthBitOfOctet():" +
                                            " Expected '0000' leading padding";

            index = (((nextByte & 0xF) << 8) + i.read() << 8) + i.read();
            index += 263185;        
        }	
        else {
        	error(runtime,"Unexepected state. ");        	
        	index = -1;
        }
        return index;
    }
    
    /**
     * Reading a numeric value from 1 to 256 starting at the fifth bit 
     * of a restricted alphabet ( RA ) or encoding algorithm index.
     * The following byte is only peeked at, it stays in the stream.
     * @param i <code>InputStream</code> that the value is read in from.
     * @param nextByte is the first byte read in that may contain some
     * if the bits making up the value.
     * @return int is the number read in.
     * @throws IOException if the InputStream encounter any issues.
     */
    private int decodingOfInteger1to256StartingAtFifthBitOfOctet(InputStream i, int nextByte)
    throws IOException 
    {                       
        int ra_encoding = 0;
        i.mark(DEFAULT_READ_AHEAD_LIMIT);

        ra_encoding = ((((nextByte & 0xF) << 4) + ((i.read() & 0xF0) >> 4)));
        ra_encoding++;

        i.reset();
        return ra_encoding;
    }    
    
    /**
     * Reading a numeric value from 1 to 256 starting at the seventh bit 
     * of a restricted alphabet ( RA ) or encoding algorithm index.
     * The following byte is only peeked at, it stays in the stream.
     * @param i <code>InputStream</code> that the value is read in from.
     * @param nextByte is the first byte read in that may contain some
     * if the bits making up the value.
     * @return int is the number read in.
     * @throws IOException if the InputStream encounter any issues.
     */    
    private int decodingOfInteger1to256StartingAtSeventhBitOfOctet(InputStream i, int nextByte)
    throws IOException 
    {                       
        int ra_encoding = 0;         
        i.mark(DEFAULT_READ_AHEAD_LIMIT);

        ra_encoding = ((((nextByte & 0x3) << 6) + ((i.read() & 0xFC) >> 2)));
        ra_encoding++;

        i.reset();
        return ra_encoding;
    }
    
    private TextIterator decodeUsingEncodingAlgorithmStartingAtFifthBitOfOctet(InputStream i, int index, int nextByte)
    throws IOException
    {
        EncodingAlgorithm encodingAlgorithm = m_vocabulary.getEncodingAlgorithm(index);
        long length;

        if ((nextByte & 0x8) == 0)                        
        {
            length = (nextByte & 7) + 1;    
        }
        else
        {  
            assert (nextByte & 0x3) == 0: "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet(): Expected '00' padding";
            if ((nextByte & 0x4) == 0)
            {
                length = (i.read()) + 9;                           

            } else {

                // Read in the next 4 octet for the longer length.
                byte [] lengthByte = new byte[4];
                int result = i.read(lengthByte);
                assert (result == 4)
                : "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet(): failed to read the full length.";

                length = 265 + (((((long)(lengthByte[0] & 0xFF) << 8) + (long)(lengthByte[1] & 0xFF) << 8) + (long)(lengthByte[2] & 0xFF) << 8) + (long)(lengthByte[3] & 0xFF));
            }
        }        
        return new EncodingAlgorithmTextIterator(encodingAlgorithm,i,length);
    }
    
    private TextIterator decodeUsingEncodingAlgorithmStartingAtSeventhBitOfOctet(InputStream i, int index, int nextByte)
    throws IOException
    {
        EncodingAlgorithm encodingAlgorithm = m_vocabulary.getEncodingAlgorithm(index);
        long length;
        
         // Is the length 1 through 2?
         if ((nextByte & 0x2) == 0)
         {
             length = (nextByte & 0x1) + 1;            
         } 
         else if ((nextByte & 0x1) == 0)
         {
             length = (i.read()) + 3;
         }
         else
         {  
             // Read in the next 4 octet for the longer length.
             byte [] lengthByte = new byte[4];
             int result = i.read(lengthByte);
             assert (result == 4)
             : "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtSeventhBitOfOctet(): failed to read the full length.";
             
             length = 259 + (((((long)(lengthByte[0] & 0xFF) << 8) + (long)(lengthByte[1] & 0xFF) << 8) + (long)(lengthByte[2] & 0xFF) << 8) + (long)(lengthByte[3] & 0xFF));
         }


        return new EncodingAlgorithmTextIterator(encodingAlgorithm,i,length);
    }
    
    private TextIterator decodeUsingRestrictedAlphabetStartingAtSeventhBitOfOctet(InputStream i, int index, int nextByte)
    throws IOException 
    {
        RestrictedAlphabet restrictedAlphabet = m_vocabulary.getRestrictedAlphabet(index);        
        long length;
        
         // Is the length 1 through 2?
         if ((nextByte & 0x2) == 0)
         {
             length = (nextByte & 0x1) + 1;            
         } 
         else if ((nextByte & 0x1) == 0)
         {
             length = (i.read()) + 3;
         }
         else
         {  
             // Read in the next 4 octet for the longer length.
             byte [] lengthByte = new byte[4];
             int result = i.read(lengthByte);
             assert (result == 4)
             : "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtSeventhBitOfOctet(): failed to read the full length.";
             
             length = 259 + (((((long)(lengthByte[0] & 0xFF) << 8) + (long)(lengthByte[1] & 0xFF) << 8) + (long)(lengthByte[2] & 0xFF) << 8) + (long)(lengthByte[3] & 0xFF));
         }                                                             

         return new RestrictedAlphabetTextIterator(restrictedAlphabet, i, length);
    }

    private TextIterator decodeUsingRestrictedAlphabetStartingAtFifthBitOfOctet(InputStream i, int index, int nextByte)
    throws IOException 
    {
        RestrictedAlphabet restrictedAlphabet = m_vocabulary.getRestrictedAlphabet(index);        
        long length;
        
        // Is the length 1 through 8?
        if ((nextByte & 0x8) == 0)
        {
            length = (nextByte & 0x7) + 1;
        }
        else
        {  
            assert (nextByte & 0x3) == 0: "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet(): Expected '00' padding";
            // Is the length 9 through 264?
            if ((nextByte & 0x4) == 0)
            {
                length = (i.read()) + 9;                        
            } 
            else 
            {
                // Read in the next 4 octet for the longer length.
                byte [] lengthByte = new byte[4];
                int result = i.read(lengthByte);
                assert (result == 4)
                : "FastInfosetParser::decodingOfNonEmptyOctetStringStartingAtFifthBitOfOctet(): failed to read the full length.";

                length = 265 + (((((long)(lengthByte[0] & 0xFF) << 8) + (long)(lengthByte[1] & 0xFF) << 8) + (long)(lengthByte[2] & 0xFF) << 8) + (long)(lengthByte[3] & 0xFF));
            }
        }

        return new RestrictedAlphabetTextIterator(restrictedAlphabet, i, length);
    }
    
    /**
     * Adds an error to the <code>QueryRuntime</code>.
     * @param runtime is the query runtime that needs the error added to it.
     * @param errorMessage is the description of the error that occurred.
     * @throws TLException if the runtime raises the error.
     */
    private void error(QueryRuntime runtime, String errorMessage) throws TLException
	{
		runtime.error(new TLException(new RuntimeException(errorMessage)));
	}
    
    /**
     * Adds a warning to the <code>QueryRuntime</code>.
     * @param runtime is the query runtime that needs the warning added to it.
     * @param errorMessage is the description of the warning.
     * @throws TLException if the runtime raises the warning.
     */
    private void warn(QueryRuntime runtime, String errorMessage) throws TLException
	{
		runtime.warning(new TLException(new RuntimeException(errorMessage)));
	}
    
    /**
     * Makes a CharArrayReference from a TextIterator.
     * @param textIterator <code>TextIterator</code> is the string whose characters we
     * builder our CharArrayReference.
     * @return CharArrayReference
     * @throws IOException if reading from the TextIterator fails.
     */
    private CharArrayReference convertTextIteratorToCharArrayReference(TextIterator textIterator)
    throws IOException
    {
	    UnsyncStringBuffer charString = new UnsyncStringBuffer();
	    assert (textIterator.getNumberOfBytesInText() < Integer.MAX_VALUE)
	    : "FastInfosetParser::convertTextIteratorToCharArrayReference(): Expected to be able to fit the TextIterator in a char[].";
	    
	    // Build the buffer from the characters in the TextIterator
        while(textIterator.hasNext())
        {
            charString.append(textIterator.next());
        }
        
        // Need reset the TextIterator because it may also be stored in memory.
        textIterator.reset();
        return charString;    
    }

    /**
     * Simple data structure for holding the namespace 
     * attribute attributes so that they may be remember
     * and stored in the OutputSequence after the element
     * has been stored.
     */
    private class NamespaceAttribute 
    {
    	private CharArrayReference m_prefix;
    	
    	private CharArrayReference m_namespaceName;
    	
    	public NamespaceAttribute(CharArrayReference prefix, CharArrayReference namespace)
    	{
    		m_prefix = prefix;
    		m_namespaceName = namespace;
    	}

		/**
		 * @return Returns the prefix.
		 */
		public CharArrayReference getPrefix() {
			return m_prefix;
		}

		/**
		 * @return Returns the namespace.
		 */
		public CharArrayReference getNamespaceName() {
			return m_namespaceName;
		}
    }
}
