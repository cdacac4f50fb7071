/*
 * Keeps the one output target a query is writing to, so repeated writes to the same name reuse one
 * OutputSequence and a write to a different name closes the old target first. resolve either
 * re-targets the current Writeable, or releases and ends it and then asks the DynamicContext for a
 * new one. end releases and ends whatever is still open. The writeable and sequence fields are
 * shared by both methods. The static descriptors name create, resolve and end by signature for
 * code generation.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

//--------------------------------------
// class WriteState
//--------------------------------------
public class WriteState
{
    /**
     * The Writeable that owns m_outputSequence; the asserts below rely on it being non-null
     * whenever m_outputSequence is non-null.
     */
    private Writeable      m_writeable;
    private OutputSequence m_outputSequence;

    private DynamicContext m_dynamicContext;

    //--------------------------------------
    // class WriteState
    //--------------------------------------
    private WriteState(DynamicContext dynamicContext)
    {
        m_dynamicContext = dynamicContext;
    }

    //--------------------------------------
    // create
    //--------------------------------------
    public static WriteState create(DynamicContext dynamicContext)
    {
        return new WriteState(dynamicContext);
    }

    //--------------------------------------
    // resolve
    //--------------------------------------
    public OutputSequence resolve(XSString result, XSString name, int type)
         throws TLException
    {
        // The result is emptied first so that, whichever branch runs, it holds only what this call
        // writes into it.
        result.makeEmpty();

        //  If there is an outputSequence with a matching name, then
        //  just reuse it.
        //----------------------------------------------------------
        if (m_writeable != null && m_writeable.isCompatibleWith(m_dynamicContext, name))
        {
            assert m_writeable != null;
            assert m_outputSequence != null;

            // Reuse path: the current Writeable gets the new name and options built from type, and
            // the sequence it returns becomes the current one.
            m_outputSequence = m_writeable.targetDocument(m_dynamicContext,
                                                          m_outputSequence,
                                                          name,
                                                          TargetOptions.getInstance(type, false),
                                                          result);
        }
        else
        {
            // If an output sequence is pre-existing, then ensure that it
            // is flushed and ended before generating a new one
            //---------------------------------------------------------
            if (m_outputSequence != null)
            {
                assert m_writeable != null;
                try
                {
                    // The old sequence is released before its Writeable is ended, and result is
                    // emptied again so nothing either call wrote carries over to the new target.
                    m_writeable.release(m_dynamicContext, m_outputSequence);
                    m_writeable.end(m_dynamicContext);
                    result.makeEmpty();
                }
                finally
                {
                    // Cleared in finally so that, if release or end throws, a later resolve or end
                    // does not try to close the same target a second time.
                    m_outputSequence = null;
                    m_writeable      = null;
                }
            }

            // Set up the new output sequence
            //-------------------------------
            m_writeable      = m_dynamicContext.getWriteable(name);
            // The new sequence comes from the Writeable the DynamicContext gives for this name,
            // and result is passed on to it as well.
            m_outputSequence = m_writeable.getOutputSequence(m_dynamicContext, type, result);
        }

        return m_outputSequence;
    }//resolve

    //--------------------------------------
    // end
    //--------------------------------------
    public void end()
    {
        // The sequence is released before its Writeable is ended, as in resolve; each field is
        // nulled once handled, so a second call to end does nothing.
        if (m_outputSequence != null)
        {
            assert m_writeable != null;
            m_writeable.release(m_dynamicContext, m_outputSequence);
            m_outputSequence = null;
        }
        if (m_writeable != null)
        {
            m_writeable.end(m_dynamicContext);
            m_writeable = null;
        }
    }//end

    /**
     * Descriptors of create, resolve and end by name, parameter types and return type; they must
     * be changed whenever those signatures change.
     */
    public static final ClassInfo CLASS
        = new ClassInfo(WriteState.class);

    public static final MethodInfo CREATE
        = new MethodInfo(CLASS, "create", DynamicContext.class, WriteState.class);

    public static final MethodInfo RESOLVE
        =  new MethodInfo(CLASS, "resolve",
                          new Class[] { XSString.class,
                                        XSString.class,
                                        Integer.TYPE },
                          OutputSequence.class);

    public static final MethodInfo END
        = new MethodInfo(CLASS, "end", Void.TYPE);
}//class WriteState
