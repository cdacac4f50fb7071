package com.drabenix.xquery.codegen;

/**
 * Base class for constant information that shall be stored in the constant pool. Each instance 
 * carries a unique id.
 * 
 */
abstract class ConstantInfo
{
   private final int m_uniqueId;
   private static int BASE_UNIQUE_ID = 0;
   
   protected ConstantInfo()
   {
      m_uniqueId = createUniqueId();
   }
   
   protected ConstantInfo(int uniqueId)
   {
      m_uniqueId = uniqueId;
   }
   
   public final int getUniqueId() 
   {
      return m_uniqueId;
   }
   /**
    * Synchronized so concurrent instances never get the same id; ids start at 1.
    */
   private static final synchronized int createUniqueId()
   {
      return ++BASE_UNIQUE_ID;
   }
}
