/*
 * Holds the external variables a compiled query declares and, for each execution, the values bound
 * to them. The ScopedVariableMap constructor builds a template. Each declaration goes into
 * m_expected at its own index, and every bit of m_vector is set to mean "unbound". load copies the
 * template, sharing m_expected, copying the bit vector and creating a fresh m_bound. populate then
 * matches the query context's bindings to the expected variables by QName, clears each matched
 * bit, and reports every bit still set as an unbound variable. get searches m_bound, so it relies
 * on an instance returned by load.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.compile.ExternalVariableExpression;
import com.drabenix.xquery.compile.ScopedVariableMap;
import com.drabenix.xquery.compile.prolog.PrologVariable;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.ExternalVariableFactory;

import java.util.Iterator;

public final class ExternalVariables {
    //
    // Members

    /**
     * <b>Invariants</b>
     * <ul>
     * <il> Not <code>null</code>.</il>
     * </ul>
     *
     */
    private ExternalVariable[] m_expected;
    /**
     * <b>Invariants</b>
     * <ul>
     * <il> List order same as m_expected, parallel to m_expected.</il>
     * </ul>
     */
    private ExternalVariable[] m_bound;
    /**
     * <b>Invariants</b>
     * <ul>
     * <il> Not <code>null</code>.</il>
     * <il> One index corresponding to each index of the expected list.</il>
     * <il> Describes what indexes within the expected list have not yet been bound.</il>
     * </ul>
     */
    private BitVector m_vector;
    
    public ExternalVariables() {
        m_expected = new ExternalVariable[0];
        m_vector = new BitVector(0);
    }
    
    public ExternalVariables(ScopedVariableMap map) {
        m_expected = new ExternalVariable[map.getExternalCount()];
        //Optimization, this is initialized when the query context is passed in.
        m_bound = null;
        // Every index starts marked unbound. The length check avoids calling set(0, -1) when the
        // query has no external variables.
        m_vector = new BitVector(m_expected.length);
        if(m_expected.length > 0){
            m_vector.set(0, m_expected.length - 1);
        }
        
        for (Iterator globals = map.globalsIterator(); globals.hasNext();) {
            PrologVariable var = (PrologVariable) globals.next();
            if(var.isExternal()) {
				ExternalVariableExpression extVarExp = (ExternalVariableExpression) var;
                // Each declaration's getIndex() picks its slot, so those indices must fall within
                // 0 to getExternalCount()-1.
                m_expected[extVarExp.getIndex()] = ExternalVariableFactory.create(extVarExp.getName(), extVarExp.getSequenceType());
            }
        }
    }
    
    private ExternalVariables(ExternalVariables orig){
        // m_expected is shared, but the vector is copied so the template keeps all bits set for
        // the next load.
        m_expected = orig.m_expected;
        m_bound = new ExternalVariable[m_expected.length];
        m_vector = orig.m_vector.copy();
    }
    
    
    public final ExternalVariables load(DynamicContext context, QueryContext queryContext) throws TLException {
        return new ExternalVariables(this).populate(context, queryContext);
    }

    public final ExternalVariable get(QName name) {
        ExternalVariable var = null;
        // Names are compared by identity first, then by equals. The result is null when no bound
        // name matches.
        for(int i = 0; i < m_bound.length; i++) {
            QName qn = m_bound[i].getName();
            if( qn == name || qn.equals( name )) {
                var = m_bound[i];
                break;
            }
        }
        return var;
    }
    
    /**
     * Free the variables.
     */
    public final void release() {
        // On the template this frees the expected variables; on a loaded copy it frees the bound
        // ones. Each slot is nulled, so a second release call skips those slots.
        ExternalVariable[] binds = m_bound != null ? m_bound : m_expected;
        for (int i = 0; i < binds.length; i++) {
            if( binds[i] != null ) {
                binds[i].release();
                binds[i] = null;
            }
        }
    }
    
    public final ExternalVariable[] getExpected() {
        return m_expected;
    }
    
    public final SequenceType[] getTypes() {
        SequenceType[] types = new SequenceType[m_expected.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = m_expected[i].getType();
		}
		return types;
    }
    
    /**
     * The appended variable's index is marked unbound. A copy that was already loaded keeps its
     * old m_bound length, so variables should be added before load.
     */
    public final void add(ExternalVariable variable) {
        int oldlen = m_expected.length;
        ExternalVariable[] list = new ExternalVariable[oldlen + 1];
        System.arraycopy(m_expected, 0, list, 0, oldlen);
        m_vector.set(oldlen);
        list[oldlen] = variable;
        m_expected = list;
    }
    
    //
    // Private Methods
    
    /**
     * Binds the query context's variables to the expected ones and reports any that remain unbound.
     */
    private ExternalVariables populate(DynamicContext context, QueryContext queryContext) throws TLException {
        assert(m_bound != null);
        for (Iterator bindings = queryContext.getBindings(); bindings.hasNext();) {
            // Each binding is initialised and then copied into every expected slot with the same
            // QName. A later binding with the same name overwrites an earlier one.
            ExternalVariable var = ((ExternalVariable) bindings.next()).init(context, context);
            QName qn = var.getName();
            for( int i = 0; i < m_expected.length; i++){
                QName expectedVar = m_expected[i].getName();
                if( qn == expectedVar || expectedVar.equals(qn)){
                    m_bound[i] = ExternalVariableFactory.create(var.getName(), var.getType(), var.getValue(), !var.getValue().isAtomic());
                    m_vector.unset(i);
                }
            }
        }
        // Example: expected $a and $b, with only $a bound. Bit 1 stays set, so an unbound-variable
        // error is raised naming $b.
        if(m_vector.count() > 0) {
            BitVector.Iterator unmatchedIndexes = m_vector.iterator();
        	for(int index = unmatchedIndexes.next(); index >= 0; index = unmatchedIndexes.next()) {
                context.error(DynamicException.dynamicVariableNotBound(m_expected[index].getName().toString()));
        	}
        }
        return this;
    }
}
