/*
 * Generates bytecode that redirects an expression's output into a SOAPArraySequence tied to a
 * given complex type, passing optional name and item values along. setup creates the local
 * variable for the sequence, preamble sets it to null, and redirect arranges the operand stack
 * before delegating to GeneralRedirect. After that, redirect resets the argument providers.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.validation.ComplexType;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.GeneralRedirect;
import com.drabenix.xquery.webservices.soap.SOAPArraySequence;

public class SOAPArrayRedirect extends GeneralRedirect {
    public SOAPArrayRedirect(XQueryExpression source, ComplexType complexType) {
        super(source, SOAPArraySequence.NEW_INSTANCE);
        m_complexType = complexType;
    }

    public final void setNameArgument(Provider name) {
        m_nameArgument = name;
    }

    public final void setItemArgument(Provider name) {
        m_itemArgument = name;
    }

    public final void setup(CompilerCache cache) {
        super.setup(cache);
        m_sequenceVar = VarReference.create(SOAPArraySequence.CLASS, cache);
    }

    public final ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream code) {
        code.push(null);
        code.store(m_sequenceVar);
        return super.preamble(cache, code);
    }

    /**
     * Moves the two just-pushed values below the name and item operands already on the stack, then
     * pushes null for each missing one. The stack therefore always ends as sequence, dynamic
     * index, name, item, type id. For example, with only a name, the stack name, seq, idx becomes
     * seq, idx, name after dup2X1 and pop2, and then null is pushed.
     */
    protected void redirect(CompilerCache cache, ByteCodeOutputStream code) {
        code.load(m_sequenceVar);
        code.load(XQueryClassInstance.DYNAMIC_INDEX);
        if (m_itemArgument != null) {
            // An item argument is handled only together with a name argument.
            assert m_nameArgument != null;
            code.dup2X2();
            code.pop2();
        } else if (m_nameArgument != null) {
            code.dup2X1();
            code.pop2();
            code.push(null);
        } else {
            code.push(null);
            code.push(null);
        }
        code.push(m_complexType.getUniqueId());
        super.redirect(cache, code);
        if (m_nameArgument != null)
            m_nameArgument.reset(cache, code);
        if (m_itemArgument != null)
            m_itemArgument.reset(cache, code);
    }
    private final ComplexType m_complexType;
    private Provider m_nameArgument;
    private Provider m_itemArgument;
    private VarReference m_sequenceVar;

}
