/*
 * Wraps one compile-time TypedValue as a plan step whose generated code reads the value from a
 * field. setup allocates that field and gives it an initializer, which rebuilds the value from its
 * text through the static push helper, and a destructor, which nulls the field. The compiler-side
 * render emits a load of that field. For a value with a type, render also registers the step so
 * that preamble can emit a call to annotate, which attaches the in-scope schema to the shared
 * value under a lock. Text longer than LARGEST_CHARACTER_STRING is emitted in chunks that
 * generated code joins through buffer.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.language.XQueryExpression;

public class Constant extends AbstractProvider implements ConstantProvider
{
    // The singleton value.

    protected TypedValue m_value;

    // The field holding the value.

    protected FieldReference m_valueIndex;

    // A character value larger than this will be split into multiple strings to
    // create it.

    private static final int LARGEST_CHARACTER_STRING = 21845;

    // Internal class constant.

    private static final ClassInfo CLASS = new ClassInfo(Constant.class);

    // The method used to accumulate a broken string.

    private static final MethodInfo BUFFER = new MethodInfo
        (CLASS, "buffer", new Class[] {UnsyncStringBuffer.class, String.class}, UnsyncStringBuffer.class);

    // The method used to annotate the constant.

    private static final MethodInfo ANNOTATE = new MethodInfo(CLASS, "annotate", new Class[] {QueryRuntime.class, TypedValue.class, int.class}, void.class);

    /**
     * The value is stored as given. Most methods dereference m_value without a check, so a null
     * value is handled only by toString.
     */
    public Constant(XQueryExpression origin, TypedValue value)
    {
        super(origin);
        m_value = value;
    }

    public String toString()
    {
        return super.toString()
            + "("
            + (  m_value != null
              ? m_value.toString()
              : "null"
              )
            + ")";
    }

    //--------------------------------------------------------------------
    // Accessor methods
    //--------------------------------------------------------------------
    public final char getDisposition()
    {
        return 'c';
    }

    /**
     * Writes a constant element and then a type attribute, using indexes 1 and 2. A value
     * attribute with index 3 follows only when the value is non-empty. The type name is found by
     * indexing DataTypes.NAMES with the value's type id.
     */
    public void render
        ( QNameTable nameTable
        , OutputSequence outputSequence
        , int depth
        )
        throws TLException
    {
        int nextIndex = 0;

        outputSequence.storeElement
            ( ++nextIndex
            , Physical.NAMESPACE_PREFIX
            , nameTable.get
                ( "http://www.vendor.example/xquery/physical-plan"
                , "constant"
                )
            , depth
            , null
            , true
            );

        outputSequence.storeAttribute
            ( ++nextIndex
            , null
            , nameTable.get
                (  null
                ,  "type"
                )
            , DataTypes.NAMES[m_value.getTypeId()]
            , depth + 1
            , null
            , null
            , true
            );

        // Empty values only carry type information; that's why the
        // value is checked.
        
        if (!m_value.isEmpty())
            outputSequence.storeAttribute
                ( ++nextIndex
                , null
                , nameTable.get
                    (  null
                    ,  "value"
                    )
                , m_value
                , depth + 1
                , null
                , null
                , true
                );
    }

    //--------------------------------------------------------------------
    // Class interface
    //--------------------------------------------------------------------
    public int getCount()
    {
        // A constant yields at most one item: 0 when its value is empty and 1 otherwise.
        return m_value.isEmpty() ? 0 : 1;
    }

    public TypedValue getValue
        ( int externalOrdinal
        )
    {
        // Only ordinal 0 exists, because the provider holds a single value.
        assert(externalOrdinal == 0);
        return m_value;
    }

    //--------------------------------------------------------------------
    // Provider interface
    //--------------------------------------------------------------------
    public final boolean isDependent()
    {
        // isDependent and isVarying both return false, since the value is fixed by the constructor
        // and read from a field.
        return false;
    }

    public final boolean isNonEmpty()
    {
        return !m_value.isEmpty();
    }

    public final void push
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        )
    {
        // m_valueIndex is assigned only in setup, so setup must run before any load of the field
        // is emitted here or in render.
        byteCodeOutputStream.load
            ( m_valueIndex
            );
    }

    public final boolean isSingleton()
    {
        return true;
    }

    public int getType()
    {
        return m_value.getTypeId();
    }

    public boolean isVarying()
    {
        return false;
    }

    //--------------------------------------------------------------------
    // Compiler interface
    //--------------------------------------------------------------------
    public void setup
        ( CompilerCache compilerCache
        )
    {
        super.setup(compilerCache);

        // The initializer builds the value once into the field. Its destroy method stores null
        // into the field.
        FieldReference.Initializer initializer = new FieldReference.Initializer()
            {
                public final int getStackUsage()
                {
                    // Counts 3 slots plus 2 for each full chunk. For a value 50000 characters
                    // long, 50000 / 21845 is 2, so the result is 3 + 2 * 2 = 7.
                    return   3
                           + (  2                     // Two more per split substring.
                            * (  m_value.length()
                              / LARGEST_CHARACTER_STRING
                              )
                             );
                }

                public final void initialize
                    ( FieldReference fieldReference
                    , CompilerCache compilerCache
                    , ByteCodeOutputStream byteCodeOutputStream
                    )
                {
                    // Build the constant and store it in its field.

                    Constant.push
                        ( byteCodeOutputStream
                        , getLexicalForm()
                        , getType()
                        , m_value
                        );

                    // Push leaves exactly one reference, the finished value, which this store
                    // moves into the field.
                    byteCodeOutputStream.store
                        ( m_valueIndex
                        );
                }

                public final void destroy
                    ( FieldReference fieldReference
                    , CompilerCache compilerCache
                    , ByteCodeOutputStream byteCodeOutputStream
                    )
                {
                    // Null the field.

                    byteCodeOutputStream.push
                        ( (Object)null
                        );

                    byteCodeOutputStream.store
                        ( m_valueIndex
                        );
                }
            };

        // The field name includes hashCode() so that different Constant instances get different
        // names. The field's class is chosen from the value's type id.
        m_valueIndex = compilerCache.getField
            (9, "constant" + hashCode(), XMLTypes.getClassInfo(getType()), initializer);
    }

    public ByteCodeOutputStream preamble
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        )
    {
        // render registers this step as an initializer only when the value has a type, which
        // matches this assertion.
        assert(m_value.getType() != null);
        // Attach schema information once.

        byteCodeOutputStream.load
            ( XQueryClassInstance.THIS
            );

        byteCodeOutputStream.load
            ( XQueryClassInstance.DYNAMIC_INDEX
            );

        // THIS and DYNAMIC_INDEX are the arguments used to fetch the QueryRuntime, and the runtime
        // becomes annotate's first argument.
        byteCodeOutputStream.invoke
            ( QueryProgram.GET_PROGRAM_QUERY_RUNTIME
            );

        byteCodeOutputStream.load
            ( m_valueIndex
            );

        // The type's unique id is passed as schemaIndex, and annotate uses it to look up the
        // in-scope schema.
        byteCodeOutputStream.push
            ( m_value.getType().getUniqueId()
            );

        // The stack now holds runtime, value and int, which matches annotate(QueryRuntime,
        // TypedValue, int).
        byteCodeOutputStream.invoke
            ( ANNOTATE
            );

        return byteCodeOutputStream;
    }

    protected ByteCodeOutputStream render
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        )
    {
        // Register the annotating initializer only when the value carries
        // a type.

        if (m_value.getType() != null)
            compilerCache.addInitializer(this);

        byteCodeOutputStream.load
            ( m_valueIndex
            );

        return byteCodeOutputStream;
    }

    public short getStackUsage()
    {
        return 6;
    }

    public short getStackNetUsage()
    {
        return 1; // The constant value.
    }

    //--------------------------------------------------------------------
    // Code generation interface
    //--------------------------------------------------------------------
    // Push string and parse data into a typed value.

    public static void push
        ( ByteCodeOutputStream byteCodeOutputStream
        , CharArrayReference charArrayReference
        , int typeId
        , TypedValue typedValue
        )
    {
        // A non-empty value is created for its type id, cast, filled from its text, given a
        // namespace URI where it has one, and resolved. Each step dups the reference first, so one
        // reference is left at the end. The text comes from typedValue itself, and
        // charArrayReference is passed only to checkCast.
        if (!typedValue.isEmpty())
        {
            byteCodeOutputStream.push(typeId);
            byteCodeOutputStream.invoke
                (XMLTypes.TYPED_VALUE_FOR);
            byteCodeOutputStream.checkCast
                ( charArrayReference
                , XMLTypes.getClassInfo(typeId)
                );
            byteCodeOutputStream.dup();
            // pushValue runs while the argument is evaluated, so its string or buffer pushes are
            // emitted before the invoke. Its result selects ATTACH_STRING for a single string and
            // ATTACH for a joined buffer.
            byteCodeOutputStream.invoke
                (  Constant.pushValue
                    (byteCodeOutputStream, typedValue)
                 ? XMLTypes.ATTACH_STRING
                 : XMLTypes.ATTACH
                );

            // Values with these two type ids are cast to AbstractQualifiedType, and their
            // namespace URI is set only when it is not null.
            if (   typedValue.getTypeId() == 46
                || typedValue.getTypeId() == 44
                )
            {
                CharArrayReference namespaceURI =
                    ((AbstractQualifiedType)typedValue).getNamespaceURI();

                if (namespaceURI != null)
                {
                    byteCodeOutputStream.dup();
                    byteCodeOutputStream.push
                        (namespaceURI);
                    byteCodeOutputStream.invoke
                        (XMLTypes.SET_NAMESPACE_URI);
                }
            }

            byteCodeOutputStream.dup();
            byteCodeOutputStream.invoke
                (XMLTypes.RESOLVE_FULLY);
        }
        else
        {
            // An empty value skips attaching text and is marked with MAKE_EMPTY before the same
            // cast.
            byteCodeOutputStream.push
                (typeId);
            byteCodeOutputStream.invoke
                (XMLTypes.TYPED_VALUE_FOR);
            byteCodeOutputStream.write
                (89);
            byteCodeOutputStream.invoke
                (XMLTypes.MAKE_EMPTY);
            byteCodeOutputStream.checkCast
                ( charArrayReference
                , XMLTypes.getClassInfo(typeId)
                );
        }
    }

    /**
     * Accessor for the constant's value.
     *
     * @return TypedValue, the value.
     */
    public final TypedValue getValue()
    {
        return m_value;
    }

    //--------------------------------------------------------------------
    // Class internal methods
    //--------------------------------------------------------------------
    // Push and return true if the string may be represented as a single CharString.

    private static boolean pushValue
        ( ByteCodeOutputStream byteCodeOutputStream
        , CharArrayReference charArrayReference
        )
    {
        // A null reference counts as length 0, which is never broken, so only the single-string
        // branch receives null.
        int length = charArrayReference != null ? charArrayReference.length() : 0;
        boolean broken = length > LARGEST_CHARACTER_STRING;

        if (broken)
        {
            assert(charArrayReference != null);
            // Walks the text in chunks of LARGEST_CHARACTER_STRING. For 50000 characters, the
            // chunks are 21845, 21845 and 8310, which means three BUFFER calls.
            CharArraySequence sequence = new CharArraySequence(charArrayReference.getArray());
            int index = charArrayReference.getOffset();
            int end = index + length;
            // A null buffer seeds the chain, and the first buffer call replaces it with a real
            // buffer.
            byteCodeOutputStream.push
                ((UnsyncStringBuffer)null);

            for (; index < end; index += LARGEST_CHARACTER_STRING)
            {
                // Pick up the next substring.

                sequence.reposition(index, Math.min(LARGEST_CHARACTER_STRING, end - index));

                byteCodeOutputStream.push
                    (sequence);

                // Each call pops the buffer and a chunk and pushes the buffer back, so the
                // accumulator stays one slot deep.
                byteCodeOutputStream.invoke
                    (BUFFER);
            }
        }
        else
            byteCodeOutputStream.push
                (charArrayReference);

        // Returns true only when the text was pushed as one unsplit string.
        return !broken;
    }

    //--------------------------------------------------------------------
    // Internal support methods
    //--------------------------------------------------------------------
    // Broken string helper method.

    public static UnsyncStringBuffer buffer
        ( UnsyncStringBuffer unsyncStringBuffer
        , String string
        )
    {
        // The first call allocates room for two chunks (43690 characters), and later calls append
        // to that same buffer.
        if (unsyncStringBuffer == null)
            unsyncStringBuffer = new UnsyncStringBuffer(LARGEST_CHARACTER_STRING << 1);

        unsyncStringBuffer.append(string);

        return unsyncStringBuffer;
    }

    public static void annotate
        ( QueryRuntime queryRuntime
        , TypedValue typedValue
        , int schemaIndex
        )
    {
        // Use blocking to ensure multi-threaded consistency.

        synchronized (typedValue)
        {
            // The type is tested again inside the lock, so only the first caller annotates, and
            // later callers find a type already set and skip.
            if (typedValue.getType() == null)
                typedValue.annotate
                    ( queryRuntime.getInScopeSchemas().get(schemaIndex)
                    );
        }
    }
}
