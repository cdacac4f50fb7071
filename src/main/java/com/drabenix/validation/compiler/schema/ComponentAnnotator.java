package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;

/**
 * Derives application data from schema definitions as a SchemaCompiler compiles them (see
 * SchemaCompiler.annotate).
 */
public interface ComponentAnnotator
{
  /**
   * Called for each component defined, with the attributes of its definition.
   */
  void onDefinition(QNameTable nameTable, ParserContext context, SchemaComponent component, Attributes attributes)
    throws TLException;

  /**
   * The sequence the xs:appinfo content of a definition is stored into, or null to skip it.
   */
  OutputSequence onAppInfo(ParserContext context, SchemaComponent component);
}
