/*
 * Checks that the symbolic references in a compiled class's constant pool can be met by classes
 * reached through XQueryClassLoader.getInstance(). verify parses the class file bytes directly in
 * three passes. It first collects the UTF-8 strings, then loads each referenced class and pairs
 * names with descriptors, and finally looks up each field, method and constructor reference by
 * reflection. For fields and methods it also compares the declared type or return type with the
 * descriptor. Failures surface as NoClassDefFoundError, NoSuchFieldError or NoSuchMethodError, and
 * check turns any LinkageError into false. resolveClass and resolveArguments turn descriptors into
 * Class objects, and getArrayType adds array dimensions.
 */
package com.drabenix.xquery.framework.classloader;

import com.drabenix.util.IntObjectMap;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.framework.XQueryClassLoader;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Verifies Java byte code.
 */
public
class XQueryClassVerifier
{
    /**
     * Read only by an assertion in resolveClass, which requires dims to be at most half this
     * string's length.
     */
    private static final String  ARRAY_MARKER = "[][][][][][][][][][][][][][][][][][]";

    /**
     * Performs byte code verification and returns false if verifier fails (LinkageError).
     */
    public static
    boolean check( final Class clazz, final byte[] byteCode )
    {
        // A null byteCode throws NullPointerException here, before verify's assertions run.
        return check( clazz, byteCode, 0, byteCode.length );
    }


    /**
     * Performs byte code verification and returns false if verifier fails (LinkageError).
     */
    public static
    boolean check( final Class clazz, final byte[] source, final int offset, final int length )
    {
        boolean success = true;

        // Only LinkageError and its subclasses, which include the three errors verify throws,
        // become false. Any other exception or error propagates to the caller.
        try
        {
            verify( clazz, source, offset, length );
        }
        catch( final LinkageError ex )
        {
            success = false;
        }

        return success;
    }


    /**
     * Performs byte code verification. Throws one of the following exceptions if verifier fails:
     * <ul>
     *     <li>java.lang.NoClassDefFoundError</li>
     *     <li>java.lang.NoSuchMethodError</li>
     *     <li>java.lang.NoSuchFieldError</li>
     * </ul>
     */
    public static
    void verify( final Class clazz, final byte[] byteCode )
        throws NoClassDefFoundError,
               NoSuchMethodError,
               NoSuchFieldError
    {
        assert byteCode != null;
        verify( clazz, byteCode, 0, byteCode.length );
    }


    /**
     * Performs byte code verification. Throws one of the following exceptions if verifier fails:
     * <ul>
     *     <li>java.lang.NoClassDefFoundError</li>
     *     <li>java.lang.NoSuchMethodError</li>
     *     <li>java.lang.NoSuchFieldError</li>
     * </ul>
     */
    public static
    void verify( final Class clazz, final byte[] source, final int offset, final int length )
        throws NoClassDefFoundError,
               NoSuchMethodError,
               NoSuchFieldError
    {
        assert source != null;
        assert ( offset >= 0 ) && ( length >= 0 ) && ( offset + length <= source.length );
        // Ten bytes cover the four-byte magic number, the two version shorts and the two-byte pool
        // count read below.
        assert length >= 10;

        final int          end       = length + offset;
        int                pos       = offset + 8;
        // Bytes 8 and 9 hold the class file's constant_pool_count, which bounds the entry loop.
        final int          cntr      = getShort( source, pos );
        int                tag;
        int                index;
        String             className;
        String             name;
        String             type;
        NameAndTypeRef     nameAndTypeRef;
        Class              refClass;
        Class              retClass;
        // Maps a pool index to what was built for it. UTF-8 entries get a String on pass 0; class
        // entries get a Class and name-and-type entries a NameAndTypeRef on pass 1.
        final IntObjectMap map       = new IntObjectMap();
        final UnsyncStringBuffer utf       = new UnsyncStringBuffer();
        byte               b1;
        byte               b2;
        // Pool indices start at 1 and the first entry follows the count at byte 10. The outer
        // loop's update resets both values before each later pass.
        index = 1;
        pos += 2;

        // Class entries are loaded through this loader, and resolveClass loads descriptor types
        // through the same call.
        final ClassLoader loader = XQueryClassLoader.getInstance();

        // An entry may refer to entries that come later in the pool, so the pool is read three
        // times: the strings are kept on the first pass, the classes and names-and-types built
        // from them on the second, and the fields and methods that refer to those are checked on
        // the third.
        for( int pass = 0; pass < 3; pass++, index = 1, pos = offset + 10 )
        for( int i = 0; i < cntr; i++, index++ )
        {
            assert pos + 1 < end;

            // The one-byte tag decides how many bytes follow and on which pass the entry is
            // handled.
            tag = source[ pos++ ];

            switch( tag )
            {
                // UTF8 string
                case 1:

                    // The two-byte length counts encoded bytes, so passes 1 and 2 can skip the
                    // string without decoding it.
                    int len = getShort( source, pos );
                    pos += 2;

                    if( pass != 0 ) { pos += len; break; }

                    for( int j = 0; j < len; j++ )
                    {
                        b1 = source[ pos + j ];

                        // The three-byte pattern 1110xxxx is tested first because it also passes
                        // the two-byte test for 110xxxxx. For example, bytes C3 A9 give (0x03 <<
                        // 6) | 0x29 = 0xE9.
                        if(( b1 & 0xE0 ) == 0xE0 )
                        {
                                                b2 = source[ pos + ( ++j ) ];
                                                utf.append(( char )((( b1 & 0xF ) << 12 ) |
                                                    (( b2 & 0x3F ) << 6 ) |
                                                    ( source[ pos + ( ++j ) ] & 0x3F )));
                        }
                        else if(( b1 & 0xC0 ) == 0xC0 )
                            utf.append(( char )((( b1 & 0x1F ) << 6 ) |
                                                ( source[ pos + ( ++j ) ] & 0x3F )));
                        else    utf.append(( char )( b1 ));
                    }

                    // The string is keyed by its own pool index so class and name-and-type entries
                    // can find it by the index they store. Clearing the buffer keeps the next
                    // string from being appended to this one.
                    map.put( index, utf.toString());
                    utf.clear();
                    pos += len;
                    break;

                // Float or int
                case 3:
                case 4:
                    // Four-byte constants hold no references and are only skipped.
                    pos += 4;
                    break;

                // Double or long
                case 5:
                case 6:
                    // Long and double entries take two slots in the pool, so index and the entry
                    // counter move by one extra here.
                    pos += 8;
                    i++;
                    index++;
                    break;

                // Class or interface
                case 7:
                    assert pos + 2 < end;

                    // Classes are resolved on pass 1 only, once pass 0 has stored every name
                    // string wherever it sits in the pool.
                    if( pass != 1 ) { pos += 2; break; }

                    // Class names in the pool use slashes; loadClass takes the dotted binary name.
                    className = ( String )map.get( getShort( source, pos ));

                    try
                    {
                        // A ClassNotFoundException is rethrown as NoClassDefFoundError carrying
                        // the slashed name, so verify reports only linkage errors.
                        retClass = loader.loadClass( className.replace( '/', '.' ));
                        map.put( index, retClass );
                    }
                    catch( final ClassNotFoundException e )
                    {
                        throw new NoClassDefFoundError( className );
                    }

                    pos += 2;
                    break;

                // String
                case 8:
                    // String constants only point at a UTF-8 entry and are skipped unchecked.
                    pos += 2;
                    break;

                // Field
                case 9:
                    if( pass != 2 ) { pos += 4; break; }

                    // The first two bytes index the owning Class and the next two the
                    // NameAndTypeRef, both stored on pass 1.
                    refClass = ( Class )map.get( getShort( source, pos ));
                    nameAndTypeRef = ( NameAndTypeRef )map.get( getShort( source, pos + 2 ));

                    try
                    {
                        type = nameAndTypeRef.m_type;
                        // For the descriptor "[[I", countDims gives 2. resolveClass then reads the
                        // single character at offset 2 and wraps int twice, giving int[][].
                        len = countDims( type, 0 );

                        // getField finds only public fields, inherited ones included. A field that
                        // exists but whose declared type differs from the descriptor also fails.
                        if( refClass.getField( nameAndTypeRef.m_name ).getType() != resolveClass( type, len, type.length() - len, len ))
                            throw new NoSuchFieldError( nameAndTypeRef.m_name );
                    }
                    catch( final NoSuchFieldException e )
                    {
                        // getField does not see the class's own non-public fields, so a miss is
                        // allowed only when the owner is the class being verified.
                        if( refClass != clazz )
                            throw new NoSuchFieldError( nameAndTypeRef.m_name );
                    }

                    pos += 4;
                    break;

                // Method or interface method
                case 10:
                case 11:
                    if( pass != 2 ) { pos += 4; break; }

                    refClass = ( Class )map.get( getShort( source, pos ));
                    nameAndTypeRef = ( NameAndTypeRef )map.get( getShort( source, pos + 2 ));

                    try
                    {
                        type = nameAndTypeRef.m_type;
                        name = nameAndTypeRef.m_name;

                        // A name equal to ByteCode.INIT is checked as a constructor by its
                        // parameter types alone, with no return type comparison.
                        if( ByteCode.INIT.equals( name ))
                            refClass.getConstructor( resolveArguments( type ));

                        // static initializers are not checked
                        else if( ! ( "<clinit>".equals( name )))
                        {
                            // getMethod matches public methods, inherited ones included, by name
                            // and parameter types only. The return type is compared separately
                            // below.
                            final Method method = refClass.getMethod( nameAndTypeRef.m_name,
                                                            resolveArguments( type ));
                            // len moves past ')' to the return descriptor. For
                            // "(I)[Ljava/lang/String;", len is 3 and dims is 1, so resolveClass
                            // reads 18 characters from offset 4 and gives String[].
                            len = type.indexOf( ')' ) + 1;
                            final int dims = countDims( type, len );

                            if( resolveClass( type, len + dims, type.length() - len - dims, dims ) != method.getReturnType())
                                throw new NoSuchMethodError( nameAndTypeRef.toString());
                        }
                    }
                    catch( final NoSuchMethodException e )
                    {
                        // A missing method or constructor is accepted only when it belongs to the
                        // class being verified, because getMethod and getConstructor see only
                        // public members.
                        if( refClass != clazz )
                            throw new NoSuchMethodError( nameAndTypeRef.toString());
                    }

                    pos += 4;
                    break;

                // Name and type
                case 12:
                    // Built on pass 1 from strings stored on pass 0, so that pass 2 can read them
                    // for field and method checks.
                    if( pass != 1 ) { pos += 4; break; }

                    // len holds the name's pool index here, not a length.
                    len = getShort( source, pos );
                    name = ( String )map.get( len );

                    type = ( String )map.get( getShort( source, pos + 2 ));
                    map.put( index, new NameAndTypeRef( name, type ));

                    pos += 4;
                    break;

                default:
            }
        }
    }


    private static
    int getShort( final byte[] source, final int offset )
    {
        // Reads an unsigned big-endian 16-bit value: bytes 0x01 0x2C give 300. Masking with 0xFF
        // drops the sign Java gives to bytes above 0x7F.
        return ((( source[ offset    ] & 0xFF ) << 8 ) |
                ( source[ offset + 1 ] & 0xFF ));
    }


    private static
    int countDims( final String type, final int offset )
    {
        int dims = 0;

        while( type.charAt( offset + dims ) == '[' )
            dims++;

        return dims;
    }


    private static
    Class resolveClass( final String type, final int dims )
        throws NoClassDefFoundError
    {
        return resolveClass( type, 0, type.length(), dims );
    }


    private static
    Class resolveClass( String type, int offset, final int length, final int dims )
        throws NoClassDefFoundError
    {
        assert type != null;
        assert length > 0;
        assert ( offset >= 0 ) && ( offset + length <= type.length());

        Class  result;
        char   c;

        try
        {
            // Any '[' still at offset is skipped. The callers in this class already point past the
            // brackets and pass their count as dims.
            c = type.charAt( offset );

            while( c == '[' )
                c = type.charAt( ++offset );

            if( c == 'L' )
            {
                // Strips the leading L and the trailing semicolon: "Ljava/lang/String;" becomes
                // "java/lang/String", which is loaded as "java.lang.String".
                type = type.substring( offset + 1, offset + length - 1 );
                result = XQueryClassLoader.getInstance().loadClass( type.replace( '/', '.' ));
            }
            else
            {
                // A primitive descriptor is one character. Any unknown character throws
                // NoClassDefFoundError carrying the whole string.
                assert length == 1;

                switch( c )
                {
                    case 'I':
                        result = int.class;
                        break;

                    case 'J':
                        result = long.class;
                        break;

                    case 'C':
                        result = char.class;
                        break;

                    case 'S':
                        result = short.class;
                        break;

                    case 'B':
                        result = byte.class;
                        break;

                    case 'Z':
                        result = boolean.class;
                        break;

                    case 'F':
                        result = float.class;
                        break;

                    case 'D':
                        result = double.class;
                        break;

                    case 'V':
                        result = void.class;
                        break;

                    default:
                        throw new NoClassDefFoundError( type );
                }
            }
        }
        catch( final ClassNotFoundException e )
        {
            // Converted like the class lookup in verify, so callers see only linkage errors.
            throw new NoClassDefFoundError( type );
        }

        assert dims << 1 <= ARRAY_MARKER.length();

        // With dims 0 the base class is returned unchanged.
        if( dims > 0 )
            result = getArrayType( result, dims );

        return result;
    }


    private static
    Class[] resolveArguments( final String signature )
        throws NoClassDefFoundError
    {
        assert signature != null;
        assert signature.length() > 2;
        assert signature.charAt( 0 ) == '(';

        final int         length = signature.length();
        final List<Class> args   = new ArrayList<Class>();
        int         offset;
        int         arrayOffset;
        int         dims;
        char        c;

        // Scans from just after '(' and stops at ')', so the return type is never resolved. Each
        // case leaves i on the last character it consumed. For "(I[Ljava/lang/String;J)V" the
        // result is int, String[] and long.
        for( int i = 1; i < length; i++ )
        {
            switch( c = signature.charAt( i ))
            {
                case 'L':
                    offset = i;

                    // i stops on ';', so the length passed spans 'L' through ';' inclusive: 18 for
                    // "Ljava/lang/String;".
                    while( signature.charAt( ++i ) != ';' )
                         continue;

                    args.add( resolveClass( signature, offset, ( i - offset ) + 1, 0 ));
                    break;

                case ')':
                    i = length;
                    break;

                case '[':
                    // arrayOffset ends up on the element type after all the brackets. For "[[I",
                    // dims is 2. A primitive element type ends the scan on its own character.
                    arrayOffset = ( offset = i + 1 );
                    dims = 1;

                    while( true )
                    {
                        if( signature.charAt( ++i ) == ';' )
                            break;

                        if( signature.charAt( i ) == '[' )
                        {
                            arrayOffset ++;
                            dims ++;
                        }
                        else if(( i == arrayOffset ) && ( signature.charAt( i ) != 'L' ))
                            break;
                    }

                    // The length runs from the element type to i inclusive: 18 for
                    // "[Ljava/lang/String;" and 1 for "[[I", with dims giving the array depth.
                    args.add( resolveClass( signature, arrayOffset, ( i - arrayOffset ) + 1, dims ));
                    break;

                case 'I':
                case 'J':
                case 'C':
                case 'S':
                case 'B':
                case 'Z':
                case 'F':
                case 'D':
                default:
                    // Every other character is resolved as a one-character primitive descriptor,
                    // and an unknown one throws NoClassDefFoundError.
                    args.add( resolveClass( signature, i, 1, 0 ));
                    break;
            }
        }

        return args.toArray( new Class[ args.size()] );
    }


    private static
    Class getArrayType( final Class clazz, final int dimensions )
    {
        // A zero-filled dimensions array asks for an array of that many dimensions whose outer
        // length is 0, so only an empty outer array is allocated. Its class is, for example,
        // int[][] for int with 2.
        return Array.newInstance( clazz, new int[ dimensions ]).getClass();
    }

    // Declared as static to be simple data-object.
    private static final
    class NameAndTypeRef
    {
        /**
         * A field or method name and its descriptor taken from a name-and-type entry, such as
         * "foo" and "(I)V".
         */
        private final String     m_name;
        private final String     m_type;


        NameAndTypeRef( final String name, final String type )
        {
            m_name = name;
            m_type = type;
        }


        public final
        String toString()
        {
            // Name followed by descriptor, such as "foo(I)V", which verify uses as the
            // NoSuchMethodError message.
            return m_name + m_type;
        }
    }
}
