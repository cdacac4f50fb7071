/*
 * Rebuilds a stored module from the event stream of its persisted document and reports each part
 * to a ModuleListener. Children of the root are handled one at a time. Starting a new depth-1
 * child, or completing the stream, flushes the previous child through endChild, which calls the
 * matching listener method and resets per-child state. The definition child is only buffered: the
 * first other child triggers beginModule with that text, and setComplete closes the module with
 * endModule. While an environment child is open, every event is forwarded to a nested
 * QueryEnvironmentParser instead of being read here.
 */
package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryEnvironmentParser;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.SequenceTypeParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a persisted module document, as {@link ModuleRenderer} wrote it, back into a module
 * listener (the module being loaded): the definition, the query environment, the generated
 * code, then each function and variable definition and the last compiled time. Elements end
 * implicitly, at the next child of the root or at the end of the document.
 */
public class UserDefinedModuleParser extends AbstractOutputSequence
{
    /**
     * Used to parse type names and to build and compile the environment.
     */
    private final QueryRuntime m_runtime;
    private final ModuleListener m_listener;
    /**
     * Supplies the execution context for a new QueryEnvironment.
     */
    private final XQueryEngine m_engine;
    /**
     * Starts as the module ID and is replaced by a namespace attribute on a child of the root;
     * beginModule receives whatever value is set when begin() first runs.
     */
    private CharArrayReference m_namespace;

    /** The child of the root being read (depth 1), and the element inside it. */
    private String m_child;
    private String m_element;
    /**
     * Keeps beginModule from running twice and lets setComplete skip endModule when nothing but a
     * definition child was read.
     */
    private boolean m_begun;

    private CharArrayReference m_name;
    private CharArrayReference m_implementation;
    private boolean m_isRecursive;
    private CharArrayReference m_returns;
    /**
     * Type of a variable, or of the argument being read, depending on which element carried the
     * attribute.
     */
    private CharArrayReference m_type;
    /**
     * Zero unless a last-compiled-time attribute is read; it is not reset per child and is
     * reported once at completion.
     */
    private long m_lastCompiled;
    /**
     * Collected across the whole document and never cleared, unlike description and expression.
     */
    private final UnsyncStringBuffer m_definition = new UnsyncStringBuffer();
    private final UnsyncStringBuffer m_description = new UnsyncStringBuffer();
    private final UnsyncStringBuffer m_expression = new UnsyncStringBuffer();
    private final List<SequenceType> m_arguments = new ArrayList<SequenceType>();
    private CharArrayReference m_argumentName;
    /**
     * Bytes of the code child, accumulated over as many binary chunks as arrive.
     */
    private final ByteArrayOutputStream m_code = new ByteArrayOutputStream();

    private QueryEnvironment m_environment;
    /**
     * Non-null only while the environment child is open.
     */
    private QueryEnvironmentParser m_environmentParser;

    public UserDefinedModuleParser(QueryRuntime runtime, ModuleListener module, XQueryEngine engine, CharArrayReference moduleID)
    {
        assert runtime != null : "UserDefinedModuleParser(): runtime is null.";
        assert module != null : "UserDefinedModuleParser(): module is null.";
        m_runtime = runtime;
        m_listener = module;
        m_engine = engine;
        m_namespace = moduleID;
    }

    @Override
    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // Depth 0 is the root and depth 1 a child of it; either ends the child read so far, which
        // also shuts down the nested environment parser before the new element could be forwarded
        // to it.
        if (depth <= 1) {
            endChild();
        }
        if (m_environmentParser != null) {
            m_environmentParser.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
            return;
        }
        final String local = name.getLocalName().toString();
        if (depth == 1) {
            m_child = local;
            // The definition child has to come first, because the first other child begins the
            // module with the definition text buffered so far.
            if (!local.equals(ModuleRenderer.XQUERY_DEFINITION)) {
                begin();
            }
            if (local.equals(QueryEnvironment.ENVIRONMENT)) {
                m_environment = new QueryEnvironment(XQueryVersion.DEFAULT, m_engine, null, m_engine.getExecutionContext(),
                                                     new QNameTable(), new PrefixMapping(), BasicTypes.getInstance());
                m_environmentParser = new QueryEnvironmentParser(m_environment, m_runtime);
                // The environment element itself is forwarded so the nested parser sees its own
                // root element.
                m_environmentParser.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
            }
        }
        else if (local.equals(ModuleRenderer.ARGUMENT)) {
            // A new argument element completes the previous one, as long as the last element
            // started was an argument.
            endArgument();
        }
        // Depth-1 children also become the current element, so text directly inside the definition
        // child lands in m_definition.
        m_element = local;
    }

    @Override
    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        if (m_environmentParser != null) {
            m_environmentParser.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
            return;
        }
        final String local = name.getLocalName().toString();
        final CharArrayReference copy = value != null ? value.copy(true) : null;
        // On a child of the root, only the namespace attribute is read; other depth-1 attributes
        // are ignored.
        if (depth == 1) {
            if (local.equals(ModuleRenderer.NAMESPACE)) {
                m_namespace = copy;
            }
        }
        else if (local.equals(ModuleRenderer.NAME)) {
            // The name attribute names the argument when the current element is an argument,
            // otherwise the function or variable.
            if (ModuleRenderer.ARGUMENT.equals(m_element))
                m_argumentName = copy;
            else
                m_name = copy;
        }
        else if (local.equals(ModuleRenderer.CLASS_NAME) || local.equals(ModuleRenderer.IMPLEMENTATION)) {
            // Both attribute names feed one field, which the code, function and variable children
            // all use.
            m_implementation = copy;
        }
        else if (local.equals(ModuleRenderer.IS_RECURSIVE)) {
            m_isRecursive = copy.toString().trim().equals("true");
        }
        else if (local.equals(ModuleRenderer.RETURNS)) {
            m_returns = copy;
        }
        else if (local.equals(ModuleRenderer.TYPE)) {
            m_type = copy;
        }
        else if (local.equals(ModuleRenderer.LAST_COMPILED_TIME)) {
            // Must be a decimal long, or the NumberFormatException propagates.
            m_lastCompiled = Long.parseLong(copy.toString().trim());
        }
    }

    @Override
    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        if (m_environmentParser != null) {
            m_environmentParser.storeText(nodeId, value, depth, complete);
        }
        else if (value != null && m_element != null) {
            // Text goes to the buffer of the most recently started element; text of any other
            // element is dropped.
            if (m_element.equals(ModuleRenderer.XQUERY_DEFINITION))
                m_definition.append(value);
            else if (m_element.equals(ModuleRenderer.DESCRIPTION))
                m_description.append(value);
            else if (m_element.equals(ModuleRenderer.EXPRESSION))
                m_expression.append(value);
        }
    }

    @Override
    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        if (m_environmentParser != null) {
            m_environmentParser.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
        }
    }

    @Override
    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        if (m_environmentParser != null) {
            m_environmentParser.storeBinary(nodeId, contentType, buffer, offset, length, depth, complete);
        }
        else if (ModuleRenderer.CODE.equals(m_child)) {
            // Binary data under any other child outside the environment is ignored.
            m_code.write(buffer, offset, length);
        }
    }

    @Override
    public void setComplete() throws TLException
    {
        // Flushes the last child first, so it reaches the listener before the module ends.
        endChild();
        if (m_begun) {
            // The last compiled time is reported only for a module that was begun.
            m_listener.setLastCompiledTime(m_lastCompiled);
            m_listener.endModule();
            m_begun = false;
        }
    }

    private void begin() throws TLException
    {
        if (!m_begun) {
            // Runs at the start of the first non-definition child, when the definition text is
            // complete but that child's attributes have not yet been read.
            m_listener.beginModule(m_namespace, m_definition.copy(true), null);
            m_begun = true;
        }
    }

    /**
     * Passes the child of the root read so far to the listener.
     */
    private void endChild() throws TLException
    {
        if (m_child == null) {
            return;
        }
        // The nested parser is completed and dropped before its environment is compiled and handed
        // over.
        if (m_environmentParser != null) {
            m_environmentParser.setComplete();
            m_environmentParser = null;
            m_environment.compileAll(m_runtime);
            m_listener.onQueryEnvironment(m_environment);
        }
        else if (m_child.equals(ModuleRenderer.CODE)) {
            m_listener.onGeneratedCode(m_implementation, m_code.toByteArray());
        }
        else if (m_child.equals(ModuleRenderer.FUNCTION)) {
            // Flushes the final argument, which no following argument element closed.
            endArgument();
            // The buffers are cleared below and reused for the next child, so the listener gets
            // their copy(true) results rather than the buffers themselves.
            m_listener.onFunctionDefinition(m_name, m_description.copy(true), m_expression.copy(true), m_implementation,
                                            parse(m_returns), m_arguments.toArray(new SequenceType[m_arguments.size()]),
                                            m_isRecursive);
        }
        else if (m_child.equals(ModuleRenderer.VARIABLE)) {
            m_listener.onVariableDefinition(m_name, m_description.copy(true), m_expression.copy(true), m_implementation,
                                            parse(m_type));
        }
        // Per-child state is reset; the namespace, definition, last compiled time and begun flag
        // carry over to later children.
        m_child = m_element = null;
        m_name = m_implementation = m_returns = m_type = null;
        m_isRecursive = false;
        m_description.clear();
        m_expression.clear();
        m_arguments.clear();
        m_code.reset();
    }

    private void endArgument() throws TLException
    {
        // The argument is added only while the current element is the argument; the type and
        // argument name are cleared either way.
        if (m_type != null && ModuleRenderer.ARGUMENT.equals(m_element)) {
            // A copy, since the parser may hand out shared types.
            final SequenceType type = new SequenceType(parse(m_type));
            type.setAlias(m_argumentName);
            m_arguments.add(type);
        }
        m_type = null;
        m_argumentName = null;
    }

    private SequenceType parse(CharArrayReference lexical) throws TLException
    {
        // Parses with the runtime alone; this parser records no namespace declarations outside the
        // environment child.
        return SequenceTypeParser.parse(m_runtime, lexical);
    }
}
