/*
 * End marker of a reorder begun by a BeginReorder, rendered as an empty end-reorder element. Its
 * generated code loads the output object, casts it to AbstractSortTable and invokes ORDER, then
 * continues with the inherited redirect rendering. end() marks the same output complete, closeText
 * emits nothing, and the step declares a peak stack use of 2 with no net change.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.orderby.AbstractSortTable;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;

public class EndReorder extends CacheEndRedirect {
    private static final CharArrayReference LOCAL_NAME = new CharString("end-reorder");

    public EndReorder(XQueryExpression context, BeginReorder reorder) {
        super(context, reorder);
    }

    //
    // Renderable
    //

    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
        outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }

    //
    // AbstractProvider
    //

    public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream generator) {
        // ORDER runs before the base rendering, so the inherited end-of-redirect code follows the
        // ordering call.
        generator.load(XQueryClassInstance.OUTPUT_INDEX);
        generator.checkCast(getLexicalForm(), AbstractSortTable.CLASS);
        generator.invoke(AbstractSortTable.ORDER);
        return super.render(cache, generator);
    }

    //
    // CacheEndRedirect
    //

    protected void closeText(CompilerCache cache, ByteCodeOutputStream generator) {
    }

    /**
     * Peak of two operand-stack slots, with the stack left as it was found.
     */
    public final short getStackUsage() {
        return 2;
    }

    public final short getStackNetUsage() {
        return 0;
    }

    //
    // AbstractMarker
    //

    protected void end(CompilerCache cache, ByteCodeOutputStream generator) {
        // Marks the output object complete through XMLIO.SET_COMPLETE.
        generator.load(XQueryClassInstance.OUTPUT_INDEX);
        generator.invoke(XMLIO.SET_COMPLETE);
    }
}
