/*
 * Reads the function descriptor as a stream of element and attribute callbacks and builds
 * FunctionDescriptor objects, which it registers with the registry. Each open part is closed only
 * when a later part begins: a new element ends any pending argument, and a new function or
 * arguments element also ends the open signature and function. finish(), on document end or
 * completion, closes whatever is still open. Each attribute is read according to the local name of
 * the most recent element, and every namespace declaration becomes a global prefix mapping used to
 * parse the type names.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.SequenceTypeParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the descriptor of the functions a registry holds (xquery_functions.xml) and registers one
 * FunctionDescriptor per function:
 * <pre>
 * &lt;functions namespace prefix&gt;
 *   &lt;function name helper? implementor? implementation? implicit? deterministic?&gt;
 *     &lt;arguments returns variadic?&gt;   (one per signature)
 *       &lt;argument name type/&gt;
 * </pre>
 * A helper is a compile.functions class whose getInstance() serves as the simplifier,
 * transformer, composer and decorator it implements; an implementor is a dynamic class. As in the
 * module descriptors, a signature or function ends when the next one starts or the document ends.
 */
class FunctionParser extends AbstractOutputSequence
{
    /**
     * qualify() puts these packages in front of short helper and implementor names; a name that
     * already starts with "com." is used as written.
     */
    private static final String HELPER_PACKAGE = "com.drabenix.xquery.compile.functions.";
    private static final String IMPLEMENTOR_PACKAGE = "com.drabenix.xquery.dynamic.";

    private final QueryRuntime m_context;
    private final FunctionRegistry m_registry;
    /** Prefixes of the type names: xs, xdt and those the descriptor declares. */
    private final PrefixMapping m_prefixes = new PrefixMapping();

    /**
     * The namespace and prefix come from the functions element and apply to every function name
     * read after them; m_element is the local name of the latest element and decides how
     * storeAttribute reads each attribute.
     */
    private CharArrayReference m_namespace;
    private CharArrayReference m_prefix;
    private String m_element;

    /**
     * Null before the first function element and again after endFunction has registered the
     * function.
     */
    private FunctionDescriptor m_function;

    /**
     * State of the open arguments element (whether one is open, its return type text and its
     * variadic flag), read and reset by endSignature.
     */
    private boolean m_inSignature;
    private CharArrayReference m_returns;
    private boolean m_variadic;
    private final List<SequenceType> m_arguments = new ArrayList<SequenceType>();

    /**
     * Name and type text of the current argument element, which endArgument turns into a
     * SequenceType.
     */
    private CharArrayReference m_argumentName;
    private CharArrayReference m_argumentType;

    FunctionParser(QueryRuntime context, FunctionRegistry registry)
    {
        assert context != null : "FunctionParser(): context is null.";
        assert registry != null : "FunctionParser(): registry is null.";
        m_context = context;
        m_registry = registry;
        // xs and xdt are mapped in advance, so argument and return types can use them without the
        // descriptor declaring them.
        m_prefixes.addGlobalMapping(Namespaces.XS_PREFIX, Namespaces.XS_URI);
        m_prefixes.addGlobalMapping(Namespaces.XDT_PREFIX, Namespaces.XDT_URI);
    }

    @Override
    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        // A null prefix is passed through for a default namespace declaration; copies are kept
        // because the mapping is used long after this call returns.
        m_prefixes.addGlobalMapping(prefix != null ? prefix.copy(true) : null, uri.copy(true));
    }

    @Override
    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // Any new element ends the previous argument element, so an argument's type is added only
        // after all of its attributes have arrived.
        endArgument();
        m_element = name.getLocalName().toString();
        if (m_element.equals("function")) {
            endSignature();
            endFunction();
            m_function = new FunctionDescriptor();
            // Every function starts out deterministic; a deterministic attribute can clear the
            // flag.
            m_function.markDeterminism(true);
        }
        else if (m_element.equals("arguments")) {
            endSignature();
            m_inSignature = true;
            // A signature with no variadic attribute is not variadic, and its returns attribute
            // must be read from this element.
            m_returns = null;
            m_variadic = false;
        }
    }

    @Override
    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        // Attributes that arrive before the first element or after finish() has cleared m_element
        // are ignored, and so are null values.
        if (m_element == null || value == null) {
            return;
        }
        final String attribute = name.getLocalName().toString();
        // Most attributes use the trimmed string; returns, and an argument's name and type, keep
        // copies of the raw reference instead.
        final String text = value.toString().trim();
        if (m_element.equals("functions")) {
            if (attribute.equals("namespace")) {
                m_namespace = new CharString(text);
            }
            else if (attribute.equals("prefix")) {
                m_prefix = new CharString(text);
                // When no namespace attribute has come yet, the namespace is the one StaticContext
                // gives as the default for the prefix; a namespace attribute read after this still
                // overwrites it.
                if (m_namespace == null) {
                    m_namespace = com.drabenix.xquery.compile.StaticContext.getDefaultNamespace(m_prefix);
                }
            }
        }
        else if (m_element.equals("function")) {
            if (attribute.equals("name")) {
                // The name takes the namespace and prefix as they stand at this moment, so the
                // functions element's attributes must come before any function.
                m_function.setName(m_prefix, new QName(m_namespace, new CharString(text)));
            }
            else if (attribute.equals("helper")) {
                // The helper class must have a public static getInstance(); if it does not,
                // loading stops with IllegalStateException.
                setHelper(newInstance(qualify(text, HELPER_PACKAGE)));
            }
            else if (attribute.equals("implementor")) {
                try {
                    // A missing class stops the whole descriptor load with IllegalStateException.
                    m_function.setImplementor(Class.forName(qualify(text, IMPLEMENTOR_PACKAGE)));
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException("FunctionParser: no class " + text, e);
                }
            }
            else if (attribute.equals("implementation")) {
                m_function.setImplementation(text);
            }
            else if (attribute.equals("implicit")) {
                // Any value other than exactly "true" after trimming means false; the same holds
                // for deterministic and variadic.
                m_function.setAcceptsImplicit(text.equals("true"));
            }
            else if (attribute.equals("deterministic")) {
                m_function.markDeterminism(text.equals("true"));
            }
        }
        else if (m_element.equals("arguments")) {
            if (attribute.equals("returns")) {
                m_returns = value.copy(true);
            }
            else if (attribute.equals("variadic")) {
                m_variadic = text.equals("true");
            }
        }
        else if (m_element.equals("argument")) {
            if (attribute.equals("name")) {
                m_argumentName = value.copy(true);
            }
            else if (attribute.equals("type")) {
                m_argumentType = value.copy(true);
            }
        }
    }

    @Override
    public void endDocument() throws TLException
    {
        // Both end events run finish(), and a second run does nothing: each end step checks its
        // own state first and then resets it.
        finish();
    }

    @Override
    public void setComplete() throws TLException
    {
        finish();
    }

    private void finish() throws TLException
    {
        endArgument();
        endSignature();
        endFunction();
        m_element = null;
    }

    private void endArgument() throws TLException
    {
        // An argument without a type attribute is dropped, even if it has a name; the alias is the
        // name, or null when there is none.
        if (m_argumentType != null) {
            final SequenceType type = toType(m_argumentType);
            type.setAlias(m_argumentName);
            m_arguments.add(type);
        }
        m_argumentName = null;
        m_argumentType = null;
    }

    private void endSignature() throws TLException
    {
        if (m_inSignature && m_function != null) {
            assert m_returns != null : "FunctionParser::endSignature(): arguments without returns.";
            if (m_variadic) {
                // A trailing null marks the last argument as repeating.
                m_arguments.add(null);
            }
            // For example, a variadic signature whose arguments are xs:string and xs:integer is
            // registered as the array [xs:string, xs:integer, null], together with its return
            // type.
            m_function.addArgumentTypes(toType(m_returns), m_arguments.toArray(new SequenceType[m_arguments.size()]));
        }
        // The argument list is cleared even when no function is open, so arguments outside a
        // function never reach the next signature.
        m_inSignature = false;
        m_arguments.clear();
    }

    private void endFunction()
    {
        if (m_function != null) {
            assert m_function.getName() != null : "FunctionParser::endFunction(): function without name.";
            // register is called with replace false, so if a name is registered twice the first
            // descriptor stays; in the registry, xquery_functions.xml is loaded before
            // tig_functions.xml.
            m_registry.register(m_function, false);
            m_function = null;
        }
    }

    /**
     * Sets each role the helper's class implements.
     */
    private void setHelper(Object helper)
    {
        // The checks are independent of each other, so one helper object can fill several roles.
        if (helper instanceof Simplifier) {
            m_function.setSimplifier((Simplifier) helper);
        }
        if (helper instanceof Transformer) {
            m_function.setTransformer((Transformer) helper);
        }
        if (helper instanceof Composer) {
            m_function.setComposer((Composer) helper);
        }
        if (helper instanceof Decorator) {
            m_function.setDecorator((Decorator) helper);
        }
    }

    private SequenceType toType(CharArrayReference lexical) throws TLException
    {
        // Types are resolved against the runtime's in-scope schemas and name table, using the
        // prefixes gathered here.
        return SequenceTypeParser.parse(m_context.getInScopeSchemas(), m_context.getNameTable(), m_prefixes, lexical);
    }

    private static String qualify(String className, String defaultPackage)
    {
        // For example, the helper "Abc" becomes com.drabenix.xquery.compile.functions.Abc, while
        // "com.drabenix.x.Abc" is used unchanged.
        return className.startsWith("com.") ? className : defaultPackage + className;
    }

    /**
     * Returns the getInstance() singleton of the named class.
     */
    private static Object newInstance(String className)
    {
        try {
            // getMethod finds only public methods, and invoke(null) works only if getInstance is
            // static.
            return Class.forName(className).getMethod("getInstance").invoke(null);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FunctionParser: cannot get the instance of " + className, e);
        }
    }
}
