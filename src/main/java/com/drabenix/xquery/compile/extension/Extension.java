package com.drabenix.xquery.compile.extension;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension to an expression used to notate non-xquery information.
 * An extension has both an underlying expression, and an extra expression
 * that represents the value of the extension's notation.  Support for notation
 * extensions must be activated on a per expression basis by using these factory
 * classes.
 */
public abstract class Extension
    extends Expression
{
    // attributes:

    private static final Map<QName, ExtensionFactory>
    EXTENSIONS = new HashMap<QName, ExtensionFactory>();

    private int m_classId;
    private Sequence m_expression;


    /**
     * Constructor.
     *
     * @param source Original textual representation (next to this object).
     */
    protected Extension(final XQueryExpression source)
    {
        super(source);
    }

    /**
     * Copy constructor.
     *
     * @param orig Extension to copy.
     */
    protected Extension(final Extension orig)
        throws TLException
    {
        super(orig);
        m_classId = orig.m_classId;
        // A missing wrapped expression stays null in the copy; a present one is deep-copied.
        m_expression =
            orig.m_expression != null ?
            orig.m_expression.copy() : null;
    }


    /**
     * Accessor method.
     *
     * @return a unique value used by the query plan to identify this expression.
     */
    public final int getClassId()
    {
        return m_classId;
    }

    /**
     * Returns an informative flag.
     *
     * @return false as expressions are never static if the extension is not supported and outside
     *         of the scope of a CONTEXT statement.
     */
    public final boolean isStatic()
    {
        return false;
    }

    // Sequence implementations:

    public final void setBase(final MetaReferenceSet baseSet,
                              final boolean singleton,
                              final SchemaDefinition genericSchema,
                              final Stack tempStack)
        throws TLException
    {
        // Each operation is applied to the wrapped expression first and then to the matching *Impl
        // hook, so the hooks run after the wrapped expression has been processed.
        if (m_expression != null) {
            m_expression.setBase(baseSet, singleton, genericSchema, tempStack);
        }
        setBaseImpl(baseSet, singleton, genericSchema, tempStack);
    }

    public final Sequence simplify()
        throws TLException
    {
        if (m_expression != null) {
            m_expression = m_expression.simplify();
            // The extension takes the sequence type of its simplified wrapped expression, or EMPTY
            // when there is none.
            setSequenceType(m_expression.getSequenceType());
        } else {
            setSequenceType(SequenceType.EMPTY);
        }
        return simplifyImpl();
    }

    public final void setIsUnordered(final boolean unordered)
    {
        if (m_expression != null) m_expression.setIsUnordered(unordered);
        setIsUnorderedImpl(unordered);
    }

    public final Sequence inline(final MetaReferenceSet live)
        throws TLException
    {
        if (m_expression != null) m_expression = m_expression.inline(live);
        return inlineImpl(live);
    }

    public boolean is(final int type)
    {
        boolean value = true;

        switch(type) {
        // 17 is the type tag that associate() checks to find nested extensions.
        case 17: // extension expression
            break;

        default:
            value = false;
            break;
        }

        return value;
    }


    /**
     * Returns a static instance of the extension to use with the specified QName.
     *
     * @param name QName used to look up an extension.
     * @return an instance of this object if one exists.
     *         <var>null</var> otherwise.
     */
    public static ExtensionFactory getInstance(final QName name)
    {
        return EXTENSIONS.get(name);
    }

    /**
     * This method allows the developer to register new extensions
     * with the expression.
     *
     * @param name Fully qualified name of the extension.
     * @param ext Extension to be handled.
     */
    public static void register(final QName name, final ExtensionFactory ext)
    {
        // Registering a name again replaces the factory and gives it a new class id. The map is
        // not synchronized, so registration should finish before any concurrent lookups.
        EXTENSIONS.put(name, ext);
        ext.m_classId = Expression.getUniqueClassId();
    }


    /**
     * Adds the provided expression to this one's.
     *
     * @param expression Expression to associate.
     * @return Extension Versionof the base expression that maintains facts about original
     *         notation.
     */
    public Extension associate(final Sequence expression)
    {
        // When the wrapped expression is itself an extension, the new expression is passed down to
        // the innermost one. Nested extensions therefore keep their order and only the innermost
        // one holds the real expression.
        if (m_expression != null && m_expression.is(17)) {
            ((Extension) m_expression).associate(expression);
        } else {
            m_expression = expression;
        }
        return this;
    }

    /**
     * Accessor.
     *
     * @return expression associated with this one.
     */
    protected final Sequence getExpression()
    {
        return m_expression;
    }


    // Internal implementations:

    protected void setBaseImpl(final MetaReferenceSet baseSet,
                               final boolean singleton,
                               final SchemaDefinition genericSchema,
                               final Stack tempStack)
        throws TLException
    {
        ;
    }

    protected Sequence simplifyImpl()
        throws TLException
    {
        return this;
    }

    protected void setIsUnorderedImpl(final boolean unordered)
    {
        ;
    }

    protected Sequence inlineImpl(final MetaReferenceSet live)
        throws TLException
    {
        return this;
    }

    // Helper methods:

    /**
     * Allows the extension set class identifiers. Not part of the
     * factory interface to disallow users of the factory access to this operation.
     *
     * @param classId New class identifier of this extension.
     * @return this extension.
     */
    private Extension setClassId(final int classId)
    {
        m_classId = classId;
        return this;
    }


    // Helper classes:

    /**
     * Extension factory interface.  Provides an abstract mechanism
     * to create instances of an extension.
     */
    public abstract static class ExtensionFactory
    {
        private int m_classId;


        /**
         * Accessor method.
         *
         * @return a unique value used by the query plan to identify expressions created
         *         by this factory.
         */
        public final int getClassId()
        {
            return m_classId;
        }


        /**
         * Instantiates this extension.
         *
         * @param staticContext Query's static context.
         * @param source Fragment that resolves the extension notation.
         * @param name Name used to identify the extension.
         * @param contents Un-parsed extension contents.
         */
        public abstract Extension create(StaticContext staticContext, XQueryExpression source,
                                         QName name, CharArrayReference contents)
            throws TLException;


        /**
         * Allows the manager to override the class-identifier associated with this extension.
         *
         * @param staticContext Query's static context.
         * @param source Fragment that resolves the extension notation.
         * @param name Name used to identify the extension.
         * @param contents Un-parsed extension contents.
         */
        public final Extension createExtension(final StaticContext staticContext,
                                               final XQueryExpression source, final QName name,
                                               final CharArrayReference contents)
            throws TLException
        {
            // The extension gets its factory's class id, so every extension made by one factory
            // shares the id that register() assigned.
            return create(staticContext, source, name, contents).setClassId(getClassId());
        }
    }
}
