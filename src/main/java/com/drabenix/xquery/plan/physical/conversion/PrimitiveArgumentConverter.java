package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.java.ConversionHelper;
import com.drabenix.xquery.java.JavaException;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Generates bytecode that converts between Java primitive or String arguments and typed values;
 * the basic type code selects the descriptor, array class and array load opcode, and any code
 * outside the listed cases falls back to String.
 */
public class PrimitiveArgumentConverter extends AbstractArgumentConverter
{

    private final int m_basicType;
    private VarReference m_workIndex;
    private VarReference m_tempVar;

    /**
     * Constant <code>ATTACH_NAME="attach"</code>
     */
    private final static String ATTACH_NAME = "attach";

    /**
     * Constant <code>CONVERSION_HELPER</code>, the internal name of
     * <code>ConversionHelper</code>
     */
    private final static CharArrayReference CONVERSION_HELPER = CodeGenerator.internalizeClassName(ConversionHelper.class);

    /**
     * Constant <code>CONVERT_NAME="convert"</code>
     */
    private final static String CONVERT_NAME = "convert";

    /**
     * Constant <code>CLASS</code>
     */
    private final static ClassInfo CLASS = new ClassInfo(PrimitiveArgumentConverter.class);

    /**
     * Constant <code>CHECK_RETURN</code>
     */
    private final static MethodInfo CHECK_RETURN = new MethodInfo(CLASS,
            "checkReturn", new Class[] {Object.class, String.class,
                    String.class}, void.class);

    /**
     * Constant <code>LONG</code>
     */
    private final static CharArrayReference LONG;

    /**
     * Constant <code>INTEGER</code>
     */
    private final static CharArrayReference INTEGER;

    /**
     * Constant <code>SHORT</code>
     */
    private final static CharArrayReference SHORT;

    /**
     * Constant <code>BYTE</code>
     */
    private final static CharArrayReference BYTE;

    /**
     * Constant <code>BOOLEAN</code>
     */
    private final static CharArrayReference BOOLEAN;

    /**
     * Constant <code>DOUBLE</code>
     */
    private final static CharArrayReference DOUBLE;

    /**
     * Constant <code>FLOAT</code>
     */
    private final static CharArrayReference FLOAT;

    /**
     * 
     * A Primitive Argument Converter
     * 
     * @param sequenceType
     *            which type into which/outof to convert
     * 
     * @param provider
     *            which arguments to convert
     * 
     * @param inputConversion
     *            true if out of, false if into
     * 
     */
    public PrimitiveArgumentConverter(final SequenceType sequenceType,
            final Provider provider, final boolean inputConversion)
    {
        // The basic type is read once here, so every switch below dispatches on the same fixed
        // code for the life of this converter.
        super(sequenceType, provider, inputConversion);

        // cache basic type for quicker information
        m_basicType = sequenceType.getBasicType();
    }

    /**
     * @{inheritDoc}
     */
    public short getStackUsage()
    {
        return 0;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void setup(CompilerCache cache)
    {
        super.setup(cache);

        // if we're not pulling these into a program
        if (!isInputConversion())
        {
            // A single output value needs just one slot of the basic type, while a sequence needs
            // an InputSequence slot plus a temp slot for each element's conversion; input
            // conversion allocates neither, so reference() must not be used on that path.
            if (m_sequenceType.isSingle())
                m_workIndex = VarReference.create(m_basicType, cache);
            else
            {
                // allocate the typed input sequence to move through our data
                m_workIndex = VarReference.create(InputSequence.CLASS, cache);

                // allocate one for a temp var too
                m_tempVar = VarReference.create(m_basicType, cache);
            }
        }
    }

    /**
     * @{inheritDoc}
     */
    public final void reference(CompilerCache cache, ByteCodeOutputStream stream)
    {
        stream.load(m_workIndex);
    }

    /**
     * @{inheritDoc}
     */
    public final CharArrayReference getDescriptor()
    {
        // Each case returns a one-character descriptor from the shared static buffer; unlisted
        // codes map to java/lang/String, matching the fallback in getConversionClass().
        switch (m_basicType)
        {
            case 12:
                return BOOLEAN;

            case 13:
                return BYTE;

            case 18:
                return DOUBLE;

            case 22:
                return FLOAT;

            case 32:
                return INTEGER;

            case 35:
                return LONG;

            case 47:
                return SHORT;
        }

        return JavaLang.STRING.getInternalForm();

    }

    /**
     * @{inheritDoc}
     */
    public final ClassInfo getConversionClass()
    {
        // For types that may be multiple an array class is returned, so the two methods must keep
        // the same set of type codes.
        final boolean multi = m_sequenceType.mayBeMultiple();

        switch (m_basicType)
        {
            case 12:
                return multi ? ClassInfo.BOOLEAN_ARRAY
                        : ClassInfo.PRIMITIVE_BOOLEAN;

            case 13:
                return multi ? ClassInfo.BYTE_ARRAY
                        : ClassInfo.PRIMITIVE_BYTE;

            case 18:
                return multi ? ClassInfo.DOUBLE_ARRAY
                        : ClassInfo.PRIMITIVE_DOUBLE;

            case 22:
                return multi ? ClassInfo.FLOAT_ARRAY
                        : ClassInfo.PRIMITIVE_FLOAT;

            case 32:
                return multi ? ClassInfo.INT_ARRAY
                        : ClassInfo.PRIMITIVE_INT;

            case 35:
                return multi ? ClassInfo.LONG_ARRAY
                        : ClassInfo.PRIMITIVE_LONG;

            case 47:
                return multi ? ClassInfo.SHORT_ARRAY
                        : ClassInfo.PRIMITIVE_SHORT;
        }

        return multi ? JavaLang.STRING_ARRAY : JavaLang.STRING;

    }

    /**
     * @{inheritDoc}
     */
    public final int getReturnDimension()
    {
        // Dimension 1 pairs with the array class chosen when the type is not single.
        return m_sequenceType.isSingle() ? 0 : 1;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void inputPreamble(CompilerCache cache, ByteCodeOutputStream stream)
    {
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void outputPreamble(CompilerCache cache,
            ByteCodeOutputStream stream)
    {
        // Only sequences need the ProxiedIOSequence; single values are attached directly in
        // outputRender.
        if (!m_sequenceType.isSingle())
        {
            // create a manager for the argument sequence
            stream.load(XQueryClassInstance.THIS);
            // The dynamic index together with this selects the runtime that the proxied sequence
            // is created against.
            stream.load(XQueryClassInstance.DYNAMIC_INDEX);
            stream.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
            stream.invoke(ProxiedIOSequence.CREATE);
            stream.store(m_workIndex);
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void inputRender(CompilerCache cache, ByteCodeOutputStream stream)
    {
        final ConstantPool constants = cache.getConstantPool();
        // A single value is converted by a static ConversionHelper.convert call whose parameter is
        // the typed input class and whose return is the primitive descriptor.
        if (m_sequenceType.isSingle())
        {
            // the method to use
            final short helperClass = constants.addClass(CONVERSION_HELPER);
            final MethodDescriptor descriptor = new MethodDescriptor();
            descriptor.add(getInputDispatch());
            final short methodRef = constants.addMethodRef(helperClass, CONVERT_NAME,
                    descriptor.returns(getDescriptor()));

            // push in its argument, call our method
            stream.invokeStatic(methodRef);

        }
        else
        {
            // arrays now
            throw new UnsupportedOperationException("primitive*");
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void outputRender(CompilerCache compiler,
            ByteCodeOutputStream stream)
    {
        // Single case: the value on the stack is attached directly into m_workIndex.
        if (m_sequenceType.isSingle())
        {
            // start at the beginning
            convertToTypedValue(m_workIndex, compiler, stream);
        }
        else
        {
            // START the input
            stream.load(m_workIndex);
            // START leaves the array on the stack; a null array branches straight to the final
            // POP, so no element is touched.
            stream.invoke(InputSequence.START);

            // DUP, IFNULL: skip everything for a null array
            stream.write(ByteCode.DUP);
            // The branch offset is written later by land(complete).
            stream.write(ByteCode.IFNULL);
            int complete = stream.leap();

            // ICONST_M1: the index before the first element
            stream.write(ByteCode.ICONST_M1);

            // note the location of the jump
            int start = stream.size();

            // increment the index: ICONST_1, IADD
            stream.push(1);
            // The index starts at -1 and is incremented before the bounds test, so an empty array
            // exits on the first check with index 0.
            stream.write(ByteCode.IADD);

            // DUP2, SWAP, ARRAYLENGTH, IF_ICMPGE: leave once past the end
            stream.write(ByteCode.DUP2);
            // DUP2 copies array and index, SWAP puts the array on top for ARRAYLENGTH, and
            // IF_ICMPGE leaves with array and index still on the stack.
            stream.write(ByteCode.SWAP);
            stream.write(ByteCode.ARRAYLENGTH);
            stream.write(ByteCode.IF_ICMPGE);
            int finish = stream.leap();

            // DUP2, then take the given element
            stream.write(ByteCode.DUP2);
            // The element load uses the opcode matching the array type; boolean and byte arrays
            // share BALOAD.
            stream.write(getArrayExtractInstruction());

            // convert it
            convertToTypedValue(m_tempVar, compiler, stream);
            // After conversion the work sequence and converted value are swapped into the order
            // STORE_ATOMIC takes.
            stream.load(m_workIndex);

            stream.write(ByteCode.SWAP);

            // store it atomically
            stream.invoke(XMLIO.STORE_ATOMIC);

            // GOTO: loop to the next element
            stream.write(ByteCode.GOTO);
            // The GOTO offset is relative to the opcode byte; size() already counts that byte, so
            // adding 1 points back at start.
            stream.appendShort(start - stream.size() + 1);

            // break out of the ARRAYLENGTH check, POP the index
            stream.land(finish);
            // The exit from the bounds test lands here with array and index on the stack; this POP
            // removes the index and the next removes the array, which the null branch also
            // reaches.
            stream.write(ByteCode.POP);

            // POP the array
            stream.land(complete);
            stream.write(ByteCode.POP);

            // notify downstream update sources
            stream.load(m_workIndex);
            // The sequence is duplicated so it stays on the stack after SET_COMPLETE, as the
            // converter's result.
            stream.write(ByteCode.DUP);
            stream.invoke(XMLIO.SET_COMPLETE);
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void inputCleanup(CompilerCache cache, ByteCodeOutputStream stream)
    {
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void outputCleanup(CompilerCache cache,
            ByteCodeOutputStream stream)
    {
        if (!m_sequenceType.isSingle())
        {
            // calm the input
            stream.load(m_workIndex);
            // Closes the sequence begun by START in outputRender; single values opened none.
            stream.invoke(InputSequence.END);
        }
    }

    /**
     * 
     * Ensure that we are not returning a null
     * 
     * @param arg
     *            what was returned
     * 
     * @param desired
     *            the lexical form of the argument which asked for it
     * 
     * @param extName
     *            what type we asked for
     * @exception <code>TLException</code>
     *                when null
     */
    public static void checkReturn(final Object arg, final String desired,
            final String extName) throws TLException
    {
        // Called from generated code for non-primitive, non-optional results, so a null return
        // becomes an error naming the argument and the requested type.
        if (arg == null)
            throw JavaException.invalidReturn(desired, extName);
    }

    /**
     * 
     * Generate the output of an atomic update
     * 
     * @param workIndex
     *            where the data to attach is held
     * 
     * @param cache
     *            for the configuration of our output
     * 
     * @param stream
     *            to code into
     * 
     */
    private void convertToTypedValue(final VarReference workIndex,
            final CompilerCache cache, final ByteCodeOutputStream stream)
    {
        final ConstantPool constants = cache.getConstantPool();

        // make up a method descriptor so we can find the attach method
        final MethodDescriptor desc = new MethodDescriptor();
        desc.add(getDescriptor());

        final short method = constants.addMethodRef(constants.addClass(XMLTypes.getClassInfo(m_basicType)), ATTACH_NAME,
                desc.returns('V'));

        // Primitives cannot be null and optional types allow it, so the null check is emitted only
        // for reference types that must be present.
        if (!getConversionClass().fetchClass().isPrimitive()
                && !m_sequenceType.isOptional())
        {
            stream.dup();
            stream.push(m_argument.getLexicalForm());
            stream.push(m_sequenceType.toString(StaticContext.getInstance()));
            stream.invoke(CHECK_RETURN);
        }

        // and generate some code; long and double take two stack slots
        stream.load(workIndex);
        // With a two-slot long or double under the target, DUP_X2 twice then POP leaves target,
        // value, target so the target is on top as invokeVirtual needs; one-slot values use DUP_X1
        // and SWAP for the same order.
        if (m_basicType == 35 || m_basicType == 18)
        {
            stream.dupX2();
            stream.dupX2();
            stream.pop();
        }
        else
        {
            stream.dupX1();

            stream.swap();
        }

        // attach the value to the typed value
        stream.invokeVirtual(method);

    }

    /**
     * 
     * Through our flags, determine which instruction we need to use to get an
     * element from our array
     * 
     * @return which opcode to use
     */
    public final byte getArrayExtractInstruction()
    {
        switch (m_basicType)
        {
            // DALOAD
            case 18:
                return 49;

            // FALOAD
            case 22:
                return 48;

            // IALOAD
            case 32:
                return 46;

            // LALOAD
            case 35:
                return 47;

            // SALOAD
            case 47:
                return 53;

            // BALOAD
            case 12:
            case 13:
                return 51;

            // AALOAD
            default:
                return 50;
        }
    }

    /**
     * 
     * Calculate the method we need to invoke in <code>ConversionHelper</code>
     * for the desired conversion target
     * 
     * @return which method to invoke
     */
    public final CharArrayReference getInputDispatch()
    {
        // select the basic conversion method based upon input type:
        final ClassInfo inputClass;
        
        // Only the primitive codes have a direct ConversionHelper overload for their own class;
        // all others go through the generic typed value.
        switch (m_basicType)
        {
            case 12:
            case 13:
            case 18:
            case 22:
            case 32:
            case 35:
            case 47:
                 inputClass = XMLTypes.getClassInfo(m_basicType);
            break;
                            
            // if we can't get it directly, then use a typed value
            default:
                inputClass = XMLTypes.TYPED_VALUE;
        }
        
        return inputClass.getInternalForm();
    }
    /**
     * All seven descriptors share one 7-char array, each a one-character view at its own offset,
     * so offsets must not overlap.
     */
    static
    {
        // one shared buffer holds all single-character descriptors
        final char[] longCache = new char[7];
        longCache[0] = 'J';

        LONG = new CharArraySequence(longCache, 0, 1);

        // integer
        longCache[1] = 'I';
        INTEGER = new CharArraySequence(longCache, 1, 1);

        // same deal for short
        longCache[2] = 'S';
        SHORT = new CharArraySequence(longCache, 2, 1);

        // and byte
        longCache[3] = 'B';
        BYTE = new CharArraySequence(longCache, 3, 1);

        // and boolean
        longCache[4] = 'Z';
        BOOLEAN = new CharArraySequence(longCache, 4, 1);

        // double
        longCache[5] = 'D';
        DOUBLE = new CharArraySequence(longCache, 5, 1);

        // and float
        longCache[6] = 'F';
        FLOAT = new CharArraySequence(longCache, 6, 1);
    }
}
