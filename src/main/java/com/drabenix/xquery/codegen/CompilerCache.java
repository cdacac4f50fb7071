/*
 * Holds the per-class compile state that generated code draws on: the class metadata and constant
 * pool, local-variable slots grouped by type, initializer steps, shared locals, and an optional
 * source listing. startNewMethod must run first in each method, because it sets the first free
 * local index and clears the per-method slots and initializers. initialize then creates the shared
 * locals, and begin emits the code that fills the query-runtime local and resets the others. After
 * lock, adding initializers or creating locals fails the assertions.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.XQueryGenerated;
import com.drabenix.xquery.plan.physical.PhysicalStep;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages: Constants, Locals, Variables
 * 
 */
public class CompilerCache
{
   private final ClassInstance       m_classInstance;
   /**
    * Indexed by type index; each array holds slot numbers in use, with 0 for an unused entry and a
    * negative value for a released slot that can be handed out again.
    */
   private       short[][]           m_locals;   
   /**
    * Counts every getLocalInstance call, including ones that reuse a released slot.
    */
   protected     int                 m_localsCount;
   private final ConstantPool        m_constants;
   /**
    * Stays at -1 until startNewMethod sets it; slots are allocated by pre-increment, so
    * startNewMethod(2) makes 3 the first slot.
    */
   private       short               m_freeIndex;// Updated as locals are allocated.
   private       PhysicalStep[]      m_initializers;
   private       int                 m_initializerCount;
   private       boolean             m_lockLocals;
   private       int                 m_line; 
   private       ArrayList<String>   m_source;
   private       boolean             m_useMemberVariables;
   
   /*
    * Shared locals used by the generated code.
    */
   private VarReference     m_nodeCounter;
   private VarReference     m_depth;
   private VarReference     m_textStatus;
   private VarReference     m_inDocumentStatus;

   private VarReference     m_identity;
    
   private VarReference     m_queryRuntimeVar;
   
   private final short      m_classIndex;
   private static final int DEFAULT_INITIALIZER_COUNT   = 16;

   public CompilerCache (ClassInstance classMetadata, ConstantPool constantPool)
   {
      m_classInstance = classMetadata;
      m_constants   = constantPool;
      m_classIndex  = classMetadata.getClassIndex();
      // One row per DataTypes name plus one extra type index; rows are created lazily.
      m_locals       = new short [DataTypes.NAMES.length + 1][];
      m_freeIndex     = (short) -1;
      m_initializers  = new PhysicalStep [DEFAULT_INITIALIZER_COUNT];
      m_initializerCount = 0;
      m_line = 1;
   }
   
   public final void markUseMemberVariables()
   {
      m_useMemberVariables = true;   
   }
   
   public final boolean useMemberVariables()
   {
      return m_useMemberVariables;
   }
   
   public final FieldReference getField (CharSequence internalName)
   {
      return m_classInstance.getField (internalName);
   }
   
   public final short getExceptionsAttribute ()
   {
      return m_classInstance.getExceptionsAttribute();
   }

   public final short getCodeAttribute ()
   {
      return m_classInstance.getCodeAttribute();
   }

   public final FieldReference getField (int flags, CharSequence internalName, ClassInfo classInfo, FieldReference.Initializer initializer)
   {
      return m_classInstance.addField(new FieldReference (this, flags, internalName, classInfo, initializer));
   }
   
   /**
    * The class-reference index in the constants-pool. 
    */
   public final short getClassReference()
   {
      return m_classIndex;
   }
   
   public final void initialize()
   {
      // Build Locals
      m_nodeCounter       = VarReference.create (ClassInfo.PRIMITIVE_INT    , this);
      m_depth             = VarReference.create (ClassInfo.PRIMITIVE_INT    , this);
      m_textStatus        = VarReference.create (ClassInfo.PRIMITIVE_INT    , this);
      m_inDocumentStatus  = VarReference.create (ClassInfo.PRIMITIVE_BOOLEAN, this);
      // The query-runtime local is only filled by the code that begin emits.
      m_identity          = VarReference.create (48                         , this);
      m_queryRuntimeVar   = VarReference.create (QueryRuntime.CLASS    , this);
   }

   public final void pushNodeCounter(ByteCodeOutputStream stream) {
      stream.load(m_nodeCounter);
   }
      
   public final void saveNodeCounter(ByteCodeOutputStream stream) {
      stream.store(m_nodeCounter);
   }
   
   public final void resetNodeCounter(ByteCodeOutputStream stream) {
      // The node counter restarts at 1, not 0.
      stream.push(1);
      stream.store(m_nodeCounter);
   }
   
   public final void bumpNodeCounter(ByteCodeOutputStream stream) {
      stream.increment(m_nodeCounter, 1);
   }
   
   public final void pushDepth(ByteCodeOutputStream stream) {
      stream.load(m_depth);
   }
   
   public final void saveDepth(ByteCodeOutputStream stream) {
      stream.store(m_depth);
   }
   
   public final void pushDocumentStatus(ByteCodeOutputStream stream) {
      stream.load(m_inDocumentStatus);
   }
   
   //( 0==false,1==true)
   public final void saveDocumentStatus(ByteCodeOutputStream stream) {
      stream.store(m_inDocumentStatus);
   }
   
   public final void pushTextStatus(ByteCodeOutputStream stream) {
      stream.load(m_textStatus);
   }
   
   public final void saveTextStatus(ByteCodeOutputStream stream) {
      stream.store(m_textStatus);
   }
   
   public final void pushIdentityVar(ByteCodeOutputStream stream) {
      stream.load(m_identity);
   }
   
   public final void saveIdentityVar(ByteCodeOutputStream stream) {
      stream.store(m_identity);
   }
   
   public final void pushQueryRuntime(ByteCodeOutputStream stream) {
      stream.load(m_queryRuntimeVar);
   }
   
   /**
    * Requires initialize to have run, since it stores into the query-runtime local created there;
    * the generated code loads this and the dynamic index, then calls the getter.
    */
   public final void begin(ByteCodeOutputStream stream) {
      stream.load(ClassInstance.THIS);
      stream.load(XQueryClassInstance.DYNAMIC_INDEX);
      stream.invoke(XQueryGenerated.GET_PROGRAM_QUERY_RUNTIME);
      stream.store(m_queryRuntimeVar);
      //Reset state
      resetState(stream);
   }
   
   public final void resetState (ByteCodeOutputStream stream)
   {
      // One pushed zero is duplicated so that a single push feeds both the depth store and the
      // text-status store.
      stream.push(0);
      stream.write(ByteCode.DUP);
      saveDepth(stream);
      saveTextStatus(stream);
      
      resetNodeCounter(stream);
      
      stream.push(false);
      saveDocumentStatus(stream);
   }

   /*
    * Source Code Tracking
    */
   
   public final Iterator <String> getSource()
   {
      // Without any addLine call this yields an empty iterator rather than a header line.
      return (m_source != null)? m_source.iterator() : NullIterator.getInstance ();
   }

   /*
    * Initializer Management & Local Variable Management 
    */

   protected void lock()
   {
      m_lockLocals = true;   
   }
   
   public void addInitializer(PhysicalStep step)
   {
      addInitializer(step, false);
   }
   
   public void addInitializer(PhysicalStep step, boolean insertAtFront)
   {
      // Initializers cannot be added once locked.
      assert !m_lockLocals : "Initializers cannot be added after rendering initialization code.";
      // Capacity grows by 16 before the duplicate check, so a full array grows even when step is
      // already present.
      if (m_initializerCount == m_initializers.length)
      {
         PhysicalStep[] initializers = 
            new PhysicalStep[m_initializerCount + DEFAULT_INITIALIZER_COUNT];
         System.arraycopy (m_initializers, 0, initializers, 0, m_initializerCount);
         m_initializers = initializers;
      }
      
      // Scan to eliminate dup
      int index = 0;
      // Duplicates are detected by identity, so an equal but distinct step is added again.
      while (index < m_initializerCount)
      {
         if (m_initializers[index] == step)
         {
            return;
         }
         index++;
      }
      
      if (insertAtFront)
      {
         // The shift overlaps within one array, which System.arraycopy handles correctly, and the
         // capacity check above guarantees room for the extra element.
         System.arraycopy (m_initializers, 0, m_initializers, 1, m_initializerCount);
         m_initializers[0] = step;
      }
      else
      {
         m_initializers [m_initializerCount] = step;
      }
      m_initializerCount++;
   }

   public int getInitializerCount()
   {
      return m_initializerCount;
   }
   
   /**
    * Returns the backing array itself; only the first getInitializerCount entries are valid.
    */
   public PhysicalStep[] getInitializers()
   {
      return m_initializers;
   }
   
   /*
    * Locals and Member Variables
    */
   public CompilerCache startNewMethod (int firstFreeIndex)
   {
      // Reset locals and initializers for the new method.
      m_locals        = new short [m_locals.length][];
      // Shared locals and the source listing are kept; only slots, the lock and initializers start
      // over.
      m_lockLocals   = false;
      m_freeIndex      = (short) firstFreeIndex;
      
      m_initializers  = new PhysicalStep [DEFAULT_INITIALIZER_COUNT];
      m_initializerCount = 0;
      
      return this;
   }

   public final short [] getReusables (int reusableTypeIndex)
   {
      return m_locals [reusableTypeIndex];
   }
   
   public int addLine(String line) {
      if(m_source == null) {
         // Entry 0 is a "class " header, so the first added line sits at index 1, matching m_line.
         m_source = new ArrayList<String>();
         m_source.add("class ");
      }
      m_source.add((m_line), line);
      m_line++;
      // Returns the number the next line will get; for example, the first call stores at index 1
      // and returns 2.
      return m_line;
   }

   public final ConstantPool getConstantPool()
   {
      return m_constants;
   }

   public final short getStackDepth()
   {
      // Always reports 0; no stack depth is tracked here.
      return 0;
   }

   
   /**
    * Returns the next free local variable index.
    */
   final short useFreeLocalIndex()
   {
      assert (m_freeIndex >= 0) : "CompilerCache::useFreeLocalIndex(): startNewMethod has not been called yet."; 
      return ++m_freeIndex;
   }
   
   short getLocalInstance (int type)
   {
      assert !m_lockLocals : "CompilerCache::getLocalInstance(): local instances cannot be created after rendering initialization code.";
      m_localsCount++;
      // A row starts with 4 entries and grows by 4 when every entry is in use.
      if (m_locals[type] == null)
      {
         m_locals [type] = new short [4];
      }
      int index;
      short [] indices = m_locals[type];
      int size = indices.length;
      short idx;
      for (index = 0; index < size; ++index)
      {
         // A negative entry marks a released local that can be reused.
         if ((idx = indices[index])<0)
         {
            // Negating reactivates the released slot; for example, in the row [5, -7, 0, 0] the
            // slot 7 is returned and the entry becomes 7 again.
            return (indices[index] = (short) -idx);
         }
         else if (indices[index] == 0)
         {
            // The first 0 marks the end of the used entries, so released slots after it are never
            // scanned.
            break;
         }
      }
      
      if (index == size)
      {
         int newSize = size + 4;
         short[] newIndices = new short [newSize];
         System.arraycopy (indices, 0, newIndices, 0, indices.length);
         indices = newIndices;
         m_locals[type] = indices;
      }
      
      // When the loop ends without reuse, index points at the first free entry, so a row [5, 6, 7,
      // 8] grows to 8 entries and the new slot goes at index 4.
      short localIndex = useFreeLocalIndex();
      indices[index] = localIndex;
      return localIndex;
   }
   
   /**
    * Emits release code for every recorded slot of every type, skipping at run time any slot that
    * holds null.
    */
   public final void freeLocals(ByteCodeOutputStream byteCodeStream) {
      int index = 0;

      while (index < m_locals.length)
      {
         short[] locals = m_locals[index];

         if (locals != null)
         {
            int lidx = 0, len = locals.length;
            short local;
            int outOfBoundsJump; 

            while (lidx < len)
            {
               local = locals[lidx];
               if (local != 0)
               {
                  byteCodeStream.aLoad(local);
                  // leap() reserves the branch offset filled in by land().
                  byteCodeStream.write(ByteCode.IFNULL); // ifnull: skip the release
                  outOfBoundsJump = byteCodeStream.leap ();
                  byteCodeStream.aLoad (local);
                  // The reference is loaded again because IFNULL consumed the first copy.
                  byteCodeStream.invoke(Utility.CHAR_ARRAY_REFERENCE_RELEASE);
                  byteCodeStream.land (outOfBoundsJump);
               }
               lidx++;
            }
         }
         index++;
      }
   }
}
