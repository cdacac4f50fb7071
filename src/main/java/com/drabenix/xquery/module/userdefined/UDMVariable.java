package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.AbstractVariable;
import com.drabenix.xquery.compile.ElementExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.prolog.VariableDefinition;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.io.IOException;
import java.io.Writer;

/**
 * This class provides an implementation of a global variable (defined in the prolog) in a
 * module.
 */
public class UDMVariable extends AbstractVariable {

    /** This is the VariableDefinition object contained in the UDM expression for this variable. */
    private VariableDefinition m_backingVariableDefinition;

    /** This is the name of the variable. */
    private QName m_variableName;

    /** This is the return type of the variable. */
    private SequenceType m_returnType;

    /**
     * This is a cached Sequence bound to the return type of the VariableDefinition. This is created
     * so we only create one instance of a BoundSequence per module variable. See the BoundSequence
     * class for further description.
     */
    private Sequence m_boundSequence;

    /** This is the XQueryModule associated with this variable. */
    private XQueryModule m_xqueryModule;

    /**
     * This constructor creates a UDMVariable object which is bound to a VariableDefinition and a
     * XQueryModule.
     * 
     * @param backingVariableDefinition  The VariableDefinition that defines the type and
     *                                   initialization of this variable.
     * @param boundSequence  The value of the variable computed at static binding time.
     * @param module  The XQueryModule containing this variable.
     */
    public UDMVariable(
        VariableDefinition backingVariableDefinition,
        Sequence boundSequence,
        XQueryModule module)
    {
        m_backingVariableDefinition = backingVariableDefinition;
        m_variableName = backingVariableDefinition.getName();
        // An empty argument array is passed because a module variable takes no parameters; the
        // declared type is fixed once here and replaced by its resolved form in resolve().
        m_returnType = backingVariableDefinition.getReturnType( new SequenceType[0] );
        // The wrapper is built once per variable, so every reference to the variable shares the
        // same bound sequence object and reports the declared type rather than the type of the
        // computed value.
        m_boundSequence = new BoundSequence( boundSequence, m_returnType );
        m_xqueryModule = module;
    }

    /**
     * This method does not apply.
     * 
     * @see com.drabenix.xquery.compile.Variable#isExternal()
     */
    public boolean isExternal() {
        return false;
    }

    /**
     * This method returns the bound sequence of a module variable.
     * 
     * @see com.drabenix.xquery.compile.Variable#getBoundSequence()
     */
    public Sequence getBoundSequence() {
        return m_boundSequence;
    }

    /**
     * This method returns true if this variable represents only one value.
     * 
     * @see com.drabenix.xquery.compile.Variable#isExactlyOne()
     */
    public boolean isExactlyOne() {
        // -4 is the occurrence indicator for exactly one item
        return -4 == m_returnType.getOccurrenceIndicator();
    }

    /**
     * This method creates a provider for accessing the bound sequence of this variable.
     * 
     * @see com.drabenix.xquery.compile.Variable#getProvider()
     */
    public Provider getProvider() {
        // A new provider is built on each call, and each one starts as an initial reference; the
        // provider reads the value at run time through the module rather than from the statically
        // bound sequence.
        return new UDMVariableProvider(
            m_backingVariableDefinition.getLexicalName(),
            m_backingVariableDefinition.getImplementor(),
            m_backingVariableDefinition.getImplementation(),
            m_returnType,
            m_variableName,
            m_xqueryModule);
    }

    /**
     * Method to get the QName of the variable.
     * 
     * @see com.drabenix.xquery.compile.Variable#getName()
     */
    public QName getName() {
        return m_variableName;
    }

    /**
     * This method always returns false since we do not want to inline module variables, instead
     * they will be referenced by the UDMVariableProvider.
     * 
     * @see com.drabenix.xquery.compile.Variable#isInlineable()
     */
    public boolean isInlineable() {
        return false;
    }

    /**
     * Method to get a copy of the variable. Currently this returns the same UDMVariable object.
     * 
     * @see com.drabenix.xquery.compile.Variable#copyVariable()
     */
    public Variable copyVariable() {
        // Returning the same instance means copies share the bound sequence and any type replaced
        // by resolve(); nothing in a copy can diverge from the original.
        return this;
    }

    /**
     * This method returns the type of the variable.
     * 
     * @see com.drabenix.xquery.compile.Variable#getType()
     */
    public SequenceType getType() {
        return m_returnType;
    }

    /**
     * This method returns the initializing expression of the variable.
     * 
     * @see com.drabenix.xquery.compile.Variable#getImplementation()
     */
    public CharArrayReference getImplementation() {
        // Index 0 selects the first lexical value of the backing definition as the initializing
        // expression.
        return m_backingVariableDefinition.getLexicalValue(0);
    }

    /**
     * This method attempts to resolve the QName type that is the type of this variable. If there
     * are errors finding the type or in the processing the TLException is thrown.
     * 
     * @throws TLException on type errors.
     */
    @Override
    public void resolve() throws TLException {
        // The resolved type replaces the stored one, but the BoundSequence built in the
        // constructor keeps the type it was given, so getType() and the bound sequence's type can
        // differ after this call.
        m_returnType = m_returnType.resolve();
        QName typeName = m_returnType.getItemType().getTypeName();
        // Only named item types are checked; a null type name, as for a type with no name, passes
        // without lookup, and an unknown name fails with the name in Clark form.
        if ((null != typeName)
            && (null == ItemTypeFactory.lookupType(StaticContext.getInstance(), typeName)) )
        {
            throw TypeException.unknownType(typeName.getClarkForm().toString());
        }
    }

    /**
     * This inner class represents the bound sequence of a variable from a module. It delegates to
     * the underlying sequence while reporting the declared type of the variable as its sequence
     * type, so that every reference to the module variable uses the same bound sequence object.
     */
    class BoundSequence implements Sequence {

        /** This is the sequence containing the value and meta information of a variable. */
        private Sequence m_sequence;

        /** This is the type of the variable. */
        private SequenceType m_returnType;

        /**
         * This constructor creates a BoundSequence object that contains the value of a variable and
         * its return type.
         * 
         * @param boundSequence  The bound sequence containing the value and meta information of
         *                       this variable.
         * @param returnType  The type that this variable represents.
         */
        public BoundSequence(Sequence boundSequence, SequenceType returnType) {
            m_sequence = boundSequence;
            m_returnType = returnType;
        }

        /**
         * This method returns the meta information of the variable. Currently we are just returning
         * a virtual base of the variable.
         * 
         * @see com.drabenix.xquery.compile.Sequence#getMetaInfo()
         */
        public MetaReferenceSet getMetaInfo() {
            // The meta information is always the shared virtual base, never the wrapped sequence's
            // own, so callers cannot reach the variable's initializer through it.
            return StaticContext.getVirtualBase();
        }

        /**
         * This method always returns null.
         * 
         * @see com.drabenix.xquery.compile.Sequence#getVariable()
         */
        public Variable getVariable() {
            // A null return keeps consumers from treating this value as a reference back to a
            // variable.
            return null;
        }

        /**
         * This method returns the class id of the bound sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#getClassId()
         */
        public int getClassId() {
            return m_sequence.getClassId();
        }

        /**
         * This method calls the implementation of fn:data on the value of the variable.
         * 
         * @see com.drabenix.xquery.compile.Sequence#callFnData()
         */
        public void callFnData() throws TLException {
            m_sequence.callFnData();
        }

        /**
         * This method returns the item at a specified index.
         * 
         * @see com.drabenix.xquery.compile.Sequence#itemAt(int)
         */
        public Sequence itemAt(int index) {
            return m_sequence.itemAt(index);
        }

        /**
         * this method returns the number items in the sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#getCount()
         */
        public int getCount() {
            return m_sequence.getCount();
        }

        /**
         * This method returns the type of the sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#getSequenceType()
         */
        public SequenceType getSequenceType() {
            // The declared type is reported here instead of the wrapped sequence's type, which is
            // the point of the wrapper; is() and getBasicType() still delegate to the wrapped
            // value.
            return m_returnType;
        }

        /**
         * This method returns whether or not the sequence is static.
         * 
         * @see com.drabenix.xquery.compile.Sequence#isStatic()
         */
        public boolean isStatic() {
            return m_sequence.isStatic();
        }

        /**
         * This method sets the base of the bound sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#setBase(MetaReferenceSet, boolean,
         *      SchemaDefinition, Stack)
         */
        public void setBase(
            MetaReferenceSet metaInfo,
            boolean isNamespaceContext,
            SchemaDefinition baseURL,
            Stack bindingsStack) throws TLException
        {
            m_sequence.setBase(
                       metaInfo,
                       isNamespaceContext,
                       baseURL,
                       bindingsStack);
        }

        /**
         * This method returns the normalized value from the bound sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#normalize(ElementExpression)
         */
        public boolean normalize(ElementExpression parentElement) throws TLException {
            return m_sequence.normalize(parentElement);
        }

        /**
         * This method returns the simplified value of this variable.
         * 
         * @see com.drabenix.xquery.compile.Sequence#simplify()
         */
        public Sequence simplify() throws TLException {
            // Simplifying unwraps to the underlying sequence, so the declared-type view is lost in
            // the simplified result.
            return m_sequence;
        }

        /**
         * This method returns the effective boolean value of the bound sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#effectiveBooleanValue()
         */
        public LiteralExpression effectiveBooleanValue() throws TLException {
            return m_sequence.effectiveBooleanValue();
        }

        /**
         * This method is ignored.
         * 
         * @see com.drabenix.xquery.compile.Sequence#setIsUnordered(boolean)
         */
        public void setIsUnordered(boolean isUnordered) {
            // Ordering, lexical value and tell() updates are dropped so the shared wrapper is
            // never changed by one reference on behalf of all others.
            return;
        }

        /**
         * This method returns the lexical value of the underlying sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#getLexicalValue()
         */
        public XQueryExpression getLexicalValue() {
            return m_sequence.getLexicalValue();
        }

        /**
         * This method is ignored.
         * 
         * @see com.drabenix.xquery.compile.Sequence#setLexicalValue(XQueryExpression)
         */
        public void setLexicalValue(XQueryExpression lexicalValue) {
            return;
        }

        /**
         * This method returns whether or not the underlying sequence contains a positional test.
         * 
         * @see com.drabenix.xquery.compile.MetaReference#containsPositionTest()
         */
        public boolean containsPositionTest() {
            return m_sequence.containsPositionTest();
        }

        /**
         * This method determines if the type of the sequence is the same as tellType.
         * 
         * @see com.drabenix.xquery.compile.MetaReference#is(int)
         */
        public boolean is(int tellType) {
            return m_sequence.is(tellType);
        }

        /**
         * This method is ignored since this functionality is handled by the BoundSequence's
         * returned sequence type.
         * 
         * @see com.drabenix.xquery.compile.MetaReference#tell(int)
         */
        public void tell(int tellType) {
            return;
        }

        /**
         * This method does not apply to the sequence in a module variable.
         * 
         * @see com.drabenix.xquery.compile.Expression#translate(com.drabenix.xquery.plan.ExecutionPlan,
         *      com.drabenix.xquery.plan.physical.Provider)
         */
        public Provider translate(ExecutionPlan plan, Provider context) throws TLException {
            // Plan-building calls are not expected to reach this wrapper, because the variable is
            // never inlined and is read through UDMVariableProvider; with assertions disabled
            // these return null.
            assert false : "Translate shouldn't be used on the sequence in a module variable.";
            return null;
        }

        /**
         * This method does not apply to the sequence in a module variable.
         * 
         * @see com.drabenix.xquery.compile.Expression#compose(com.drabenix.xquery.plan.ExecutionPlan,
         *      com.drabenix.xquery.plan.physical.Provider)
         */
        public Provider compose(ExecutionPlan plan, Provider var) throws TLException {
            assert false : "Compose shouldn't be used on the sequence in a module variable.";
            return null;
        }

        /**
         * This method does not apply to the sequence in a module variable.
         * 
         * @see com.drabenix.xquery.compile.Expression#select(com.drabenix.xquery.plan.ExecutionPlan,
         *      com.drabenix.xquery.plan.physical.Provider)
         */
        public Provider select(ExecutionPlan plan, Provider condition) throws TLException {
            assert false : "Select shouldn't be used on the sequence in a module variable.";
            return null;
        }

        /**
         * This method does not apply to the sequence in a module variable.
         * 
         * @see com.drabenix.xquery.compile.Expression#restrict(com.drabenix.xquery.plan.ExecutionPlan,
         *      com.drabenix.xquery.plan.physical.Provider, com.drabenix.xquery.plan.physical.Provider,
         *      boolean, boolean)
         */
        public Provider restrict(
            ExecutionPlan plan,
            Provider context,
            Provider test,
            boolean negateTest,
            boolean expressionIsPositional) throws TLException
        {
            assert false : "Restrict shouldn't be used on the sequence in a module variable.";
            return null;
        }

        /**
         * This method returns the input mode of the bound sequence.
         * 
         * @see com.drabenix.xquery.compile.Expression#inputMode(boolean)
         */
        public int inputMode(boolean lookAhead) {
            return m_sequence.inputMode(lookAhead);
        }

        /**
         * This method returns the basic type of the sequence value.
         * 
         * @see com.drabenix.xquery.compile.Expression#getBasicType()
         */
        public int getBasicType() {
            return m_sequence.getBasicType();
        }

        /**
         * This method does not apply to the sequence in a module variable.
         * 
         * @see com.drabenix.xquery.compile.Expression#inline(com.drabenix.xquery.compile.MetaReferenceSet)
         */
        public Sequence inline(MetaReferenceSet meta) throws TLException {
            assert false : "Inline shouldn't be used on the sequence in a module variable.";
            return null;
        }

        /**
         * This method returns a copy of the underlying sequence.
         * 
         * @see com.drabenix.xquery.compile.Expression#copy()
         */
        public Sequence copy() throws TLException {
            // The copy is of the wrapped sequence, not a new BoundSequence, so it carries the
            // value's own type rather than the declared one.
            return m_sequence.copy();
        }

        /**
         * This method returns whether fn:data has been applied to the underlying sequence.
         * 
         * @see com.drabenix.xquery.compile.Expression#isFNDataApplied()
         */
        public boolean isFNDataApplied() {
            return m_sequence.isFNDataApplied();
        }

        /**
         * This method does not apply to the sequence in a module variable.
         * 
         * @see com.drabenix.xquery.compile.Expression#rewrite(java.io.Writer)
         */
        public void rewrite(Writer output) throws IOException {
            assert false : "Rewrite shouldn't be used on the sequence in a module variable.";
        }

        /**
         * This method estimates the size of the value of the sequence.
         * 
         * @see com.drabenix.xquery.compile.Sequence#estimateTotalSize()
         */
        public long estimateTotalSize() {
            return m_sequence.estimateTotalSize();
        }
    }
}
