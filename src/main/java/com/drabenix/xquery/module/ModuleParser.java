/*
 * Turns the event stream of a built-in module's function descriptor into function descriptors and
 * registers them with the module. End tags are not tracked, so state lives in fields rather than a
 * stack, and each start element first closes whatever is still pending. Argument elements collect
 * into m_arguments, and an arguments element or the next function flushes them as one signature. A
 * function start, or the end of input, registers the finished function with the module. Attributes
 * go to whichever element started last, and type names are parsed against the xs prefix plus every
 * prefix the descriptor declares.
 */
package com.drabenix.xquery.module;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.BindingMethods;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.language.SequenceTypeParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the function descriptor of a built-in module and registers its functions with the
 * module:
 * <pre>
 * &lt;functions&gt;
 *   &lt;description&gt;module text&lt;/description&gt;
 *   &lt;function name implementation stateful? composer? decorator? simplifier?&gt;
 *     &lt;arguments returns binding? variadic?&gt;   (one per signature)
 *       &lt;argument name type binding?/&gt;
 * </pre>
 * Elements end implicitly: a signature or function is complete when the next one starts or the
 * document ends.
 */
class ModuleParser extends AbstractOutputSequence
{
    /**
     * Binding name passed to BindingMethods.fetch when a signature or argument has no binding
     * attribute.
     */
    private static final CharArrayReference NO_BINDING = new CharString("none");

    /**
     * Supplies the in-scope schemas and name table used to parse type names.
     */
    private final QueryRuntime m_context;
    /**
     * Supplies the target namespace for function names and receives the description and each
     * finished function; its class is set as the implementor of each function created here.
     */
    private final BuiltInModule m_module;
    /** Prefixes of the type names: xs, and those the descriptor declares. */
    private final PrefixMapping m_prefixes = new PrefixMapping();

    /** Local name of the element the next attributes belong to. */
    private String m_element;
    /** Collects the module description while inside the description element, at that depth. */
    private UnsyncStringBuffer m_description;
    /**
     * Depth of the description element; only text exactly one level below it is kept.
     */
    private int m_descriptionDepth;

    /**
     * Function being built; null before the first function element and again once it has been
     * registered.
     */
    private ModuleFunctionDescriptor m_function;

    /** The signature being read: its return type, binding, arguments and variadic flag. */
    private boolean m_inSignature;
    private CharArrayReference m_returns;
    private CharArrayReference m_binding;
    private boolean m_variadic;
    /**
     * Argument types of the current signature in document order, cleared at every signature end so
     * arguments never carry over into the next signature.
     */
    private final List<SequenceType> m_arguments = new ArrayList<SequenceType>();

    /** The argument being read. */
    private CharArrayReference m_argumentName;
    /**
     * An argument is kept only if it has a type; a name or binding without a type is discarded
     * when the argument ends.
     */
    private CharArrayReference m_argumentType;
    private CharArrayReference m_argumentBinding;

    ModuleParser(QueryRuntime context, BuiltInModule module)
    {
        assert context != null : "ModuleParser(): context is null.";
        assert module != null : "ModuleParser(): module is null.";
        m_context = context;
        m_module = module;
        // The xs prefix is registered up front so built-in type names parse even if the descriptor
        // declares no namespaces.
        m_prefixes.addGlobalMapping(Namespaces.XS_PREFIX, Namespaces.XS_URI);
    }

    @Override
    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        // Depth is ignored: every declaration is added as a global mapping and stays in effect for
        // all type names parsed later, not only inside the declaring element; a null prefix is
        // passed on as null.
        m_prefixes.addGlobalMapping(prefix != null ? prefix.copy(true) : null, uri.copy(true));
    }

    @Override
    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // Any new element ends description collection, even one nested inside it, and completes
        // the previous argument element, since no end event is handled here.
        endDescription();
        endArgument();
        m_element = name.getLocalName().toString();
        if (m_element.equals("function")) {
            // The pending argument was already added by endArgument above, so it joins the
            // signature being closed; the signature must end before the function so it attaches to
            // the old function, not the new one.
            endSignature();
            endFunction();
            m_function = new ModuleFunctionDescriptor(m_module);
            m_function.setImplementor(m_module.getClass());
        }
        else if (m_element.equals("arguments")) {
            endSignature();
            // Fresh signature state; a returns attribute must have been read by the time this
            // signature ends.
            m_inSignature = true;
            m_returns = null;
            m_binding = null;
            m_variadic = false;
            m_arguments.clear();
        }
        else if (m_element.equals("description") && m_function == null) {
            m_description = new UnsyncStringBuffer();
            m_descriptionDepth = depth;
        }
    }

    @Override
    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        final String attribute = name.getLocalName().toString();
        // Attributes arriving before any element, or without a value, are dropped.
        if (m_element == null || value == null) {
            return;
        }
        if (m_element.equals("function")) {
            if (attribute.equals("name")) {
                // Function names are always placed in the module's target namespace.
                m_function.setName(null, new QName(m_module.getTargetNamespace(), value.copy(true)));
            }
            else if (attribute.equals("implementation")) {
                m_function.setImplementation(value.toString());
            }
            else if (attribute.equals("stateful")) {
                // Only the exact text true, after trimming, marks the function stateful; any other
                // value leaves it as it was.
                if (value.toString().trim().equals("true")) {
                    m_function.markAsStateful();
                }
            }
            else if (attribute.equals("composer")) {
                // The getInstance() result must be a Composer or the cast fails; if it is also a
                // Transformer, the same object fills both roles.
                final Object composer = newInstance(value);
                m_function.setComposer((Composer) composer);
                if (composer instanceof Transformer) {
                    m_function.setTransformer((Transformer) composer);
                }
            }
            else if (attribute.equals("decorator")) {
                m_function.setDecorator((Decorator) newInstance(value));
            }
            else if (attribute.equals("simplifier")) {
                m_function.setSimplifier((Simplifier) newInstance(value));
            }
        }
        else if (m_element.equals("arguments")) {
            if (attribute.equals("returns")) {
                m_returns = value.copy(true);
            }
            else if (attribute.equals("binding")) {
                m_binding = value.copy(true);
            }
            else if (attribute.equals("variadic")) {
                // Unlike stateful, a later variadic attribute can set the flag back to false.
                m_variadic = value.toString().trim().equals("true");
            }
        }
        else if (m_element.equals("argument")) {
            if (attribute.equals("name")) {
                m_argumentName = value.copy(true);
            }
            else if (attribute.equals("type")) {
                m_argumentType = value.copy(true);
            }
            else if (attribute.equals("binding")) {
                m_argumentBinding = value.copy(true);
            }
        }
    }

    @Override
    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // With description at depth 1, text at depth 2 is appended, while text inside a nested
        // element at depth 3 is not.
        if (m_description != null && value != null && depth == m_descriptionDepth + 1) {
            m_description.append(value);
        }
    }

    @Override
    public void endDocument() throws TLException
    {
        // Closes everything still open, in the same order storeElement uses.
        finish();
    }

    @Override
    public void setComplete() throws TLException
    {
        // Same as endDocument; running finish twice is harmless because each end step resets its
        // own state, so the second call does nothing.
        finish();
    }

    private void finish() throws TLException
    {
        endDescription();
        endArgument();
        endSignature();
        endFunction();
        // Attributes are ignored from here until another element starts.
        m_element = null;
    }

    private void endDescription()
    {
        if (m_description != null) {
            // The buffer is dropped afterwards, so a second call does nothing.
            m_module.setDescription(m_description.copy(true));
            m_description = null;
        }
    }

    private void endArgument() throws TLException
    {
        if (m_argumentType != null) {
            // The type is parsed now, with the prefixes declared so far, and the argument name
            // becomes its alias.
            final SequenceType type = toType(m_argumentType, m_argumentBinding);
            type.setAlias(m_argumentName);
            m_arguments.add(type);
        }
        m_argumentName = null;
        m_argumentType = null;
        m_argumentBinding = null;
    }

    private void endSignature() throws TLException
    {
        // A signature read before any function element has nowhere to go and is dropped, though
        // its state is still reset below.
        if (m_inSignature && m_function != null) {
            assert m_returns != null : "ModuleParser::endSignature(): arguments without returns.";
            // For example, a variadic signature with two arguments produces a three-element array
            // whose last entry is null.
            if (m_variadic) {
                // A trailing null marks the last argument as repeating.
                m_arguments.add(null);
            }
            m_function.addArgumentTypes(toType(m_returns, m_binding),
                                        m_arguments.toArray(new SequenceType[m_arguments.size()]));
        }
        m_inSignature = false;
        m_arguments.clear();
    }

    private void endFunction()
    {
        if (m_function != null) {
            // Every function must have received a name attribute by the time it is registered.
            assert m_function.getName() != null : "ModuleParser::endFunction(): function without name.";
            m_module.register(m_function);
            m_function = null;
        }
    }

    private SequenceType toType(CharArrayReference lexical, CharArrayReference binding) throws TLException
    {
        // The lexical type is parsed against the context's schemas and name table with this
        // parser's prefixes, then paired with the binding methods looked up by name, or by none
        // when no binding was given.
        return new JavaSequenceType(SequenceTypeParser.parse(m_context.getInScopeSchemas(), m_context.getNameTable(), m_prefixes, lexical),
                                    BindingMethods.fetch(binding != null ? binding : NO_BINDING));
    }

    /**
     * Returns the getInstance() singleton of the named class.
     */
    private static Object newInstance(CharArrayReference className) throws TLException
    {
        try {
            // getInstance must be a public method taking no parameters, and invoking it with a
            // null target works only when it is static; reflection failures surface as an
            // unchecked IllegalStateException rather than a TLException.
            return Class.forName(className.toString().trim()).getMethod("getInstance").invoke(null);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ModuleParser: cannot get the instance of " + className, e);
        }
    }
}
