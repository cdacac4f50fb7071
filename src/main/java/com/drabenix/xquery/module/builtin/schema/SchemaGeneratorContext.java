package com.drabenix.xquery.module.builtin.schema;

import com.drabenix.error.TLException;
import com.drabenix.validation.SampleParameters;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.util.HashMap;
import java.util.Map;

/**
 * Context shared across the extension functions.
 */
class SchemaGeneratorContext {

   private final QueryRuntime m_queryRuntime;

   /**
    * Created lazily on the first non-empty source; maps source identifiers to compiled documents.
    */
   private Map                m_schemas;
   private SampleParameters   m_sampleParameters;

   SchemaGeneratorContext(QueryRuntime qr) {
      m_queryRuntime    = qr;
      m_sampleParameters = new SampleParameters(qr);
   }

   public final QueryRuntime getQueryRuntime() {
      return m_queryRuntime;
   }

   public final SampleParameters getSampleParameters() {
      return m_sampleParameters;
   }

   /**
    * Just to be friendly, we allow the source for the schema to be specified
    * as an inline sequence.
    */
   public final ValidationDocument compile(InputSequence source) throws TLException {
      ValidationDocument result = null;

      // Check if we have already processed this particular sequence.

      if (!source.isEmpty()) {
         if (m_schemas == null) {
            m_schemas = new HashMap();
         }

         UniqueId sourceId = source.getUniqueId();

         if (m_schemas.containsKey(sourceId)) {
            result = (ValidationDocument)m_schemas.get(sourceId);
         } else {
            // Compile the schema, storing the result in our local
            // cache for future runs under a copy of the sequence's identifier.

            UniqueId key = new UniqueId();

            SchemaCompiler sc = new SchemaCompiler(m_queryRuntime);

            sc.initialize(m_queryRuntime);
            // Order matters: initialize, feed all items, mark complete, then compile.
            source.storeAll(sc, 0);
            sc.setComplete();

            result = sc.compileAll();

            sourceId.copy(key);
            m_schemas.put(key, result);
         }
      }

      return result;
   }

}
