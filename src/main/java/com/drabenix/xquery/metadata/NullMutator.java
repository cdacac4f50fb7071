package com.drabenix.xquery.metadata;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * A mutator that leaves the document metadata unchanged.
 */
public class NullMutator implements DocumentMetaData.Mutator {

   /**
    * Private so the shared INSTANCE is the only one; it holds no state, so one instance serves all
    * callers.
    */
   private NullMutator() {}
   
   /**
    * @param rt
    * @param source
    * @param uri
    * @param metadata
    * @throws TLException
    */
   public void modify(QueryRuntime rt, int source, CharArrayReference uri, DocumentMetaData metadata) throws TLException {}
   
   /**
    * @return NullMutator
    */
   public static NullMutator getInstance() { return INSTANCE; }
   
   private static final NullMutator INSTANCE = new NullMutator();

}
