/*
 * Represents a global variable declared in the prolog while it is being compiled. The constructor
 * resolves the variable's name, wraps its bound sequence, type and declaration order in a
 * VariableDefinition registered with the StaticContext singleton, and checks the name against a
 * library module's target namespace. resolveAndBind later resolves the type and name again and
 * records the binding. resolve enforces declaration order in strict mode and then compiles.
 * compile runs setBase, inline and simplify on the bound sequence once, and uses the shared prolog
 * item set to catch cycles. getProvider turns the backing definition into a plan provider.
 */
package com.drabenix.xquery.compile.prolog;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.AbstractVariable;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.GlobalVariableProvider;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.Set;

public class GlobalVariable extends AbstractVariable implements PrologVariable
{
    /**
     * Source text of the declaration; in this class it is used only to label the namespace
     * mismatch error.
     */
    private final XQueryExpression  m_lexical;
    /**
     * The name as written, kept so that resolveAndBind can resolve it again against the static
     * context in force at that call.
     */
    private final XSQName           m_unresolved;
    private SequenceType            m_explicitType;
    private VariableDefinition      m_backingVariableDef;
    /**
     * Set by the first compile so that later calls skip reworking the bound sequence.
     */
    private boolean                 m_isCompiled;
    private Sequence                m_boundSequence;
    private QName                   m_variableName;
    private MetaReferenceSet        m_metaReferenceSet;
    /**
     * Declaration position, which resolve compares with the current prolog item's order in strict
     * mode.
     */
    private int                     m_order;

    public GlobalVariable(XQueryExpression lexical,
                           XSQName name,
                           Sequence boundSequence,
                           int order)
                                         throws TLException
    {
        // Without a declared type, the type defaults to ImmutableSequenceType.ITEM_STAR.
        this(lexical,
             name,
             boundSequence,
             ImmutableSequenceType.ITEM_STAR,
             order);
    }

    public GlobalVariable(XQueryExpression lexical,
                          XSQName name,
                          Sequence boundSequence,
                          SequenceType explicitType,
                          int order)
                                        throws TLException
    {
        assert(name != null);
        assert(explicitType != null);

        m_lexical = lexical;
        m_unresolved = name;
        m_explicitType = explicitType;
        m_boundSequence = boundSequence;
        m_order = order;
       
        StaticContext mgr = StaticContext.getInstance();
        // The name must be resolved before the backing definition is built and before
        // checkTargetNamespace runs, because that method reads the name's namespace URI.
        m_variableName = mgr.resolve(m_unresolved, true);
        m_backingVariableDef = new VariableDefinition(
            mgr.getArtifact(),           
            this.getName(),              // This function may return a new value each Call
            this.getBoundSequence(),     // This function may return a new value each Call
            this.getExplicitType(),      // This function may return a new value each Call
            this.m_order);

        // add the backingVariableDefinition to the list...
        mgr.addVariableDefinition(m_backingVariableDef);

        checkTargetNamespace();
    }

    @Override
    public Provider getProvider() {
        // Builds a new provider on each call: the lexical name, implementor and implementation
        // come from the backing definition, and the type and name come from this variable's
        // current fields.
        return new GlobalVariableProvider(
            this.m_backingVariableDef.getLexicalName(),
            this.m_backingVariableDef.getImplementor(),
            this.m_backingVariableDef.getImplementation(),
            this.m_explicitType,
            this.getName());
    }

    @Override
    public final SequenceType getExplicitType()
    {
        return m_explicitType;
    }

    @Override
    public QName getName()
    {
        return m_variableName;
    }

    @Override
    public boolean isExternal()
    {
        return false;
    }

    public VariableDefinition getBackingDefinition()
    {
        return m_backingVariableDef;
    }

    @Override
    public boolean isVariable()
    {
        return true;
    }

    @Override
    public int getOrder()
    {
        return m_order;
    }

    @Override
    public void compile() throws TLException
    {
        // detect circular references...
        Set prologItems = StaticContext.getInstance().getPrologItems();
        // The set is shared through StaticContext. Finding this variable already in it means its
        // own bound sequence led back to it during compilation, so a circularity error is reported
        // instead of recursing.
        if(prologItems.contains(this))
        {
            StaticContext.getInstance().error(
                StaticException.circularFunction());
            return;
        }
        
        // Added before the bound sequence is compiled and removed afterwards, so only a reentrant
        // compile of this same variable finds itself in the set.
        prologItems.add(this);

        if(!m_isCompiled)
        {
            // The order matters: setBase prepares the tree with no meta set, meta creation on and
            // an empty context stack, and then inline and simplify each replace the sequence with
            // their result.
            getBoundSequence().setBase(null, true, null, new Stack());
            m_boundSequence = getBoundSequence().inline(null);
            m_boundSequence = getBoundSequence().simplify();
            StaticContext.getInstance().unwindActiveNamespaces(0);
            m_isCompiled = true;
        }

        prologItems.remove(this);
    }

    @Override
    public void resolve() throws TLException
    {
        // if we are in strict mode, detect out of order variables
        StaticContext mgr = StaticContext.getInstance();
        if(mgr.isStrictMode())
        {
            PrologItem currItem = mgr.getCurrentPrologItem();
            // A variable declared after the item now being compiled is treated as unbound. For
            // example, an item with order 2 that refers to a variable with order 5 throws, while
            // order 5 referring to order 2, or two equal orders, goes on to compile.
            if(currItem != null && currItem.getOrder() < m_order)
            {
                throw(StaticException.unboundVariable(getName().toString()));
            }
        }

        // finally compile ourselves
        compile();
    }

    public Sequence getBoundSequence()
    {
        return m_boundSequence;
    }

    @Override
    public boolean isExactlyOne()
    {
        // True only when the declared type's occurrence indicator equals -4.
        return -4 == m_explicitType.getOccurrenceIndicator();
    }

    @Override
    public boolean isInlineable()
    {
        // Inlineable only when the bound sequence is static and already of the declared type;
        // otherwise the backing definition's plan converts it.
        return m_boundSequence.isStatic() && m_boundSequence.getSequenceType().matches(m_explicitType);
    }

    @Override
    public Variable copyVariable()
    {
        // it is a global variable,
        // therefore it is a special case, so
        // return reference to itself
        return this;
    }

    @Override
    public MetaReferenceSet getMetaInfo()
    {
        // Fetched from StaticContext.getVirtualBase on first use and cached after that.
        if(m_metaReferenceSet == null)
        {
            m_metaReferenceSet = StaticContext.getVirtualBase();
        }
        return m_metaReferenceSet;
    }

    public final void resolveAndBind() throws TLException
    {
        StaticContext mgr = StaticContext.getInstance();
        // Replaces the declared type with its resolved form and resolves the name again under the
        // static context current at this call.
        m_explicitType = m_explicitType.resolve();
        m_variableName = mgr.resolve(m_unresolved, true);

        // A binding already present under the resolved name is reported as a redeclaration before
        // this variable is registered as the binding.
        if(mgr.getBinding(getName()) != null)
        {
            mgr.error(StaticException.prologVariableRedeclared(getName().toString()));
        }

        mgr.setBinding(this);
    }

    private void checkTargetNamespace() throws TLException
    {
        StaticContext mgr = StaticContext.getInstance();
        CharArrayReference moduleNamespace = mgr.getModuleNamespace();

        // we are a library module and we must check the target namespace
        if(moduleNamespace != null)
        {
            CharArrayReference variableNamespace = m_variableName.getNamespaceURI();
            // A name with no namespace fails the check in the same way as a name with a different
            // namespace.
            if(variableNamespace == null ||
               !variableNamespace.equals(moduleNamespace))
            {
                mgr.error(
                    StaticException.moduleNamespaceMismatch(
                        m_lexical.toString()));
            }
        }
    }
}
