package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.module.XQueryModules;

import java.util.ArrayList;
import java.util.List;

/**
 * Restores a {@link QueryEnvironment} from the environment element its render method wrote:
 * base URI, options, name table, global namespaces, schemas, extensions, modules, dependencies
 * (with each Queriable's saved state) and regular expressions. Elements end implicitly, at the
 * next element of the same or a lower depth. Problems that need not stop the load (a module,
 * a Queriable or a name that no longer matches) are recorded and reported by {@link #isInError()}.
 */
public class QueryEnvironmentParser extends AbstractOutputSequence
{
    private final QueryEnvironment m_environment;
    private final QueryRuntime m_queryRuntime;
    private boolean m_isInError;

    /** Depth of the environment element; -1 until the first event. */
    private int m_base = -1;

    /** The child of the environment being read, and the attributes read for it. */
    private String m_element;
    private CharArrayReference m_name;
    private CharArrayReference m_uri;
    private CharArrayReference m_prefix;
    private CharArrayReference m_value;
    private CharArrayReference m_extra;
    private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
    private final List<CharArrayReference> m_locations = new ArrayList<CharArrayReference>();

    /** The sink of the content of an extension or a dependency, while it is read. */
    private OutputSequence m_sink;

    public QueryEnvironmentParser(QueryEnvironment environment, QueryRuntime queryRuntime)
    {
        assert environment != null : "QueryEnvironmentParser(): environment is null.";
        m_environment = environment;
        m_queryRuntime = queryRuntime;
    }

    /**
     * Returns whether a part of the environment could not be restored as it was saved.
     */
    public final boolean isInError()
    {
        return m_isInError;
    }

    @Override
    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        final String local = name.getLocalName().toString();
        // The first event fixes the base depth. If the first element is the environment element,
        // its depth is the base and the element itself is skipped. Any other first element is read
        // as a child of the environment.
        if (m_base < 0) {
            m_base = local.equals(QueryEnvironment.ENVIRONMENT) ? depth : depth - 1;
            if (m_base == depth) {
                return;
            }
        }
        // A new child of the environment ends the previous child, because children have no end
        // event of their own.
        if (depth == m_base + 1) {
            endChild();
            m_element = local;
        }
        else if (m_sink != null) {
            m_sink.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
        }
        else if (QueryEnvironment.DEPENDENCY.equals(m_element)) {
            // The saved state of the Queriable starts: hand it over.
            m_sink = dependency();
            m_element = null;
            if (m_sink != null) {
                m_sink.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
            }
        }
        else if (QueryEnvironment.NAME_TABLE.equals(m_element)) {
            // Each name element ends the previous name. m_name and the text are reset before the
            // attributes of the new name arrive.
            name();
            m_name = null;
            m_text.clear();
        }
        else if (m_element != null && local.equals(QueryEnvironment.LOCATION)) {
            // Each location element adds a trailing '/', so that its url attribute goes to
            // m_locations. endChild strips every slash before it dispatches on the element.
            m_element = m_element + '/';
        }
    }

    @Override
    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        if (m_sink != null) {
            m_sink.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
            return;
        }
        final String local = name.getLocalName().toString();
        // Values that are kept are copied, because they are used after this call returns.
        final CharArrayReference copy = value != null ? value.copy(true) : null;
        // From the environment element itself, only the base URI is read.
        if (depth == m_base + 1) {
            if (local.equals(QueryEnvironment.BASE_URI) && copy != null) {
                m_environment.setBaseURI(copy);
            }
            return;
        }
        if (m_element == null) {
            return;
        }
        if (m_element.endsWith("/")) {
            if (local.equals(QueryEnvironment.URL)) {
                m_locations.add(copy);
            }
        }
        else if (local.equals("id") && depth == m_base + 2 && !isKnown(m_element)) {
            // An extension element: its id names the extension that reads it back.
            m_sink = m_environment.deserializeExtension(copy.toString());
            m_sink.storeElement(nodeId, null, m_environment.getQNameTable().get(null, m_element), depth - 1, null, false);
            m_sink.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
            m_element = null;
        }
        else if (local.equals(QueryEnvironment.NAME) || local.equals(QueryEnvironment.INDEX)) {
            // The name table saves its index under either name, so both attributes fill m_name.
            m_name = copy;
        }
        else if (local.equals(QueryEnvironment.URI)) {
            m_uri = copy;
        }
        else if (local.equals(QueryEnvironment.PREFIX)) {
            m_prefix = copy;
        }
        else if (local.equals(QueryEnvironment.VALUE) || local.equals(QueryEnvironment.VERSION)) {
            m_value = copy;
        }
        else if (local.equals(QueryEnvironment.FLAGS) || local.equals(QueryEnvironment.DYNAMIC)) {
            m_extra = copy;
        }
    }

    @Override
    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        if (m_sink != null) {
            m_sink.storeText(nodeId, value, depth, complete);
        }
        else if (m_element != null && value != null) {
            // This text is the value of an option, or the Clark name of a name table entry.
            m_text.append(value);
        }
    }

    @Override
    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        if (m_sink != null) {
            m_sink.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
        }
    }

    @Override
    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        if (m_sink != null) {
            m_sink.storeBinary(nodeId, contentType, buffer, offset, length, depth, complete);
        }
    }

    @Override
    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        if (m_sink != null) {
            m_sink.storeCData(nodeId, value, depth, complete);
        }
    }

    @Override
    public void setComplete() throws TLException
    {
        // Nothing follows the last child, so it is applied here.
        endChild();
    }

    private static boolean isKnown(String element)
    {
        return element.equals(QueryEnvironment.OPTION) || element.equals(QueryEnvironment.NAME_TABLE)
            || element.equals(QueryEnvironment.NAMESPACE) || element.equals(QueryEnvironment.SCHEMA)
            || element.equals(QueryEnvironment.MODULE) || element.equals(QueryEnvironment.DEPENDENCY)
            || element.equals(QueryEnvironment.REGULAR_EXPRESSION);
    }

    /**
     * Applies the child of the environment read so far.
     */
    private void endChild() throws TLException
    {
        if (m_sink != null) {
            m_sink.setComplete();
            m_sink = null;
        }
        else if (m_element != null) {
            String element = m_element;
            while (element.endsWith("/")) {
                element = element.substring(0, element.length() - 1);
            }
            if (element.equals(QueryEnvironment.OPTION)) {
                // The option name is in Clark form, and its value is the text read for the option.
                m_environment.setOption(clark(m_name), m_text.copy(true));
            }
            else if (element.equals(QueryEnvironment.NAME_TABLE)) {
                // Each name follows the previous one; the next name element ends this one.
                name();
            }
            else if (element.equals(QueryEnvironment.NAMESPACE)) {
                m_environment.getInScopeNamespaces().addGlobalMapping(m_prefix, m_uri);
            }
            else if (element.equals(QueryEnvironment.SCHEMA)) {
                // The list is copied because m_locations is cleared below.
                m_environment.importSchema(m_queryRuntime, m_uri, new ArrayList<CharArrayReference>(m_locations));
            }
            else if (element.equals(QueryEnvironment.MODULE)) {
                final XQueryModule module = XQueryModules.getModule(m_uri);
                if (module != null) {
                    m_environment.importModule(module);
                }
                else {
                    // A module that can no longer be found is recorded as an error, and loading
                    // continues.
                    m_isInError = true;
                }
            }
            else if (element.equals(QueryEnvironment.DEPENDENCY)) {
                // This is a dependency that had no saved-state content, so no sink was opened for
                // it. It is still added here.
                dependency();
            }
            else if (element.equals(QueryEnvironment.REGULAR_EXPRESSION)) {
                final RegularExpression re = new RegularExpression(m_value);
                try {
                    re.compile(RegExp.parseFlags(QueryEnvironment.REGULAR_EXPRESSION, m_queryRuntime, m_extra));
                    m_environment.register(re);
                }
                catch (Exception e) {
                    // If the pattern or its flags no longer compile, the expression is not
                    // registered and only the error flag is set.
                    m_isInError = true;
                }
            }
        }
        m_element = null;
        m_name = m_uri = m_prefix = m_value = m_extra = null;
        m_text.clear();
        m_locations.clear();
    }

    /**
     * A name of the name table: the names are added in index order, so each must get the index
     * it was saved with.
     */
    private void name()
    {
        // The name element must have both an index and a name text before it is checked. For
        // example, "{urn:a}b" saved with index 7 must get unique id 7 again.
        if (m_name != null && m_text.length() > 0) {
            final QName name = clark(m_text);
            if (name.getUniqueId() != Integer.parseInt(m_name.toString().trim())) {
                m_isInError = true;
            }
        }
    }

    /**
     * Adds the Queriable the environment depends on (the generic one is there already) and
     * returns the sink of its saved state; a Queriable that changed since is recorded as an error.
     */
    private OutputSequence dependency() throws TLException
    {
        final Queriable queriable;
        // An empty URI means the generic Queriable, which the environment already holds, so it is
        // not added again.
        if (m_uri == null || m_uri.length() == 0) {
            queriable = m_environment.getQueriable(QueryEnvironment.GENERIC_QUERIABLE).getQueriable();
        }
        else {
            queriable = m_queryRuntime.getQueriable(m_uri);
            if (queriable == null) {
                m_isInError = true;
                return null;
            }
            m_environment.addQueriable(m_uri, queriable, m_extra != null && m_extra.toString().trim().equals("true"));
        }
        // A version that differs from the saved one is recorded as an error, but the saved state
        // is still loaded.
        if (m_value != null && queriable.getVersion() != Integer.parseInt(m_value.toString().trim())) {
            m_isInError = true;
        }
        m_uri = null;
        return queriable.loadState(m_environment);
    }

    /**
     * Returns the name of the name table for the Clark form {uri}local (or a plain local name).
     */
    private QName clark(CharArrayReference lexical)
    {
        final String text = lexical.toString().trim();
        // For example, "{urn:a}b" gives namespace "urn:a" and local name "b". "{}b" gives no
        // namespace. Text with "{" but no "}" is taken whole as a local name.
        final int end = text.startsWith("{") ? text.indexOf('}') : -1;
        return end < 0
            ? m_environment.getQNameTable().get(null, text)
            : m_environment.getQNameTable().get(end > 1 ? text.substring(1, end) : null, text.substring(end + 1));
    }
}
