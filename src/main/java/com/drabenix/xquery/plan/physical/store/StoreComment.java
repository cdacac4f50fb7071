/*
 * Generates the bytecode that writes a comment node's text to the query output, either from one
 * value or from a provider's sequence of values joined by single spaces. setup decides which
 * per-comment local variables exist, preamble gives them their starting values, and store emits
 * the code. At run time the emitted code calls back into the static checkComment and
 * finalCheckComment to report comment text with two adjacent hyphens or a trailing hyphen. For a
 * sequence, the hyphen state is an int kept in a local variable and passed from one piece to the
 * next.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreComment extends Store
{
    /**
     * Holds the hyphen-matching state, one of the MATCH_ constants, between pieces at run time. It
     * is created only when the provider is not a singleton and the hyphen check is enabled.
     */
    private VarReference m_adjacentHyphenFlag;
    /**
     * Becomes true once one piece has been written, so that every later piece is preceded by a
     * space piece. It exists only for providers that are not singletons.
     */
    private VarReference m_insertSpaceVar;

    
    /**
     * States of checkComment. INITIAL means the last character seen was not a hyphen.
     * SECOND_HYPHEN means it was a hyphen, so another hyphen is an error. ALREADY_FAILED means an
     * error was reported and non-hyphen characters no longer reset the state.
     */
    private static final int MATCH_INITIAL = 0;
    private static final int MATCH_SECOND_HYPHEN = 1;
    private static final int MATCH_ALREADY_FAILED = 2;

    
    private static final ClassInfo CLASS = new ClassInfo(StoreComment.class);
    /**
     * Describes the static checkComment and finalCheckComment so the generated code can invoke
     * them. The parameter and return types must match the Java signatures below.
     */
    private static final MethodInfo CHECK_COMMENT = new MethodInfo(CLASS, "checkComment", new Class[] {
            CharArrayReference.class, QueryRuntime.class, String.class, Integer.TYPE, Boolean.TYPE}, Integer.TYPE);
    private static final MethodInfo FINAL_CHECK_COMMENT = new MethodInfo(CLASS, "finalCheckComment", new Class[] {
            QueryRuntime.class, String.class, Integer.TYPE }, Void.TYPE);

    /** Creates a new instance of StoreComment */
    public StoreComment(XQueryExpression expr, Provider provider)
    {
        super(expr, provider, true);
    }
    
    public void render(QNameTable qnames, OutputSequence out, int depth) throws TLException
    {
        out.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qnames.get("http://www.rainingdata.com/xquery/physical-plan", "store-comment"),
            depth,
            null,
            false
        );
    }

    public final short getStackUsage()
    {
        return 64;
    }

    public final short getStackNetUsage()
    {
        return 0;
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bc)
    {
        // Either variable may be null, because setup creates them only for providers that are not
        // singletons. Each comment starts at MATCH_INITIAL, with no pending hyphen, and with no
        // leading space.
        if (m_adjacentHyphenFlag != null)
        {
            bc.push(MATCH_INITIAL);
            bc.store(m_adjacentHyphenFlag);
        }
        if (m_insertSpaceVar != null)
        {
            bc.push(false);
            bc.store(m_insertSpaceVar);
        }
        return super.preamble(cache, bc);
    }

    public void setup(CompilerCache cache)
    {
        super.setup(cache);
        if (!m_provider.isSingleton())
            m_insertSpaceVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        // A singleton needs no state variable, because its one value is checked in a single call
        // with the final flag set.
        if (checkCommentForAdjacentHyphens() && !m_provider.isSingleton())
        {
            m_adjacentHyphenFlag = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
            cache.addInitializer(this);
        }
    }

    public ByteCodeOutputStream store(CompilerCache cache, ByteCodeOutputStream bc)
    {
        final boolean adjacentHyphenCheck = checkCommentForAdjacentHyphens();
        if (m_insertSpaceVar != null || m_adjacentHyphenFlag != null)
        {
            cache.addInitializer(this);
        }
        if (m_provider.isSingleton())
        {
            if (adjacentHyphenCheck)
            {
                // The value is duplicated because checkComment consumes one copy and its returned
                // state is popped. Because the final flag is true, a trailing hyphen is reported
                // in the same call.
                bc.write(ByteCodeOutputStream.DUP);
                bc.load(XQueryClassInstance.DYNAMIC_INDEX);
                bc.push(getLexicalForm());
                bc.push(0); // initial state
                bc.push(true); // final state!
                bc.invoke(CHECK_COMMENT);
                bc.write(ByteCodeOutputStream.POP);
            }
            // Rearranges the stack from [value] to [output, node counter, value, depth, complete],
            // the argument order that STORE_COMMENT takes.
            bc.load(XQueryClassInstance.OUTPUT_INDEX);
            bc.write(ByteCodeOutputStream.SWAP);
            cache.pushNodeCounter(bc);
            bc.write(ByteCodeOutputStream.SWAP);
            cache.pushDepth(bc);
            bc.push(isComplete());
            bc.invoke(XMLIO.STORE_COMMENT);
        }
        else
        {
            // A zero on top of the stack ends the loop by jumping to the closing code at isNull.
            // Otherwise an item lies below it.
            bc.write(ByteCodeOutputStream.IFEQ);
            final int isNull = bc.leap();
            // m_insertSpaceVar is false entering this code and true exiting this code
            bc.load(m_insertSpaceVar);
            // Skips the separator for the first piece. Each later piece gets a non-final space
            // piece written before it, so items a and b produce the text "a b".
            bc.write(ByteCodeOutputStream.IFEQ);
            final int doSpace = bc.leap();
            // m_insertSpaceVar was true entering this code
            bc.load(XQueryClassInstance.OUTPUT_INDEX);
            cache.pushNodeCounter(bc);
            bc.getStatic(DynamicUtility.SPACE_FIELD);
            cache.pushDepth(bc);
            bc.push(false);            
            bc.invoke(XMLIO.STORE_COMMENT);
            bc.land(doSpace);
            // This is set after the optional separator, so every following item is preceded by a
            // space.
            bc.push(true);
            bc.store(m_insertSpaceVar);
            // Converts the item to its typed value before it is checked and written as comment
            // text.
            bc.invoke(XMLTypes.GET_TYPED_VALUE);
            if (adjacentHyphenCheck)
            {
                bc.write(ByteCodeOutputStream.DUP);
                bc.load(XQueryClassInstance.DYNAMIC_INDEX);
                bc.push(getLexicalForm());
                bc.load(m_adjacentHyphenFlag);  // carried in from the previous child (if any)
                bc.push(false); // middle of the comment
                bc.invoke(CHECK_COMMENT);
                // The returned state replaces the stored one, so the next piece continues from
                // where this one ended. For example, a piece ending in '-' leaves
                // MATCH_SECOND_HYPHEN.
                bc.store(m_adjacentHyphenFlag);
            }
            bc.load(XQueryClassInstance.OUTPUT_INDEX);
            bc.write(ByteCodeOutputStream.SWAP);
            cache.pushNodeCounter(bc);
            bc.write(ByteCodeOutputStream.SWAP);
            cache.pushDepth(bc);
            bc.push(false);
            bc.invoke(XMLIO.STORE_COMMENT);
            // Jumps back into the provider for the next item; takeControl supplies the branch
            // target.
            bc.write(ByteCodeOutputStream.GOTO);
            m_provider.takeControl(bc);
            bc.land(isNull);
            // m_insertSpaceVar is false exiting this code
            bc.write(ByteCodeOutputStream.POP);
            if (adjacentHyphenCheck)
            {
                // Only a complete comment gets the end check. finalCheckComment reports an error
                // when the last character of the last checked piece was a hyphen.
                if (isComplete())
                {
                    bc.load(XQueryClassInstance.DYNAMIC_INDEX);
                    bc.push(getLexicalForm());
                    bc.load(m_adjacentHyphenFlag);
                    bc.invoke(FINAL_CHECK_COMMENT);
                }
            }
            bc.load(XQueryClassInstance.OUTPUT_INDEX);
            cache.pushNodeCounter(bc);
            // The closing piece is empty text for a complete comment and a space otherwise, and it
            // carries the complete flag to STORE_COMMENT.
            bc.getStatic(isComplete() ? DynamicUtility.EMPTY_FIELD : DynamicUtility.SPACE_FIELD);
            cache.pushDepth(bc);
            bc.push(isComplete());
            bc.invoke(XMLIO.STORE_COMMENT);
            if (adjacentHyphenCheck)
            {
                // Resets both variables so that a later run of this loop starts a new comment from
                // the initial state.
                bc.push(MATCH_INITIAL);
                bc.store(m_adjacentHyphenFlag);
            }
            bc.push(false);
            bc.store(m_insertSpaceVar);
        }
        return bc;
    }

    protected final int getNodeType()
    {
        return 8; // comment node
    }

    /**
     * Reports a comment whose checked text ends in a hyphen, which would end as "--->". The
     * generated loop calls it once, after the last piece.
     */
    public static void finalCheckComment(QueryRuntime runtime, String originalText, int state)
        throws TLException
    {
        if (state == MATCH_SECOND_HYPHEN)
            runtime.error(DynamicException.commentWithAdjacentHyphens(originalText, "--->"));
    }
    
    /**
     * Scans one piece of comment text, starting from the given state, and returns the state after
     * its last character. Traced from MATCH_INITIAL, "a-b" goes 0, 1, 0 and returns 0. "a--"
     * reaches 1 on the first hyphen, then reports an error on the second hyphen and moves to
     * MATCH_ALREADY_FAILED. With finalText true, a state of MATCH_SECOND_HYPHEN at the end is also
     * reported, and the result is reset to MATCH_INITIAL.
     */
    public static int checkComment(CharArrayReference text, QueryRuntime runtime, String originalText, int status, boolean finalText) throws TLException
    {
        final int len = text.length();
        for (int i = 0; i < len; ++i)
        {
            if (text.charAt(i) == '-')
            {
                if (status == MATCH_SECOND_HYPHEN)
                {
                    runtime.error(DynamicException.commentWithAdjacentHyphens(originalText, text.toString()));
                    status = MATCH_ALREADY_FAILED;  // to suppress other errors
                }
                else
                {
                    status = MATCH_SECOND_HYPHEN;
                }
            }
            else
            {
                // After a failure, non-hyphen characters leave the state at MATCH_ALREADY_FAILED
                // instead of resetting it to MATCH_INITIAL.
                if (status != MATCH_ALREADY_FAILED)
                    status = MATCH_INITIAL;
            }
        }
        if (finalText)
        {
            if (status == MATCH_SECOND_HYPHEN)
                runtime.error(DynamicException.commentWithAdjacentHyphens(originalText, text.toString()));
            status = MATCH_INITIAL;
        }
        return status;
    }

    private boolean checkCommentForAdjacentHyphens()
    {
        // The check is off under the Nov2003 static context and when the provider's disposition is
        // 'c'.
        return !StaticContext.isNov2003() && m_provider.getDisposition() != 'c';
    }
}
