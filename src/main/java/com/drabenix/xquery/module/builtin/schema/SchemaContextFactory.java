/*
 * Singleton factory whose create method returns a new SchemaGeneratorContext bound to the given
 * QueryRuntime on every call, ignoring the module URI; XMLSchemaFunctions registers it for
 * create-sample-from-type.
 */
package com.drabenix.xquery.module.builtin.schema;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;

/**
 * A simple class factory for schema generator contexts.
 */
public class SchemaContextFactory implements BuiltInModule.ContextFactory {

   private static final SchemaContextFactory INSTANCE = new SchemaContextFactory();

   private SchemaContextFactory() {}

   public Object create(QueryRuntime qr, String moduleURI) throws TLException {
      return new SchemaGeneratorContext(qr);
   }

   public static SchemaContextFactory getInstance() {
      return INSTANCE;
   }

}
