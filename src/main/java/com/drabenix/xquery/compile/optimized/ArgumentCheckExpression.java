/*
 * Wraps a function argument or return value in a cast that checks it against a declared
 * SequenceType. simplify and getSequenceType defer to the base cast, and atomization is suppressed
 * when the declared type is a node type. translate always translates the wrapped m_cast first. It
 * adds an ArgumentCheck provider only when isCheckRequired finds that the input's static type does
 * not already satisfy the declared type. If the parent needs atomized values that the inner cast
 * did not produce, a Consume step and an indirect provider follow the check unless the inner
 * result is cached.
 */
package com.drabenix.xquery.compile.optimized;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.ArgumentCheck;

public class ArgumentCheckExpression extends CastExpression {

    private final XQueryExpression m_functionLexical;
    
    private final SequenceType m_argumentType;
    
    /**
     * Passed to ArgumentCheck so a failing check can tell a return value apart from an argument.
     */
    private final boolean m_isReturnValue;
    
    public ArgumentCheckExpression(SequenceType argType, Sequence argument, 
            XQueryExpression functionLexical, XQueryExpression lexicalValue, boolean isReturnValue) {
        super(lexicalValue, false, argType, argument, true);
        m_functionLexical = functionLexical;
        m_argumentType = argType;
        m_isReturnValue = isReturnValue;
    }
    
    protected ArgumentCheckExpression(ArgumentCheckExpression other)
    throws TLException {
        super(other);
        m_argumentType = other.m_argumentType;
        m_functionLexical = other.m_functionLexical;
        m_isReturnValue = other.m_isReturnValue;
    }
    
    public boolean is(int property) {
        switch (property) {
        case 13:
            // For property 13 this wrapper also reports true whenever a runtime check will be
            // emitted, even if the base cast would not.
            return super.is(property) || isCheckRequired();
        }
        return super.is(property);
    }
    
    public final Sequence simplify() throws TLException {
        Sequence simplified = super.simplify();
        // Atomization is requested only when the cast stayed in place and the declared type is not
        // a node type; node-typed arguments keep their nodes.
        if (simplified == this && !m_argumentType.isNode())
            simplified.callFnData();
        return simplified;
    }
    
    public final Provider translate(ExecutionPlan plan, Provider context) throws TLException {
        Provider result = m_cast.translate(plan, context);
        
        // If the static type already fits, no check provider is added and the inner provider is
        // returned unchanged.
        if (!isCheckRequired())
            return result;
        
        Provider check = new ArgumentCheck(
                m_functionLexical,
                getLexicalValue(),
                result,
                m_argumentType,
                m_cast.isFNDataApplied(),
                m_isReturnValue);
        plan.add(check);
        
        if (!m_cast.isFNDataApplied() /* not atomized already */ &&
                isFNDataApplied() /* parent requires atomized result */) {
            // A cached inner result skips the Consume and indirect steps; the check provider is
            // returned directly.
            if (result.isCached())
                return check;
            
            plan.add(new Consume(check, check.isResetRequired()));
            // The indirect provider's last flag is true exactly when the declared type cannot hold
            // more than one item.
            check = check.indirect(
                    getLexicalValue(), 8,
                    check.getType(), !m_argumentType.mayBeMultiple());
            plan.add(check);
        }
        
        return check;
    }
    
    public final SequenceType getSequenceType() {
        SequenceType raw = super.getSequenceType();
        if (m_cast.isFNDataApplied()) {
            // If deriving the atomized type throws, the exception is dropped and the unatomized
            // type is returned.
            try {
                return raw.fnDataSequenceType(StaticContext.getInstance(), m_cast.getLexicalValue());
            }
            catch (TLException e) {}
        }
        return raw;
    }
    
    public Sequence copy() throws TLException {
        return new ArgumentCheckExpression(this);
    }
    
    @Override
    protected void delegateFnData() throws TLException {
        // Same node-type rule as in simplify: fn:data is never delegated for node-typed arguments.
        if (!m_argumentType.isNode())
            super.delegateFnData(); 
    }
    
    protected SequenceType getCastType() {
        return m_argumentType;
    }
    
    protected void illegalTreat() {
    }
    
    private boolean isCheckRequired() {
        // A check is needed when the input is untyped, when its type does not match the declared
        // type, or when AnalysisTools reports that their occurrence indicators need a runtime
        // test; any one condition is enough.
        SequenceType inputType = m_cast.getSequenceType();
        return inputType.isUntyped() || 
            !inputType.matches(m_argumentType) || 
            AnalysisTools.occurrenceRequiresCheck(inputType, m_argumentType);
    }

}
