package com.drabenix.validation.implicit;

import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xquery.QueryRuntime;

/**
 * Validation forced on a sequence whatever the validation mode: the nodes are validated against
 * the in-scope schemas of the query the context runs (the built-in types for another context).
 */
public class ImplicitValidationSequence extends ValidatingOutputSequence
{
  public ImplicitValidationSequence(ParserContext context, OutputSequence output, int options)
  {
    // Any context other than a QueryRuntime passes null schemas, so only the built-in types apply.
    super(context, context instanceof QueryRuntime ? ((QueryRuntime)context).getInScopeSchemas() : null, output,
          options);
  }
}
