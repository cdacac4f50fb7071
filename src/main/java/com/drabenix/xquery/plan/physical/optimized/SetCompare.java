/*
 * Generates bytecode that tests whether any atomized value of a dynamic operand equals a member of
 * a constant sequence, yielding an xs:boolean. preamble builds a HashDistinctFilter, has populate
 * fill it from the constant's packed strings, and keeps it in m_distinctVar. render hashes each
 * dynamic value, probes the filter through BEGIN and NEXT, and compares each candidate with the
 * Equals dispatch for m_sequenceType, setting m_resultVar to TRUE on a match. render registers
 * this provider as an initializer so the preamble code exists, and cleanUp flushes the filter
 * afterwards.
 */
package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.distinct.HashDistinctFilter;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.sequence.ConstantSequence;

/**
 * This class is dependent on atomization.
 */
public class SetCompare extends AbstractProvider
{
    final private Provider       m_dynamicOperand;
    final private ConstantSequence       m_constantOperand;
    final private int            m_sequenceType;
    
    /**
     * Holds the HashDistinctFilter stored by preamble; render and cleanUp load it, so the preamble
     * code must have run first.
     */
    private VarReference        m_distinctVar;
    
    /**
     * Holds the boolean outcome: FALSE after preamble, after resetProvider and at the start of
     * each render, and TRUE once a candidate matches.
     */
    private VarReference        m_resultVar;
    
    static public final ClassInfo CLASS =
        new ClassInfo(SetCompare.class);
    
    /**
     * Describes the static populate method below so generated code can call it with the filter,
     * the constant's strings and the type code.
     */
    static public final MethodInfo POPULATE =
        new MethodInfo(CLASS, "populate",
                       new Class[] {HashDistinctFilter.class,
                                    String[].class,
                                    int.class},
                       void.class);
    
    public SetCompare
    (XQueryExpression expr, Provider dynamicOperand,
     ConstantSequence constantOperand, int type)
    {
        super(expr);
        m_dynamicOperand = dynamicOperand;
        m_constantOperand = constantOperand;
        m_setsEntryPoint = true;
        m_sequenceType = type;
    }

    public void render(QNameTable nameTable,
                       OutputSequence buffer,
                       int depth) throws TLException
    {
        buffer.storeElement
            (1, Physical.NAMESPACE_PREFIX,
             nameTable.get("http://www.rainingdata.com/xquery/physical-plan", 
                           "set-compare"),
             depth, null, true);
    }

    final public void setup(CompilerCache cache)
    {
        super.setup(cache);
        m_distinctVar = VarReference.create(HashDistinctFilter.CLASS, cache);

        m_resultVar = VarReference.create(XMLTypes.XS_BOOLEAN, cache);
    }

    final public short getStackUsage()
    {
        return 5;  // HashDistinctFilter, int, long, Object (for key)
                   // Object (for data)
    }
    
    /**
     * A non-singleton operand arrives as an item plus an int flag and leaves one boolean, giving
     * -1; a singleton value is popped and the boolean pushed, giving 0.
     */
    final public short getStackNetUsage()
    {
        return m_dynamicOperand.isSingleton() ?
            (short) 0 : (short) -1;
                    
    }

    // Provider-common
    
    final public ByteCodeOutputStream preamble
    (CompilerCache cache, ByteCodeOutputStream code)
    {
        // The untyped test is the argument to NEW_INSTANCE; dup keeps one filter reference for the
        // store, while the other becomes populate's first argument once the constant's strings and
        // the type code are pushed.
        code.push(AnalysisTools.isUntyped(m_sequenceType));
        code.invoke(HashDistinctFilter.NEW_INSTANCE);
        code.dup();
        
        // Load the constant
        m_constantOperand.initialize(cache, code);
        code.push(m_sequenceType);
        code.invoke(POPULATE);

        code.store(m_distinctVar);

        code.getStatic(XMLTypes.FALSE);
        code.store(m_resultVar);
        
        return code;
    }
    
    final public ByteCodeOutputStream render
    (CompilerCache cache, ByteCodeOutputStream code)
    {
        final boolean isSingletonDynamicOperand =
            m_dynamicOperand.isSingleton();
        
        // Registering as an initializer makes the preamble code run, which creates the filter this
        // code loads.
        cache.addInitializer(this);

        // The result defaults to false
        code.getStatic(XMLTypes.FALSE);
        code.store(m_resultVar);
        
        // Dynamic branch

        int emptyOperandPatchLocation;
        // A non-singleton operand's zero flag means no item, so it branches to the empty exit with
        // only the item left to pop; a singleton value is instead tested with IS_EMPTY on a copy.
        if (! isSingletonDynamicOperand)
        {
            emptyOperandPatchLocation = code.ifEqualToZero();

            code.invoke(XMLTypes.GET_TYPED_VALUE);
        }
        else
        {
            code.dup();
            
            code.invoke(XMLTypes.IS_EMPTY);
            
            emptyOperandPatchLocation = code.ifNotEqualToZero();
        }

        typeCheck(cache, code, m_dynamicOperand);
        
        // Stack trace: [v] becomes [h, v, h], then the filter is slipped under the hash so BEGIN
        // gets the filter and h, leaving [h, v, flag]; a zero flag skips the loop.
        code.dup();
        code.invoke(JavaLang.HASH_CODE);
        
        code.dupX1();
        code.load(m_distinctVar);
        code.swap();
        code.invoke(HashDistinctFilter.BEGIN);
        
        int alreadyProcessedPatchLocation = code.ifEqualToZero();
        
        {
            // Each pass copies [h, v] and rearranges it to [h, v, filter, h, v] for NEXT, which
            // yields the next candidate or null when none remain.
            final int cmp2TopOfLoop = code.size();

            code.dup2();
            code.load(m_distinctVar);
            code.dupX2();
            code.pop();
            code.invoke(HashDistinctFilter.NEXT);
            code.dup();
            code.write(ByteCode.IFNULL);
            int branch2CmpBranchLocation = code.leap();

            // The candidate is cast to the sequence type, then swap and dupX1 give [h, v,
            // candidate, v] so Equals consumes one pair and h and v stay for the next pass.
            typeCheck(cache, code, m_constantOperand);
            code.swap();
            code.dupX1();
            code.invoke(Equals.getInstance().dispatch(m_sequenceType,
                                                      false));
            // A nonzero Equals result branches back to the loop top; zero falls through and sets
            // TRUE. The offset is relative to the opcode, one byte before size(): a loop top at 40
            // with IFNE at 60 gives 40 - 61 + 1 = -20.
            code.write(ByteCode.IFNE);
            code.appendShort(cmp2TopOfLoop - code.size() + 1);

            code.getStatic(XMLTypes.TRUE);
            code.store(m_resultVar);

            code.write(ByteCode.GOTO);
            int branch2AfterLoopBranchLocation = code.leap();

            // The three exits meet with [h, v] (a null candidate is popped first), and swap and
            // pop drop h, so only v reaches the shared pop at the empty exit.
            code.land(branch2CmpBranchLocation);            

            code.pop();
            
            code.land(alreadyProcessedPatchLocation);
            
            code.land(branch2AfterLoopBranchLocation);

            code.swap();
            code.pop();
        }

        code.land(emptyOperandPatchLocation);

        code.pop();
        
        // The operand is reset and the entry point set before the result is loaded, so render
        // leaves only the boolean on the stack.
        m_dynamicOperand.reset(cache, code);

        setEntryPoint(code, cache);
        
        code.load(m_resultVar);
        
        return code;
    }

    final public void cleanUp
    (CompilerCache cache, ByteCodeOutputStream code)
    {
        // Release the hash table
        code.load(m_distinctVar);
        // The null test skips FLUSH when no filter was ever stored.
        code.write(ByteCode.IFNULL);
        int branchAroundPatchLocation = code.leap();
        code.load(m_distinctVar);
        code.invoke(HashDistinctFilter.FLUSH);
        code.land(branchAroundPatchLocation);
    }

    public void typeCheck
    (CompilerCache cache,
     ByteCodeOutputStream code,
     Provider argProvider)
    {
        final int actualType = argProvider.getType();
        // No conversion is emitted when the sequence type is 48 and the argument is untyped.
        // Otherwise a non-subtype argument is cast through a fresh TYPED_VALUE variable of the
        // sequence type, shuffled to [target, target, value] for invokeXQueryCast, and a subtype
        // gets only checkCast when the sequence type is not untyped.
        if (m_sequenceType != 48 ||
            ! AnalysisTools.isUntyped(actualType))
        {
            if (! AnalysisTools.subClassOf
                (actualType, m_sequenceType, StaticContext.getInstance()))
            {
                VarReference myTypedValueVar =
                    new VarReference(XMLTypes.TYPED_VALUE);
                myTypedValueVar = myTypedValueVar.allocate
                    (cache, m_sequenceType);
                code.load(myTypedValueVar);
                code.dupX1();
                code.swap();
                code.invokeXQueryCast(argProvider.getLexicalForm());
            }
            else if (! AnalysisTools.isUntyped(m_sequenceType)) 
            {
                // Do need to cast away xdt:untypedAtomic (subClassOf
                // returns true for xdt:untypedAtomic argument type when
                // any type expected)
                code.checkCast
                    (argProvider.getLexicalForm(),
                     XMLTypes.getClassInfo(m_sequenceType));
            }
        }
    }

    // Provider-specific

    final public boolean isSingleton()
    {
        return true;
    }

    final public int getType()
    {
        return 12;
    }    

    final public void push(CompilerCache cache, ByteCodeOutputStream code)
    {
        code.load(m_resultVar);
    }
    
    final public void resetProvider(CompilerCache cache, ByteCodeOutputStream code)
    {
        code.getStatic(XMLTypes.FALSE);
        code.store(m_resultVar);
    }

    /**
     * Reads each string as a run of packed entries: the char at position+1 gives the entry length
     * and the text follows it, while the char at position is not read. Chars [x, 3, a, b, c] yield
     * one typed value over "abc" and move position from 0 to 5; an empty string adds nothing. Each
     * value is filed under its hashCode, the call render makes on dynamic values.
     */
    static public void populate(final HashDistinctFilter table,
                                final String[] values,
                                final int type)
    {
        for (int i = 0; i < values.length; i++)
        {
            final String value = values[i];
            
            final int valueLen = value.length();
            
            int position = 0;
            while (position < valueLen)
            {
                final TypedValue atomicValue =
                    TypedValueFactory.typedValueFor(type);
                
                final int len = value.charAt(position + 1);
                atomicValue.attach(value, position + 2, len);
                
                table.add(atomicValue.hashCode(), atomicValue);
                
                position += len + 2;
            }
        }
    }
}
