/*
 * Parses the text form of a static sequence type, such as item()*, element(name, type)? or
 * prefix:local+, into a SequenceType made of an item type and an occurrence code. The main parse
 * method trims the input and branches on the position of the first '(' to recognize kind tests and
 * fixed keywords, or else treats the whole text as a type name, then accepts at most one trailing
 * indicator character. Element, attribute, processing-instruction and named types are resolved by
 * helper methods that look names up through the prefix mapping, the QName table and the in-scope
 * schemas. Temporary character slices are released in finally blocks. Two runtime-based entry
 * points wrap the main parser and return a fallback type when parsing fails.
 */
package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ComplexType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ProcessingInstruction;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.compile.types.UserAtomicType;
import com.drabenix.xquery.error.TypeException;

/**
 * Parser for the static sequence type notation.
 */
public final class SequenceTypeParser
{
    // static (non-QName) sequence type keywords
    private static final CharArrayReference EMPTY = new CharString( "empty" );
    /**
     * Each keyword is compared against the text before the first '(', so a keyword's length
     * decides which case of the switch in parse tests it.
     */
    private static final CharArrayReference VOID = new CharString( "void" );
    private static final CharArrayReference ITEM = new CharString( "item" );
    private static final CharArrayReference COMMENT = new CharString( "comment" );
    private static final CharArrayReference TEXT = new CharString( "text" );
    private static final CharArrayReference NODE = new CharString( "node" );
    private static final CharArrayReference PROCESSING_INSTRUCTION = new CharString( "processing-instruction" );
    private static final CharArrayReference DOCUMENT_NODE = new CharString( "document-node" );
    private static final CharArrayReference ELEMENT = new CharString( "element" );
    private static final CharArrayReference ATTRIBUTE = new CharString( "attribute" );


    // binary type
    private static final CharArrayReference BINARY = new CharString( "binary" );

    // nillable element (not part of standard sequence type parse grammar)
    private static final CharArrayReference NILLABLE = new CharString( "nillable" );

    // numeric pseudo type
    private static final String NUMERIC = "numeric";

    // wildcard character
    private static final CharArrayReference WILDCARD = new CharString( "*" );
    
    // sequence type returned after a parse error has been reported to the runtime
    private static final SequenceType FALLBACK_SEQUENCE_TYPE = new SequenceType( BaseAtomicType.XDT_UNTYPED_ATOMIC, -1 );
    

    /**
     * All members are static, so the class is never instantiated.
     */
    private SequenceTypeParser()
    {
        // private constructor
    }

    
    /**
     * Compiles a SequenceType from a character sequence using QueryRuntime state.
     */
    public static SequenceType parse( QueryRuntime runtime, CharArrayReference lexical ) throws TLException
    { 
        // The three lookup arguments all come from the runtime, so the result depends on its
        // current schemas, name table and prefix bindings.
        try
        {
            return parse( runtime.getInScopeSchemas(), 
                          runtime.getNameTable(), 
                          runtime.getPrefixMapping(), 
                          lexical );
        }
        catch( TLException e )
        {
            // The exception is passed to runtime.error and not rethrown here;
            // FALLBACK_SEQUENCE_TYPE, untyped atomic with the same code as '*', is returned in
            // place of a parsed type.
            runtime.error( e );
            return FALLBACK_SEQUENCE_TYPE;
        }
    }

    
    /**
     * String variant of the runtime entry point; the string is first wrapped in a CharString.
     */
    public static SequenceType parse( QueryRuntime runtime, String lexical ) throws TLException
    { 
        try
        {
            return parse( runtime.getInScopeSchemas(), 
                          runtime.getNameTable(), 
                          runtime.getPrefixMapping(), 
                          new CharString( lexical ) );
        }
        catch( TLException e )
        {
            // Unlike the CharArrayReference variant, the error goes to runtime.addMessage and is
            // rethrown when that call returns false; otherwise the fallback type is returned.
            if( !runtime.addMessage( 2, e ) ) throw e;
            return FALLBACK_SEQUENCE_TYPE;
        }
    }

    
    /**
     * Compiles a SequenceType from a character sequence.
     * @throws TLException if the character sequence is not a known sequence type.
     */
    public static SequenceType parse( ValidationDocument inScopeSchemas,
                                      QNameTable qNameTable,
                                      PrefixMapping prefixMapping, 
                                      CharArrayReference lexical ) throws TLException
    {
        assert lexical != null : "SequenceTypeParser::parse(): lexical is null.";
        // Both slices are declared outside the try so the finally block can release whichever were
        // created, including on the early returns for void() and empty() and when an error is
        // thrown.
        CharArrayReference trimmedLexical = null;
        CharArrayReference typeLexical = null;

        try
        {
            // All indices below refer to the trimmed text, so leading and trailing whitespace
            // never counts toward keyword positions or the indicator.
            trimmedLexical = Strings.trim( lexical );

            // split type into item type and occurrence indicator
            int occurrence = -1;    // index to first occurrence character.
            // occurrence marks where the indicator would start, that is the end of the item type
            // text; each branch that sets itemType also sets it.
            ItemType itemType = null;

            // The index of the first '(' equals the keyword length and selects the case: 4 for
            // item, node, text and void, 5 for empty, 6 for binary, 7 for comment and element, 9
            // for attribute, 13 for document-node and 22 for processing-instruction. Any other
            // index leaves itemType null and ends in unknownType.
            int n = trimmedLexical.indexOf( '(' );

            if( n >= 0 )    // kind test or empty() or void()
            {
                int l = trimmedLexical.length();

                switch( n )
                {
                case 4:     // item() or node() or void() or text()
                    // The ')' must sit at index 5, right after '(' at 4. Example: 'node()+' has
                    // length 7, occurrence 6, and the '+' there yields code -2.
                    if( l < 6 || trimmedLexical.charAt( 5 ) != ')' ) { break; }
                    occurrence = 6;
                    // Only the four characters before '(' are compared; a four-letter word that
                    // matches none of them leaves itemType null.
                    if( Strings.equalsSubsequence( trimmedLexical, 0, 4, ITEM ) )
                    {
                        itemType = Item.ITEM;
                    }
                    else if( Strings.equalsSubsequence( trimmedLexical, 0, 4, NODE ) )
                    {
                        itemType = SimpleNode.NODE;
                    }
                    else if( Strings.equalsSubsequence( trimmedLexical, 0, 4, TEXT ) )
                    {
                        itemType = SimpleNode.TEXT;
                    }
                    else if( Strings.equalsSubsequence( trimmedLexical, 0, 4, VOID ) )
                    {
                        // void() is returned directly, before the indicator check, so a trailing
                        // indicator is never inspected.
                        return SequenceType.VOID;
                    }
                    break;

                case 5:     // empty()
                    // empty() must be exactly 7 characters, so 'empty()?' fails this test, leaves
                    // itemType null and is reported as an unknown type.
                    if( l != 7 || trimmedLexical.charAt( 6 ) != ')' ) { break; }
                    occurrence = 7;
                    if( Strings.equalsSubsequence( trimmedLexical, 0, 5, EMPTY ) )
                    {
                        return SequenceType.EMPTY;
                    }
                    break;

                case 6:     // binary() or binary( 'n' )
                    if( l < 8 
                            || trimmedLexical.charAt( 6 ) != '('
                            || !Strings.equalsSubsequence( trimmedLexical, 0, 6, BINARY ) ) break;
                    // Scans after '(' skipping whitespace; the first other character decides. A
                    // quote starts a literal whose next matching quote closes the argument, and
                    // any other character ends the scan. The loop condition on itemType stops the
                    // outer loop once the inner loop has matched.
                    for( int i = 7; itemType == null && i < l; i++ )
                    {
                        char c = trimmedLexical.charAt( i );
                        if( c == '\'' || c == '"' )
                        {   // looks like a length binary type
                            for( int j = i + 1; j < l; j++ )
                            {
                                if( trimmedLexical.charAt( j ) == c )
                                {   // matching literal end
                                    typeLexical = trimmedLexical.getSubSequence( i + 1, j );
                                    // Binary receives a copy, because typeLexical is released in
                                    // the finally block.
                                    itemType = new Binary( typeLexical.copy( true ) );
                                    // j + 2 skips the closing quote and the character after it.
                                    occurrence = j + 2;
                                    break;
                                }
                            }
                        }
                        else if( !CharacterClasses.isWhitespace( c ) )
                        {   // not looking like a valid binary()
                            break;
                        }
                    }
                    // Reached when no quoted literal was found. Example: for 'binary()' the scan
                    // starts at i = 7 on ')', which is not whitespace, so it stops; itemType
                    // becomes Binary.BINARY and occurrence 8 equals the length, meaning no
                    // indicator.
                    if( itemType == null )
                    {   // variant binary() without length spec matched
                        itemType = Binary.BINARY;
                        occurrence = 8;
                    }
                    break;

                case 7:     // comment() or element(...)
                    // comment() only checks the length and the '('; occurrence 9 lets the final
                    // check reject extra text. Example: 'comment(x)' has length 10 and char 9 is
                    // ')', which is no indicator, so unknownType is thrown.
                    if( l < 9 || trimmedLexical.charAt( 7 ) != '(' ) break;
                    if( Strings.equalsSubsequence( trimmedLexical, 0, 7, COMMENT ) ) 
                    {
                        itemType = SimpleNode.COMMENT;
                        occurrence = 9;
                    }
                    else if( Strings.equalsSubsequence( trimmedLexical, 0, 7, ELEMENT ) )
                    {   // element test
                        // The argument list ends at the last ')' when there is no indicator, or
                        // one before it when exactly one character follows. Example: 'element(foo,
                        // xs:string)?' has ')' at l - 2, so the text from 8 to l - 2 is 'foo,
                        // xs:string' and occurrence l - 1 points at '?'.
                        if( trimmedLexical.charAt( l - 1 ) == ')' )
                        {   // no occurrence indicator
                            typeLexical = trimmedLexical.getSubSequence( 8, l - 1 );
                            itemType = matchElementType( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                            occurrence = l;
                        }
                        else if( trimmedLexical.charAt( l - 2 ) == ')' )
                        {   // followed by an occurrence indicator
                            typeLexical = trimmedLexical.getSubSequence( 8, l - 2 );
                            itemType = matchElementType( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                            occurrence = l - 1;
                        }
                        else
                        {
                            // More than one character after the last ')' cannot be a single
                            // indicator, so the text is rejected here rather than later.
                            throw TypeException.unknownType( trimmedLexical.toString() );
                        }
                    }
                    break;

                case 9:     // attribute(...)
                    if( l < 11 || trimmedLexical.charAt( 9 ) != '(' ) break;
                    // Same layout as the element test with the argument list starting at index 10;
                    // the attribute type comes from matchAttributeType.
                    if( Strings.equalsSubsequence( trimmedLexical, 0, 9, ATTRIBUTE ) )
                    {   // attribute test
                        if( trimmedLexical.charAt( l - 1 ) == ')' )
                        {   // no occurrence indicator
                            typeLexical = trimmedLexical.getSubSequence( 10, l - 1 );
                            itemType = matchAttributeType( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                            occurrence = l;
                        }
                        else if( trimmedLexical.charAt( l - 2 ) == ')' )
                        {   // followed by an occurrence indicator
                            typeLexical = trimmedLexical.getSubSequence( 10, l - 2 );
                            itemType = matchAttributeType( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                            occurrence = l - 1;
                        }
                        else
                        {
                            throw TypeException.unknownType( trimmedLexical.toString() );
                        }
                    }
                    break;

                case 13:    // document-node()
                    // Without arguments the text is exactly 15 characters, 'document-node()', or
                    // 16 with an indicator. With no indicator, the text between index 14 and the
                    // final ')' is resolved by matchElementType and wrapped in a Document.
                    if( !Strings.equalsSubsequence( trimmedLexical, 0, 13, DOCUMENT_NODE ) ) break;
                    if( trimmedLexical.charAt( l - 1 ) == ')' )
                    {
                        if( l == 15 )
                        {
                            itemType = new Document();
                        }
                        else
                        {
                            typeLexical = trimmedLexical.getSubSequence( 14, l - 1 );
                            ItemType elementType = matchElementType( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                            if( elementType == null ) throw TypeException.unknownType( trimmedLexical.toString() );
                            itemType = new Document( elementType );
                        }
                        occurrence = l;
                    }
                    else if( trimmedLexical.charAt( l - 2 ) == ')' )
                    {   // followed by an occurrence indicator
                        if( l == 16 )
                        {
                            itemType = new Document();
                        }
                        else
                        {
                            typeLexical = trimmedLexical.getSubSequence( 22, l - 3 );
                            ItemType elementType = matchElementType( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                            if( elementType == null ) throw TypeException.unknownType( trimmedLexical.toString() );
                            itemType = new Document( elementType );
                        }
                        occurrence = l - 1;
                    }
                    else
                    {
                        throw TypeException.unknownType( trimmedLexical.toString() );
                    }
                    break;

                case 22:    // processing-instruction()
                    // The first ')' ends the argument; at index 23 the list is empty and the
                    // generic processing-instruction type applies. Otherwise matchPITarget checks
                    // the text between. Example: 'processing-instruction(foo)' has ')' at 26,
                    // target 'foo' from 23 to 26, and occurrence 27 equals the length.
                    if( l < 24 || !Strings.equalsSubsequence( trimmedLexical, 0, 22, PROCESSING_INSTRUCTION ) ) break;
                    int l_IndexOfRightParen = trimmedLexical.indexOf( ')' );
                    if( l_IndexOfRightParen == 23 )
                    {
                        itemType = SimpleNode.PROCESSING_INSTRUCTION;
                    }
                    else
                    {
                        CharArrayReference target = matchPITarget( trimmedLexical, 23, l_IndexOfRightParen );
                        if( target == null ) throw TypeException.unknownType( trimmedLexical.toString() );
                        itemType = new ProcessingInstruction( target );
                    }
                    occurrence = l_IndexOfRightParen + 1;
                    break;
                }
            }
            else    // atomic or a builtin named node type or some derived named node type 
            {
                // Without a '(' the whole text is a type name, optionally followed by one
                // indicator character. Example: 'xs:integer+' resolves 'xs:integer' via
                // matchTypeName and sets occurrence to the index of '+'. Empty text leaves
                // itemType null and is rejected below.
                int nameEnd = trimmedLexical.length();
                if( nameEnd > 0 )
                {
                    char c = trimmedLexical.charAt( nameEnd - 1 );
                    if( c == '*' || c == '+' || c == '?' )
                    {   // modifier present
                        typeLexical = trimmedLexical.getSubSequence( 0, nameEnd - 1 );
                        itemType = matchTypeName( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                        occurrence = nameEnd - 1;
                    }
                    else
                    {   // no modifier present
                        typeLexical = trimmedLexical.getSubSequence( 0, nameEnd );
                        itemType = matchTypeName( inScopeSchemas, qNameTable, prefixMapping, typeLexical );
                        occurrence = nameEnd;
                    }
                }
            }

            // A null item type covers unknown keywords, malformed kind tests and names that
            // resolve to no schema type.
            if( itemType == null ) throw TypeException.unknownType( trimmedLexical.toString() );

            // now check for an occurrence indicator

            // no indicator: exactly one
            if( trimmedLexical.length() == occurrence ) return new SequenceType( itemType, -4 );
            // Anything other than exactly one character after the item type is an error. Example:
            // 'item()**' has length 8 and occurrence 6, so it throws here.
            if( trimmedLexical.length() != occurrence + 1 ) throw TypeException.unknownType( trimmedLexical.toString() );

            // '*' maps to -1, '+' to -2 and '?' to -3; the no-indicator case above uses -4.
            switch( trimmedLexical.charAt( occurrence ) )
            {
            case '*' :
                return new SequenceType( itemType, -1 );

            case '+' :
                return new SequenceType( itemType, -2 );

            case '?' :
                return new SequenceType( itemType, -3 );

            default :
                throw TypeException.unknownType( trimmedLexical.toString() );
            }
        }
        finally
        {
            // Runs on every exit, including early returns and thrown exceptions; each reference is
            // nulled after release.
            if( trimmedLexical != null )
            {
                trimmedLexical.release();
                trimmedLexical = null;
            }
            if( typeLexical != null )
            {
                typeLexical.release();
                typeLexical = null;
            }
        }
    }

    
    /**
     * Checks whether the specified lexical is a legal processing instruction
     * target. This is either an XML name or the variant with matching single
     * or double quotes as the first and last character.
     */
    protected static CharArrayReference matchPITarget( CharArrayReference lexical, int beginIndex, int endIndex )
    {
        // beginIndex is inclusive and endIndex exclusive, both positions in lexical.
        assert lexical != null : "SequenceTypeParser::matchPITarget(): target is null.";
        assert beginIndex >= 0 && endIndex <= lexical.length() :
            "SequenceTypeParser::matchPITarget(): start and end out of range.";
        assert beginIndex != endIndex && lexical.length() > 0 :
            "SequenceTypeParser::matchPITarget(): length is zero";

        // peek at first character. A quote indicates a (possibly illegal) literal string value
        char c = lexical.charAt( beginIndex );
        // A leading quote shrinks the range by one at each end. Example: "'foo'" between 0 and 5
        // is checked as foo between 1 and 4.
        if( c == '\'' || c == '"' ) { ++beginIndex; --endIndex; }

        // check the remaining characters
        boolean legal = CharacterClasses.isLegalNameStart( lexical.charAt( beginIndex ) );
        // The first character must be a legal name start and every later one a name character; the
        // loop stops at the first failure.
        for( int i = beginIndex + 1; legal && i < endIndex; i++ )
        {
            legal = CharacterClasses.isNameCharacter( lexical.charAt( i ) );
        }

        // The result is built from lexical's backing array and offset, so it covers the same
        // characters as the checked range; null marks an illegal target.
        return legal ?
            new CharString( lexical.getArray(), lexical.getOffset() + beginIndex, endIndex - beginIndex ) :
            null;
    }


    /**
     * Checks whether the specified character sequence is a legal element
     * test according to Xml Schema context vs. type rules.
     */
    protected static ItemType matchElementType( ValidationDocument inScopeSchemas, 
                                                QNameTable qNameTable,
                                                PrefixMapping prefixMapping, 
                                                CharArrayReference charArrayReference ) throws TLException
    {
        assert inScopeSchemas != null : "SequenceTypeParser::matchElementType(): inScopeSchemas is null.";
        assert qNameTable != null : "SequenceTypeParser::matchElementType(): qNameTable is null.";
        assert prefixMapping != null : "SequenceTypeParser::matchElementType(): prefixMapping is null.";
        assert charArrayReference != null : "SequenceTypeParser::matchElementType(): charArrayReference is null.";
        
        CharArrayReference trimmedTextString = null;
        CharArrayReference namePairString = null;
        CharArrayReference nameString = null;
        CharArrayReference typeNameString = null;
        CharArrayReference trimmedTypeNameString = null;
        CharArrayReference baseTypeName = null;
        CharArrayReference trimmedBaseTypeName = null;
        
        try
        {
            // Empty argument text, as in element(), gives an Element with neither a name nor a
            // type.
            trimmedTextString = Strings.trim( charArrayReference );
            if( trimmedTextString.length() == 0 ) return new Element();
            
            // Only the first comma splits the text: the part before it is the element name, the
            // rest is the type argument.
            int l_IndexOfComma = trimmedTextString.indexOf( ',' );
            namePairString = trimmedTextString.getSubSequence(
                    0, l_IndexOfComma >= 0 ? l_IndexOfComma : trimmedTextString.length() );
            nameString = Strings.trim( namePairString );
            
            // A '*' name or an illegal name gives null here, so the Element gets no name.
            QName nameMatch = matchName( qNameTable, prefixMapping, nameString );
            
            SchemaComponent typeMatch = null;
            boolean nillable = false;
            
            if( l_IndexOfComma >= 0 )
            {   // there is a second argument - a base type or a wildcard char
                // i starts at the comma and is pre-incremented, so the loop ends on the first
                // non-whitespace character after it.
                int i = l_IndexOfComma;
                while( CharacterClasses.isWhitespace( trimmedTextString.charAt( ++i ) ) );  // skip whitespace
                int l = trimmedTextString.length();
                // A trailing nillable needs whitespace at l - 9 and the 8 keyword characters from
                // l - 8; subtracting 9 from l drops both. Example: in 'foo, T nillable' (length
                // 15) index 6 is a space, indices 7 to 14 spell nillable, i stops at 5 and the
                // type text becomes 'T'.
                if(  // nillable in text
                     l > 9 &&
                     // nillable precedent by whitespace ( assert i < l )
                     CharacterClasses.isWhitespace( trimmedTextString.charAt( l - 9 ) ) &&
                     // nillable tested w/o leading whitespace
                     Strings.equalsSubsequence( trimmedTextString, l - 8, l, NILLABLE ) )
                {
                    nillable = true;
                    l -= 9;
                }
                typeNameString = trimmedTextString.getSubSequence( i, l );
                trimmedTypeNameString = Strings.trim( typeNameString );
                
                // A '*' type argument stands for xs:anyType; any other text is resolved as a type
                // name, and an unresolved name leaves typeMatch null.
                if( trimmedTypeNameString.equals( WILDCARD ) )
                {
                    typeMatch = BasicTypes.XS_ANY_TYPE;
                }
                else
                {
                    ItemType typeNameMatch = matchTypeName(
                            inScopeSchemas, qNameTable, prefixMapping, trimmedTypeNameString );
                    if( typeNameMatch != null ) typeMatch = typeNameMatch.getTypeComponent();
                }
            }
            
            com.drabenix.validation.Element validationElement = new com.drabenix.validation.Element( nameMatch );
            
            if( typeMatch != null )
            {
                validationElement.setBase( typeMatch );
                validationElement.setIsNillable( nillable );
            }
            // Either part of the returned Element can be null: the name for a wildcard or illegal
            // name, the type when absent or unresolved.
            return new Element( nameMatch, typeMatch );
        }
        finally
        {
            if( trimmedTextString != null )
            {
                trimmedTextString.release();
                trimmedTextString = null;
            }
            if( namePairString != null )
            {
                namePairString.release();
                namePairString = null;
            }
            if( nameString != null )
            {
                nameString.release();
                nameString = null;
            }
            if( typeNameString != null )
            {
                typeNameString.release();
                typeNameString = null;
            }
            if( trimmedTypeNameString != null )
            {                               
                trimmedTypeNameString.release();
                trimmedTypeNameString = null;
            }
            if( baseTypeName != null )
            {                                       
                baseTypeName.release();
                baseTypeName = null;
            }
            if( trimmedBaseTypeName != null )
            {                                          
                trimmedBaseTypeName.release();
                trimmedBaseTypeName = null;
            }
        }
    }


    /**
     * Checks whether the specified character sequence is a legal attribute
     * test according to Xml Schema attribute vs. type rules.
     */
    protected static ItemType matchAttributeType( ValidationDocument inScopeSchemas, 
                                                  QNameTable qNameTable,
                                                  PrefixMapping prefixMapping, 
                                                  CharArrayReference charArrayReference ) throws TLException
    {
        assert inScopeSchemas != null : "SequenceTypeParser::matchAttributeType(): inScopeSchemas is null.";
        assert qNameTable != null : "SequenceTypeParser::matchAttributeType(): qNameTable is null.";
        assert prefixMapping != null : "SequenceTypeParser::matchAttributeType(): prefixMapping is null.";
        assert charArrayReference != null : "SequenceTypeParser::matchAttributeType(): charArrayReference is null.";
        
        CharArrayReference trimmedTextString = null;
        CharArrayReference namePairString = null;
        CharArrayReference nameString = null;
        CharArrayReference typeNameString = null;
        CharArrayReference trimmedTypeNameString = null;
        CharArrayReference baseTypeName = null;
        CharArrayReference trimmedBaseTypeName = null;
        
        try
        {
            trimmedTextString = Strings.trim( charArrayReference );
            // Empty argument text, as in attribute(), gives an Attribute with no name and no type.
            if( trimmedTextString.length() == 0 ) return new Attribute();
            
            int l_IndexOfComma = trimmedTextString.indexOf( ',' );
            namePairString = trimmedTextString.getSubSequence(
                    0, l_IndexOfComma >= 0 ? l_IndexOfComma : trimmedTextString.length() );
            nameString = Strings.trim( namePairString );
            
            QName nameMatch = matchName( qNameTable, prefixMapping, nameString );
            
            SchemaComponent typeMatch = null;
            
            // Unlike the element test there is no nillable suffix; everything after the comma,
            // trimmed, is the type argument.
            if( l_IndexOfComma >= 0 )
            {   // there is a second argument - a base type or a wildcard char
                int i = l_IndexOfComma;
                while( CharacterClasses.isWhitespace( trimmedTextString.charAt( ++i ) ) );  // skip whitespace
                int l = trimmedTextString.length();
                typeNameString = trimmedTextString.getSubSequence( i, l );
                trimmedTypeNameString = Strings.trim( typeNameString );
                
                // '*' again stands for xs:anyType; an unresolved type name leaves typeMatch null.
                if( trimmedTypeNameString.equals( WILDCARD ) )
                {
                    typeMatch = BasicTypes.XS_ANY_TYPE;
                }
                else
                {
                    ItemType typeNameMatch = matchTypeName(
                            inScopeSchemas, qNameTable, prefixMapping, trimmedTypeNameString );
                    if( typeNameMatch != null )
                    {
                        typeMatch = typeNameMatch.getSchemaComponent();
                    }
                }
            }
            
            com.drabenix.validation.Attribute validationAttribute = new com.drabenix.validation.Attribute( nameMatch );
            
            if( typeMatch != null )
            {
                validationAttribute.setBase( typeMatch );
            }
            // The attribute's type is handed on as a BaseAtomicType, taken from the basic type of
            // a validation Attribute built from the name and, when resolved, the matched type as
            // its base.
            return new Attribute( nameMatch, BaseAtomicType.getBaseAtomicType( validationAttribute.getBasicType() ) );
        }
        finally
        {
            if( trimmedTextString != null )
            {
                trimmedTextString.release();
                trimmedTextString = null;
            }
            if( namePairString != null )
            {
                namePairString.release();
                namePairString = null;
            }
            if( nameString != null )
            {
                nameString.release();
                nameString = null;
            }
            if( typeNameString != null )
            {                   
                typeNameString.release();
                typeNameString = null;
            }
            if( trimmedTypeNameString != null )
            {                               
                trimmedTypeNameString.release();
                trimmedTypeNameString = null;
            }
            if( baseTypeName != null )
            {                                       
                baseTypeName.release();
                baseTypeName = null;
            }
            if( trimmedBaseTypeName != null )
            {                                          
                trimmedBaseTypeName.release();
                trimmedBaseTypeName = null;
            }
        }
    }


    /** 
     * Checks whether the specified character sequence is a simple type name from
     * the local type symbols in the specified inScopeSchemas and return the relevant ItemType.
     * 1. It may be a namespace prefix:localName combination
     * 2. It may be a {namespaceURI}localName combination
     * 3. It may be numeric
     * 4. Else return null.
     */
    protected static ItemType matchTypeName( ValidationDocument inScopeSchemas, 
                                             QNameTable qNameTable,
                                             PrefixMapping prefixMapping, 
                                             CharArrayReference charArrayReference ) throws TLException
    {
        CharArrayReference nsURI = null;
        CharArrayReference localName = null;
        CharArrayReference prefix = null;
        
        try
        {
            // In the '{uri}local' form the braces give the namespace directly, with no prefix
            // lookup.
            if( charArrayReference.charAt( 0 ) == '{' )
            {   // it is a URI type name: {namespaceURI}localName
                int l_IndexOfClosingBracket = charArrayReference.indexOf( '}' );
                // Index 0 holds '{', so only -1, no closing brace, reaches this test; such text is
                // not a type name.
                if( l_IndexOfClosingBracket <= 0 ) return null; // single bracket
                nsURI = charArrayReference.getSubSequence( 1, l_IndexOfClosingBracket );
                localName = charArrayReference.getSubSequence( 
                        l_IndexOfClosingBracket + 1, charArrayReference.length() );
            }
            else
            {   // test for prefix:localName else default namespace
                int l_IndexOfColon = charArrayReference.indexOf( ':' );
                int prefixCheckEnd = 0;
                // A colon after at least one character marks the prefixed form; otherwise the
                // default namespace is used.
                if( l_IndexOfColon > 0 )
                {   // there is a preceding valid name followed by a valid local name
                    boolean legal = CharacterClasses.isLegalNameStart( charArrayReference.charAt( 0 ) );
                    for( int j = 1; legal && j < prefixCheckEnd; j++ )
                    {
                        legal = CharacterClasses.isNameCharacter( charArrayReference.charAt( 1 ) );
                    }
                    if( !legal ) return null;
                    prefix = charArrayReference.getSubSequence( 0, l_IndexOfColon );
                    // An unbound prefix is an error rather than an unresolved name, so it throws
                    // unknownAtomicTypePrefix instead of returning null.
                    nsURI = prefixMapping.get( prefix );
                    if( nsURI == null )
                    {
                        throw TypeException.unknownAtomicTypePrefix(
                                prefix.toString(), charArrayReference.toString() );
                    }
                    // The local name must begin with a name-start character and runs while name
                    // characters follow, ending at the first other character. Example:
                    // 'xs:integer' gives prefix 'xs' and localName 'integer'.
                    if( !CharacterClasses.isLegalNameStart( charArrayReference.charAt( l_IndexOfColon + 1 ) ) ) return null;
                    int k = charArrayReference.length();
                    int l_IndexOfLastCharacter = l_IndexOfColon + 2;
                    while( l_IndexOfLastCharacter < k &&
                            CharacterClasses.isNameCharacter( charArrayReference.charAt( l_IndexOfLastCharacter ) ) )
                    {
                        l_IndexOfLastCharacter++;
                    }
                    localName = charArrayReference.getSubSequence( l_IndexOfColon + 1, l_IndexOfLastCharacter );
                }
                else
                {
                    // With no prefix the namespace comes from the mapping under a null key, which
                    // can leave nsURI null; only then is the pseudo type numeric recognized below.
                    nsURI = prefixMapping.get( null ); // test for default namespace 
                    if( !CharacterClasses.isLegalNameStart( charArrayReference.charAt( 0 ) ) ) return null;
                    int k = charArrayReference.length();
                    int l_IndexOfLastCharacter = 1;
                    while( l_IndexOfLastCharacter < k &&
                            CharacterClasses.isNameCharacter( charArrayReference.charAt( l_IndexOfLastCharacter ) ) )
                    {
                        l_IndexOfLastCharacter++;
                    }
                    localName = charArrayReference.getSubSequence( 0, l_IndexOfLastCharacter );
                }
            }
            
            // check for builtin base types
            
            if( nsURI == null && localName.equals( NUMERIC ) ) return BaseAtomicType.FS_NUMERIC;
            
            // check for imported or derived types
            
            QName qName = qNameTable.get( nsURI, localName );
            // The namespace and local name are turned into a QName through the table and looked up
            // in the in-scope schemas; an unknown type gives null, which callers treat as
            // unresolved.
            SchemaComponent schemaComponent = inScopeSchemas.getType( qName );
            if( schemaComponent == null ) return null;


            // class id 3: complex type
            if( schemaComponent.getClassId() == 3 )
            {
                // Per the class id check above, complex types are wrapped as ComplexType with no
                // further checks.
                return new ComplexType( schemaComponent );
            }
            else
            {
                // A simple type with a base whose basic type equals its own becomes a
                // UserAtomicType; one with no base, or whose basic type differs from its base's,
                // maps to the BaseAtomicType for its basic type.
                if( schemaComponent.getBase() != null &&   // is not basicType and
                    schemaComponent.getBasicType() == schemaComponent.getBase().getBasicType() )
                {                       
                    return new UserAtomicType( schemaComponent );
                }
                else
                {
                    return BaseAtomicType.getBaseAtomicType( schemaComponent.getBasicType() );
                }
            }
        }
        finally
        {
            // Only localName and prefix are released here; nsURI is not released in this method.
            if( localName != null )
            {
                localName.release();
                localName = null;
            }
            if( prefix != null )
            {
                prefix.release();
                prefix = null;
            }
        }
    }

    
    /** 
     * Matches a name in prefix:localName or {namespaceURI}localName form and
     * returns its QName, or null for the wildcard or an illegal name.
     */
    protected static QName matchName( QNameTable qNameTable,
                                      PrefixMapping prefixMapping, 
                                      CharArrayReference charArrayReference ) throws TLException
    {
        CharArrayReference nsURI = null;
        CharArrayReference localName = null;
        CharArrayReference prefix = null;
        
        try 
        {
            // Uses the same name syntax as matchTypeName, but yields only the QName, with no
            // schema lookup and no numeric pseudo type.
            if( charArrayReference.charAt( 0 ) == '{' )
            {   // it is a URI type name: {namespaceURI}localName
                int l_IndexOfClosingBracket = charArrayReference.indexOf( '}' );
                if( l_IndexOfClosingBracket <= 0 ) return null; // single bracket
                nsURI = charArrayReference.getSubSequence( 1, l_IndexOfClosingBracket );
                localName = charArrayReference.getSubSequence( 
                        l_IndexOfClosingBracket + 1, charArrayReference.length() );
            }
            else
            {   // test for prefix:localName else default namespace
                int l_IndexOfColon = charArrayReference.indexOf( ':' );
                int prefixCheckEnd = 0;
                if( l_IndexOfColon > 0 )
                {   // there is a preceding valid name followed by a valid local name
                    boolean legal = CharacterClasses.isLegalNameStart( charArrayReference.charAt( 0 ) );
                    for( int j = 1; legal && j < prefixCheckEnd; j++ )
                    {
                        legal = CharacterClasses.isNameCharacter( charArrayReference.charAt( 1 ) );
                    }
                    if( !legal ) return null;
                    prefix = charArrayReference.getSubSequence( 0, l_IndexOfColon );
                    nsURI = prefixMapping.get( prefix );
                    if( nsURI == null )
                    {
                        // As in matchTypeName, an unbound prefix throws instead of returning null.
                        throw TypeException.unknownAtomicTypePrefix(
                                prefix.toString(), charArrayReference.toString() );
                    }
                    if( !CharacterClasses.isLegalNameStart( charArrayReference.charAt( l_IndexOfColon + 1 ) ) ) return null;
                    int k = charArrayReference.length();
                    int l_IndexOfLastCharacter = l_IndexOfColon + 2;
                    while( l_IndexOfLastCharacter < k &&
                            CharacterClasses.isNameCharacter( charArrayReference.charAt( l_IndexOfLastCharacter ) ) )
                    {
                        l_IndexOfLastCharacter++;
                    }
                    localName = charArrayReference.getSubSequence( l_IndexOfColon + 1, l_IndexOfLastCharacter );
                }
                else
                {
                    // A bare '*' is the wildcard and returns null before any namespace lookup; a
                    // prefixed name is never taken as a wildcard.
                    if( charArrayReference.equals( WILDCARD ) ) return null;
                    nsURI = prefixMapping.get( null ); // test for default namespace 
                    if( !CharacterClasses.isLegalNameStart( charArrayReference.charAt( 0 ) ) ) return null;
                    int k = charArrayReference.length();
                    int l_IndexOfLastCharacter = 1;
                    while( l_IndexOfLastCharacter < k &&
                            CharacterClasses.isNameCharacter( charArrayReference.charAt( l_IndexOfLastCharacter ) ) )
                    {
                        l_IndexOfLastCharacter++;
                    }
                    localName = charArrayReference.getSubSequence( 0, l_IndexOfLastCharacter );
                }
            }
            
            if( nsURI == null && localName == null ) return null;
            // The QName comes from qNameTable for the namespace and local name; for an unprefixed
            // name with no default namespace, nsURI is null.
            return qNameTable.get( nsURI, localName );
        }
        finally
        {
            if( localName != null )
            {
                localName.release();
                localName = null;
            }
            if( prefix != null )
            {
                prefix.release();
                prefix = null;
            }
        }
    }

}
