package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.TraceOutputSequence;
import com.drabenix.xquery.plan.physical.Store;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/// This class is useful for storing global variables so that they will only be calculated once and so that state can be kept across the entire
/// xquery for the global variable.
/// For example a global variable such as declare variable $var := doc($uri); should always point to the same node during the execution
/// of the xquery and should only be retrieved once.
public class GlobalVariables {
    /// attributes
    /// map of variable ids to their created or precalulated values
    private IntObjectMap<Item> m_idToVariableValueMap = new IntObjectMap<Item>();
    private QNameTable m_qnameTable = new QNameTable();

    public static final ClassInfo CLASS = new ClassInfo (GlobalVariables.class);
    public static final MethodInfo GET_VARIABLE_VALUE = new MethodInfo (CLASS,
            "getVariableValue",
            new Class[] { QName.class,
                    DynamicContext.class,
                    OutputSequence.class,
                    TraceOutputSequence.class,
                    Object.class,
                    String.class,
                    Boolean.TYPE },
            Item.class);

    /// dynamically calculates the value for a global variable lazily only when needed
    /// 
    /// @param name of the global variable
    /// @param dctx the dynamic context
    /// @param os the output sequence to use in calculating the variable value
    /// @param trace output sequence trace
    /// @param classInstance the instance of the self-generated class that holds this variable
    /// @param methodName the method in the classInstance that calculates the variable value
    /// @param needsCaching whether this value should be cached in this sequence or not
    /// @return an sequence of items that represents the value of the const variable
    public Item getVariableValue(QName name,
            DynamicContext dctx,
            OutputSequence os,
            TraceOutputSequence trace,
            Object classInstance,
            String methodName,
            boolean needsCaching) throws TLException {
        // values are cached by the unique id of the variable's name
        int qnameId = m_qnameTable.add(name).getUniqueId();
        // Keyed by the QName's unique id in this table, so each variable is computed at most once
        // per instance until tearDown.
        Item value = m_idToVariableValueMap.get(qnameId);
        if (value == null) {
            OutputSequence outputSeq = os;
            // if this variable should be cached, then write it to a proxied sequence
            // otherwise, just use the given output sequence
            if (needsCaching) {
                // proxy to ensure proper end behavior
                ProxiedIOSequence proxiedSequence =
                        ProxiedIOSequence.create(dctx);
                // initialize the proxied sequence
                proxiedSequence.create("", 7,
                        0, true);
                // emulate a meta node
                proxiedSequence.includeMetaNode(0, 0);
                // With caching on, the value is written into a proxied sequence that is kept and
                // replayed to os on every access.
                proxiedSequence.start();
                outputSeq = proxiedSequence;
            }

            // get the value
            value = calculateValue(dctx, outputSeq, trace, classInstance,
                    methodName);
            // A null result means the method wrote into outputSeq rather than returning a value;
            // the cast fails if needsCaching was false.
            if (value == null) {
                // the udf was not immediately inlined so get the sequence that it wrote to
                value = (ProxiedIOSequence)outputSeq;
            }

            m_idToVariableValueMap.put(qnameId, value);
        }

        if (needsCaching) {
            // since this will only be used once when it is
            // copied over to the current output sequence, the end behavior
            // of the proxied sequences can be ignored
            ProxiedIOSequence pis = (ProxiedIOSequence)value;
            // Copies the cached items to the caller's sequence, then resets so the next access can
            // replay them from the start.
            while (pis.next()) {
                Store.identifyAndStore(pis, os, 0, false);
            }
            pis.reset();
        }

        // for ivok'd functions, the return value is an inputsequence of some sort
        // for udf's, the return values is already the value
        return value;
    }

    /// make sure to query processing has completed since all variables values are cached and they will not
    /// be freed until the query has been torn down.
    public void tearDown() {
        // iterate through the cached values and free the variable
        for (Item val: m_idToVariableValueMap)  {

            // Atomic values are released, while sequences are ended; a failure to end does not
            // stop the other values from being freed.
            if(val == null){
                continue;
            }
        
            if (val.isAtomic()) {
                ((TypedValue)val).release();
            }
            else {
                try {
                    ((InputSequence)val).end();
                } catch (TLException e) {
                    assert(false): "Should never happen but we should continue trying to close out the variables.";
                }
            }
        }
        // After clear, the next access to any variable computes it again.
        m_idToVariableValueMap.clear();
    }

    /// helper method for getVariableValue(), it is a separate method because the method refection that
    /// is required makes the code verbose and ugly
    /// 
    /// @param dctx the dynamic context
    /// @param os the output sequence to store the value in it doesn't directly return inputsequeces
    /// @param trace output sequence trace
    /// @param classInstance the instance of the self-generated class that holds this variable
    /// @param methodName the method in the classInstance that calculates the variable value
    /// @return an sequence of items that represents the value of the const variable
    private static Item calculateValue(DynamicContext dctx,
            OutputSequence os,
            TraceOutputSequence trace,
            Object classInstance,
            String methodName) throws TLException {
        // Looks up by name a public method taking (DynamicContext, OutputSequence,
        // TraceOutputSequence) on the runtime class of the instance.
        try {
            // get the method to run
            Method method =
                    classInstance.getClass().getMethod(methodName,
                            new Class[] { DynamicContext.class,
                                    OutputSequence.class,
                                    TraceOutputSequence.class });

            // calculate the value, even though it's a "IOSequence" value of the a variable
            // one can be "returned". however, an output sequence has to passed in to the method call
            // in case the value is not immediately inlined
            return (Item)method.invoke(classInstance,
                    new Object[] { dctx, os, trace });
        }
        catch (NoSuchMethodException ex) {
            throw QueryException.classLoaderFailure(ex);
        }
        catch (IllegalAccessException ex) {
            throw QueryException.classLoaderFailure(ex);
        }
        catch (InvocationTargetException ex) {
            // A TLException from the invoked method is rethrown unchanged so query errors keep
            // their codes; anything else is wrapped as a class-loader failure.
            Throwable targetEx = ex.getTargetException();
            if (targetEx instanceof TLException) {
                throw (TLException)targetEx;
            }
            else {
                throw QueryException.classLoaderFailure(ex);
            }
        }
    }
}
