/*
 * Represents one variable of generated byte code and emits the instructions that read it, write it
 * or return through it. A reference is created with a ClassInfo and then allocated through the
 * CompilerCache, either as a private member field or as a local slot, two slots for long or
 * double; argument references are instead built with a known slot. load and store then choose the
 * shortest instruction form for the slot or field index, and the field path also places this on
 * the operand stack. TimingGenerator keeps its report object in one of these.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.xquery.codegen.initializer.DoubleInitializer;
import com.drabenix.xquery.codegen.initializer.FloatInitializer;
import com.drabenix.xquery.codegen.initializer.IntInitializer;
import com.drabenix.xquery.codegen.initializer.LongInitializer;
import com.drabenix.xquery.codegen.initializer.ObjectInitializer;

/**
 * A variable of generated code, held either in a local variable slot
 * or in a member field.
 */
public class VarReference
{
    private final ClassInfo m_classInfo;
    /**
     * Local slot or, when m_isField is set, the field index returned by the compiler cache; zero
     * until allocated unless given at construction.
     */
    private short m_variableIndex;
    // True if the variable is allocated as a member field
    // instead of a local variable.
    private boolean m_isField;
    // True once the variable has been allocated.
    private boolean m_isInitialized;
    /**
     * long and double take two local slots and two stack words, which changes both local
     * allocation and the stack shuffle in store.
     */
    private final boolean m_isDoubleWord;

    public VarReference(ClassInfo classInfo)
    {
        this(classInfo, (short) 0);
    }

    /**
     * Package-private, so only this package can fix a slot directly without allocating it.
     */
    VarReference(ClassInfo classInfo, short variableIndex)
    {
        m_classInfo = classInfo;
        m_variableIndex = variableIndex;
        m_isDoubleWord = classInfo.fetchClass() == double.class ||
                classInfo.fetchClass() == long.class;
    }

    public static VarReference create(ClassInfo classInfo, CompilerCache compilerCache)
    {
        return new VarReference(classInfo).allocate(compilerCache);
    }

    public static VarReference create(int xsdType, CompilerCache compilerCache)
    {
        return new VarReference(XMLTypes.getClassInfo(xsdType)).allocate(compilerCache, xsdType);
    }

    /**
     * Wraps an existing argument slot without allocating, so isInitialized stays false for the
     * result.
     */
    public static VarReference createArgument(ClassInfo classInfo,
                                              short variableIndex)
    {
        return new VarReference(classInfo, variableIndex);
    }

    public final VarReference allocate(CompilerCache compilerCache)
    {
        m_isInitialized = true;
        if (compilerCache.useMemberVariables()) {
            m_isField = true;
            // The field name is built from this object's hash code, and the initializer is chosen
            // from the value type by getInitializer.
            m_variableIndex =
                    compilerCache.getField(2, // private
                            "var" + this.hashCode(),
                            m_classInfo,
                            getInitializer()).getFieldIndex();
        } else {
            m_variableIndex = compilerCache.useFreeLocalIndex();
            if (m_isDoubleWord) {
                // A long or double also reserves the next free slot, since it spans index and
                // index plus one.
                compilerCache.useFreeLocalIndex();
            }
        }
        return this;
    }

    /**
     * Takes the slot from the cache's per-type local instead of a fresh one and never uses the
     * member-field path; the assert limits it to single-word types.
     */
    public final VarReference allocate(CompilerCache compilerCache, int xsdType)
    {
        assert !m_isDoubleWord;
        m_variableIndex = compilerCache.getLocalInstance(xsdType);
        m_isInitialized = true;
        return this;
    }

    public final boolean isInitialized()
    {
        return m_isInitialized;
    }

    /**
     * For a field, this is loaded first and getfield follows; for a local, slots 0 to 3 use the
     * one-byte form, e.g. slot 2 writes the type's load-0 opcode plus 2, slots up to 254 take a
     * one-byte operand, and larger ones a wide prefix with a two-byte index.
     */
    public final void load(ByteCodeOutputStream outputStream)
    {
        if (m_isField) {
            outputStream.load(ClassInstance.THIS);
            if (m_variableIndex < 255) {
                outputStream.write(ByteCode.GETFIELD);
                outputStream.write(m_variableIndex);
            } else {
                outputStream.write(ByteCode.WIDE);
                outputStream.write(ByteCode.GETFIELD);
                outputStream.appendShort(m_variableIndex);
            }
        } else {
            if (m_variableIndex < 4) {
                outputStream.write(m_classInfo.getLoad0Instruction() + m_variableIndex);
            } else {
                if (m_variableIndex < 255) {
                    outputStream.write(m_classInfo.getLoadInstruction());
                    outputStream.write(m_variableIndex);
                } else {
                    outputStream.write(ByteCode.WIDE);
                    outputStream.write(m_classInfo.getLoadInstruction());
                    outputStream.appendShort(m_variableIndex);
                }
            }
        }
    }

    public final void store(ByteCodeOutputStream outputStream)
    {
        if (m_isField) {
            // This pushes this onto the stack and moves it below the value to be stored, as the
            // emitted putfield expects.
            outputStream.load(ClassInstance.THIS);
            // A two-word value below this needs DUP_X2 then POP: value, this becomes this, value,
            // this and then this, value; a one-word value needs only SWAP.
            if (m_isDoubleWord) {
                outputStream.write(ByteCode.DUP_X2);
                outputStream.write(ByteCode.POP);
            } else {
                outputStream.write(ByteCode.SWAP);
            }
            if (m_variableIndex < 255) {
                outputStream.write(ByteCode.PUTFIELD);
                outputStream.write(m_variableIndex);
            } else {
                outputStream.write(ByteCode.WIDE);
                outputStream.write(ByteCode.PUTFIELD);
                outputStream.appendShort(m_variableIndex);
            }
        } else {
            if (m_variableIndex < 4) {
                outputStream.write(m_classInfo.getStore0Instruction() + m_variableIndex);
            } else {
                if (m_variableIndex < 255) {
                    outputStream.write(m_classInfo.getStoreInstruction());
                    outputStream.write(m_variableIndex);
                } else {
                    outputStream.write(ByteCode.WIDE);
                    outputStream.write(m_classInfo.getStoreInstruction());
                    outputStream.appendShort(m_variableIndex);
                }
            }
        }
    }

    /**
     * Emits a <code>ret</code> instruction returning from a subroutine
     * through this variable.
     */
    public final void returnFromSubRoutine(ByteCodeOutputStream outputStream)
    {
        // Uses the same one-byte or wide encoding as a local load, reading the index as a local
        // slot.
        if (m_variableIndex < 255) {
            outputStream.write(ByteCode.RET);
            outputStream.write(m_variableIndex);
        } else {
            outputStream.write(ByteCode.WIDE);
            outputStream.write(ByteCode.RET);
            outputStream.appendShort(m_variableIndex);
        }
    }

    short getLocalVariable() {
        return m_variableIndex;
    }

    /**
     * Picks the field initializer from the type's load opcode, so every type not loaded with
     * iload, lload, fload or dload, such as any object type, gets the object initializer.
     */
    private FieldReference.Initializer getInitializer() {
        switch (m_classInfo.getLoadInstruction()) {
            case 21: // iload
                return IntInitializer.getInstance();
            case 22: // lload
                return LongInitializer.getInstance();
            case 23: // fload
                return FloatInitializer.getInstance();
            case 24: // dload
                return DoubleInitializer.getInstance();
            default:
                return ObjectInitializer.getInstance();
        }
    }
}
