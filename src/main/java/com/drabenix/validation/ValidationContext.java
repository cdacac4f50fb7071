package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.PrefixMapping;

/**
 * What validation runs in: the context errors are reported to, the output validated nodes go
 * to, the schema components, and the namespaces in scope at each depth.
 */
public class ValidationContext
{
  private final ParserContext m_context;
  private final OutputSequence m_output;
  private final ValidationDocument m_validationDocument;
  private final PrefixMapping m_inScopePrefixes = new PrefixMapping();

  public ValidationContext(ParserContext context, OutputSequence output, ValidationDocument validationDocument)
  {
    // Checked only when assertions are enabled. Otherwise a null context first fails in
    // getNameTable(), error() or warning().
    assert context != null : "ValidationContext::ValidationContext(): context is null.";

    m_context = context;
    m_output = output;
    // With no document given, the shared built-in types serve, and initContext runs on that one
    // instance for every such context.
    m_validationDocument = validationDocument != null ? validationDocument : BasicTypes.getInstance();
    // Runs last, so the document is handed a context whose fields are all set.
    m_validationDocument.initContext(this);
  }

  /**
   * A context over the built-in types with no output.
   */
  public ValidationContext(ParserContext context)
  {
    // getOutput() returns null for a context built this way.
    this(context, null, null);
  }

  public final OutputSequence getOutput()
  {
    return m_output;
  }

  public final ValidationDocument getValidationDocument()
  {
    return m_validationDocument;
  }

  public final QNameTable getNameTable()
  {
    return m_context.getNameTable();
  }

  public final PrefixMapping getInScopePrefixes()
  {
    return m_inScopePrefixes;
  }

  /**
   * Binds prefix (null for the default namespace) to uri for the element at depth.
   */
  public final void mapNamespace(CharArrayReference prefix, Object uri, int depth)
  {
    // A CharArrayReference is kept as given, any other object is bound by its string value, and
    // null is passed on as null.
    m_inScopePrefixes.put(this, prefix, uri == null ? null
      : uri instanceof CharArrayReference ? (CharArrayReference)uri
      : new com.drabenix.util.CharString(uri.toString()), depth);
  }

  /**
   * Drops the bindings made at depth or deeper, before a node at depth is handled.
   */
  public final void scopeNamespaces(int depth)
  {
    m_inScopePrefixes.unwind(this, depth);
  }

  /**
   * Reports a broken constraint; it is thrown unless the context absorbs it.
   */
  public final void error(TLException error) throws TLException
  {
    // When addMessage returns false the context has not absorbed the message, and throwing is what
    // stops validation.
    if (!m_context.addMessage(2, error))
    {
      throw error;
    }
  }

  public final void warning(TLException warning) throws TLException
  {
    if (!m_context.addMessage(3, warning))
    {
      throw warning;
    }
  }
}
