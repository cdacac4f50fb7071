/*
 * Assembles a JVM class file in memory. The constructor registers the class name in a fresh
 * constant pool. Fields and methods are then added or generated, and atomize() serializes
 * everything into bytes kept for getByteCode(). translate() turns an execution plan's physical
 * steps into one method body wrapped in a try range. Both the normal exit and the exception
 * handler of that range JSR into a shared cleanup subroutine. The ConstantPool and CompilerCache
 * are shared by every emitted method, so all constants must be added before atomize() writes the
 * pool; subclasses supply method preambles, the main method, class attributes and the implementing
 * class.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.PhysicalStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used to build classes at the byte code level. 
 */
public abstract class ClassInstance {

  /**
   * Local slot 0, which holds the receiver in instance methods; createConstructors loads it before
   * calling the superclass constructor.
   */
  public static final VarReference THIS = new VarReference(JavaLang.OBJECT, (short)0);

  public static final String CODE = "Code";
  public static final String EXCEPTIONS = "Exceptions";
  public static final String LINE_NUMBER_TABLE = "LineNumberTable";
  public static final String SOURCE_FILE = "SourceFile";

  public static final int INCLUDE_DEBUG = 1;
  public static final int INCLUDE_TIMING = 2;

  private final ClassInfo m_superClass;
  private final ClassInfo[] m_implemented;

  protected ConstantPool m_constantPool;
  protected CompilerCache m_compilerCache;
  protected final CharArrayReference m_name;    // raw name, not internal form, i.e., "." not "/"
  protected final DebugOptions m_debugOptions;

  // set by atomize()
  private byte[] m_byteCode;

  /**
   * Both collections are created on first add, so they stay null for a class with no methods or
   * fields; getMethodCount and getFieldCount report 0 then.
   */
  protected List<MethodReference> m_methods;
  protected Map<CharSequence,FieldReference> m_fields;
  /**
   * Record whether any static or instance field was ever added; createStaticInitializer and the
   * field render loops test these before touching m_fields.
   */
  private boolean m_hasInstanceFields;
  private boolean m_hasStaticFields;

  /**
   * Constant pool index of this class's own entry, written as this_class by atomize().
   */
  private final short m_classIndex;

  /**
   * Zero until first requested; pool index 0 is never a valid entry, so it serves as the
   * not-yet-added marker.
   */
  private short m_exceptionsAttributeIndex;
  private short m_codeAttributeIndex;

  // components of byte code

  private static final int STATIC_CLASS_SIZE = 8;
  /**
   * Magic number plus minor version 0 and major version 48 (0x30), a class-file version that still
   * accepts the JSR and RET instructions that translate() emits.
   */
  private static final byte [] STATIC_INTRO = {
    (byte)0xca, (byte)0xfe, (byte)0xba, (byte)0xbe,   // magic number   

    0x00, 0x00,             // minor version
    0x00, 0x30,             // major version
  };

  /**
   * Starting value for max_stack in translate(); per-step stack needs can only raise it.
   */
  private static final int DEEPEST_PREAMBLE_STACK = 4;

  private static final String CLINIT_SIGNATURE = "()V";

  private static final ClassInfo [] NO_INTERFACES = new ClassInfo[0];

  public ClassInstance(CharArrayReference name, ClassInfo superClass,
                       CharArrayReference debugSettings)
  {
    this(name, superClass, NO_INTERFACES, debugSettings);
  }

  public ClassInstance(CharArrayReference name, ClassInfo superClass, 
                       ClassInfo [] implemented, CharArrayReference debugSettings)
  {
    m_name = name;
    m_superClass = superClass;
    m_implemented = implemented;

    m_debugOptions = new DebugOptions(debugSettings);

    m_constantPool = new ConstantPool();
    // The name is converted to internal slash form before it enters the pool.
    m_classIndex = m_constantPool.addClass(CodeGenerator.internalizeClassName(name));

    m_compilerCache = new CompilerCache(this, m_constantPool);
  }

  CompilerCache getCompilerCache()
  {
    return m_compilerCache;
  }

  public final short getExceptionsAttribute()
  {
    // return the "Exceptions" attribute index, construct if not already constructed
    if (m_exceptionsAttributeIndex == 0)
    {
      m_exceptionsAttributeIndex = m_constantPool.addUTF8String(EXCEPTIONS);
    }
    return m_exceptionsAttributeIndex;
  }

  public final short getCodeAttribute()
  {
    // return the "Code" attribute index, construct if not already constructed
    if (m_codeAttributeIndex == 0)
    {
      m_codeAttributeIndex = m_constantPool.addUTF8String(CODE);
    }
    return m_codeAttributeIndex;
  }

  public final Iterator<String> getSource()
  {
    return m_compilerCache.getSource();
  }

  public final CharArrayReference getName()
  {
    return m_name;
  }

  public final ConstantPool getConstantPool()
  {
    return m_constantPool;
  }

  public abstract ByteCodeOutputStream initializeMethod(ByteCodeOutputStream preambleStream);

  /**
   * Interns the name and signature in the pool and registers the method before its code exists,
   * then fills the code through translate().
   */
  public void createMethod(short access, CharSequence name, CharSequence signature, 
                           ExecutionPlan executionPlan, short maxLocals) throws TLException
  {
    MethodReference methodReference = new MethodReference(
      access, m_constantPool.addUTF8String(name), m_constantPool.addUTF8String(signature), 
      maxLocals, null);
    addMethod(methodReference);
    translate(methodReference, executionPlan);
  }

  public abstract void createMainMethod(short access, ExecutionPlan executionPlan) 
    throws TLException;

  public final void addMethod(MethodReference methodReference)
  {
    if (m_methods == null)
    {
      m_methods = new ArrayList<MethodReference>();
    }
    m_methods.add(methodReference);
  }

  public final FieldReference getField(CharSequence name)
  {
    // Returns null both when no field was ever added and when the name is unknown.
    return (m_fields != null)? m_fields.get(name) : null;
  }

  public final FieldReference addField(FieldReference fieldReference)
  {
    if (m_fields == null)
    {
      m_fields = new HashMap<CharSequence,FieldReference>();
    }
    // Keyed by field name: a second field with the same name replaces the first in the map, while
    // the static or instance flag set for the first stays true.
    m_fields.put(fieldReference.getName(), fieldReference);

    if (fieldReference.isStatic())
    {
      m_hasStaticFields = true;
    }
    else
    {
      m_hasInstanceFields = true;
    }
    return fieldReference;
  }

  public void translate(MethodReference methodReference, ExecutionPlan executionPlan) 
    throws TLException
  {
    assert methodReference != null:
      "ClassInstance::translate(): methodReference is null.";
    assert executionPlan != null:
      "ClassInstance::translate(): executionPlan is null.";

    // Collected only when line numbers are requested; every later use is guarded by the same test.
    List lineNumbers = m_debugOptions.includesLineNumbers()? new ArrayList() : null;
    TimingGenerator timer = new TimingGenerator(m_debugOptions.isStepLevelTimingEnabled());
    
    try 
    {
      short maxStack = DEEPEST_PREAMBLE_STACK;
      m_compilerCache.startNewMethod(methodReference.getParamCount());
      // Reserves the first local after the parameters; the exception handler stores the thrown
      // object there before jumping to the cleanup subroutine.
      short retVal = m_compilerCache.useFreeLocalIndex();

      // The subclass preamble comes first in the body, followed by the phase 2 timing bracket and
      // the BEGIN_FUNCTION call with the context from local 1 and the plan name.
      ByteCodeOutputStream body = initializeMethod(newByteCodeOutputStream());
      timer.initialize(m_compilerCache);
      timer.reportGlobal(m_compilerCache, body, 2, true);

      int stepCount = 0;
      CharArrayReference planName = executionPlan.getNameOfPlan();

      body.write(ByteCode.ALOAD_1);
      body.push(planName);
      body.invoke(DynamicContext.BEGIN_FUNCTION);

      // first, set up and number all physical steps
      for (Iterator iterator = executionPlan.physicalSteps(); 
           iterator.hasNext(); 
           stepCount++)
      {
        // Every step is set up and numbered in plan order (0, 1, 2, ...) before any is installed,
        // so the indices are fixed when the second pass emits code and timing reports that use
        // them.
        PhysicalStep physicalStep = (PhysicalStep) iterator.next();
        physicalStep.setup(m_compilerCache);
        physicalStep.setStepIndex(stepCount);
      }

      for (Iterator iterator = executionPlan.physicalSteps(); iterator.hasNext(); )
      {
        PhysicalStep physicalStep = (PhysicalStep) iterator.next();

        // Offset relative to the body stream; it is shifted later by the prologue length once that
        // is known.
        int startPC = body.size();

        if (Debug.DEBUG) Debug.render(m_compilerCache, body, body.size());

        char disposition = physicalStep.getDisposition();

        // This should avoid timing redundancy in a chain of useless steps
        if (disposition != 'c' && disposition != '0')
        {
          timer.reportLocal(m_compilerCache, body, physicalStep.getStepIndex(), 2, true);
        }

        physicalStep.install(m_compilerCache, body);

        if (disposition != 'c' && disposition != '0')
        {
          timer.reportLocal(m_compilerCache, body, physicalStep.getStepIndex(), 2, false);
        }

        if (m_debugOptions.includesLineNumbers())
        {
          lineNumbers.add(new LineNumber(m_compilerCache.addLine(physicalStep.toString()),
            startPC));
        }

        // The stack need is the cache's current depth plus the step's own usage; the largest value
        // over all steps becomes max_stack.
        short stackSize = (short) (m_compilerCache.getStackDepth() + physicalStep.getStackUsage());
        if (maxStack < stackSize)
        {
          maxStack = stackSize;
        }
      }

      timer.reportGlobal(m_compilerCache, body, 2, false);

      // this should ensure that all forks are complete for the exception handler, but the
      // scope of any fork may exceed this.

      m_compilerCache.lock();

      //  reusables are pre-
      // declared so that they work within the scope of any step.  Forks, for example,
      // have a scope which exceeds this block.
      ByteCodeOutputStream blockStream = 
        createReusables(m_compilerCache, newByteCodeOutputStream());
      // *** WARNING *** no path can be allowed to go outside this block when the timer is
      // active.  an 'offStep' action must be included for any possible path -- that implies the
      // return statement.

      timer.initializeReport(m_compilerCache, blockStream, stepCount);

      // blockStream is the prologue that runs before the body: reusable locals, timing setup, then
      // step preambles; the phase 0 bracket opened here is closed only at the end of the cleanup
      // subroutine.
      timer.reportGlobal(m_compilerCache, blockStream, 0, true);
      timer.reportGlobal(m_compilerCache, blockStream, 1, true);

      if (Debug.DEBUG) Debug.render(m_compilerCache, blockStream, blockStream.size());
      appendStepInitializations(blockStream, timer);  // prepare preambles of physical steps

      int reportStartPC = blockStream.size();
      timer.reportGlobal(m_compilerCache, blockStream, 1, false);
      // Writes (bytes emitted by the closing report) mod 4 zero bytes: for 6 bytes, padding starts
      // at 1 + 2 = 3 and the loop writes 2 zeros.
      int padding = 1 + (blockStream.size() - reportStartPC) % 4;
      while (--padding > 0) { blockStream.write(0); }

      if (m_debugOptions.includesLineNumbers())
      {
        int lineNumberCount = lineNumbers.size(); 
        // Taken before the body is copied into blockStream, with nothing else written there first,
        // so adding it makes each step's offset point into the final method code.
        int plangenOffset = blockStream.size();
        for (int lineNumberIndex = 0; lineNumberIndex < lineNumberCount; lineNumberIndex++)
        {
          LineNumber lineNumber = (LineNumber) lineNumbers.get(lineNumberIndex);
          lineNumber.addBase(plangenOffset);
        }
      }

      // Appended to the body after every step, so it lies inside the try range.
      body.write(ByteCode.ALOAD_1);
      body.push(planName);
      body.invoke(DynamicContext.EXIT_FUNCTION);

      // Begin the try statement (open block):
      methodReference.m_startPC = (short) blockStream.size();
      blockStream.write(body.toByteArray());
      // The start and end offsets of the copied body bound the exception table range; the handler
      // offset is set below.
      methodReference.m_endPC = (short) blockStream.size();

      // Holds the return address that JSR pushes; it is stored on entry to the subroutine and used
      // by the closing return-from-subroutine.
      VarReference exceptionVar = VarReference.create(JavaLang.OBJECT, m_compilerCache);
      VarReference rv = null;
      if (executionPlan.returnsReference()) 
      {
        // A reference result on the stack is parked in a local so the subroutine can run before it
        // is reloaded and returned.
        rv = VarReference.create(XMLTypes.ITEM, m_compilerCache);
        blockStream.store(rv);
      }

      blockStream.write(ByteCode.JSR);
      // leap() leaves a branch placeholder that land() later fills with the subroutine's start;
      // both JSRs land at the same place.
      int jsrHere = blockStream.leap();

      // Runs only on the normal path, after cleanup has returned.
      timer.issueReport(m_compilerCache, blockStream);

      if (executionPlan.returnsReference()) 
      {
        blockStream.load(rv);
        blockStream.write(ByteCode.ARETURN);
      } 
      else 
      {
        blockStream.write(ByteCode.RETURN);
      }

      // Begin the catch handler for general exception:
      methodReference.m_handlerPC = (short) blockStream.size();

      // Handler entry: the thrown object is saved, cleanup runs through the subroutine, then the
      // same object is rethrown.
      blockStream.aStore(retVal);
      blockStream.write(ByteCode.JSR);
      int jsrHere2 = blockStream.leap();
      {
        blockStream.appendShort(0);
      }
      blockStream.aLoad(retVal);
      blockStream.write(ByteCode.ATHROW);

      // The subroutine starts here, right after the handler.
      blockStream.land(jsrHere);
      blockStream.land(jsrHere2);

      blockStream.store(exceptionVar);

      timer.reportGlobal(m_compilerCache, blockStream, 3, true);

      ByteCodeOutputStream cleanup = newByteCodeOutputStream();
      // cleanup is a scratch stream reused per step; steps that emit nothing get no timing bracket
      // or registration, and reset() empties it for the next step.
      for (Iterator iterator = executionPlan.physicalSteps(); iterator.hasNext(); )
      {
        PhysicalStep physicalStep = (PhysicalStep) iterator.next();
        int stepCode = physicalStep.getStepIndex();
        physicalStep.cleanUp(m_compilerCache, cleanup);
        if (cleanup.size() > 0)
        {
          if (Debug.DEBUG) Debug.render(m_compilerCache, blockStream, blockStream.size());

          timer.reportLocal(m_compilerCache, blockStream, stepCode, 3,
            true);
          blockStream.write(cleanup.toByteArray());
          timer.reportLocal(m_compilerCache, blockStream, stepCode, 3,
            false);

          timer.register(m_compilerCache, blockStream, stepCode, physicalStep);
          cleanup.reset();
        }
      }

      // Emitted inside the subroutine, after every step's cleanup code.
      m_compilerCache.freeLocals(blockStream);
      
      timer.reportGlobal(m_compilerCache, blockStream, 3, false);
      timer.reportGlobal(m_compilerCache, blockStream, 0, false);

      blockStream.returnFromSubRoutine(exceptionVar); // return from the jsr subroutine

      ByteCodeOutputStream attributeCode = newByteCodeOutputStream();
      if (m_debugOptions.includesLineNumbers())
      {
        appendLineNumberTable(attributeCode, lineNumbers);
      }

      // The next free local index serves as max_locals, since every local the method used has been
      // allocated by now.
      methodReference.setCode(this,
                          blockStream.toByteArray(), 0, blockStream.size(),
                          maxStack, m_compilerCache.useFreeLocalIndex(),
                          attributeCode.toByteArray());
    }
    catch(ConstantSizeExceededException e)
    {
      // When a constant too large is detected we need to wrap the exception.
      throw QueryException.constantTooLarge(e.getMessage());
    }

    // Pool well-formedness is checked only when assertions are enabled.
    assert m_constantPool.isWellFormed(true);
  }

  public abstract byte[] getAttributes();

  public final byte[] getByteCode()
  {
    return m_byteCode;
  }

  public byte[] atomize()
  {
    // Superclass and interface entries are added to the pool here, before the pool bytes are
    // written, so the indices written below resolve.
    short staticClassIndex = m_constantPool.addClass(m_superClass);

    short [] staticIndices = new short[m_implemented != null? m_implemented.length : 0];
    for (int i = 0; i < staticIndices.length; i++)
    {
      staticIndices[i] = m_constantPool.addClass(m_implemented[i]);
    }

    // Called before the pool is written, so any constants the subclass adds while building its
    // attributes are included.
    byte[] classAttributes = getAttributes();

    // Capacity estimate for the output stream; the constant pool size is added where the stream is
    // created.
    int size = STATIC_CLASS_SIZE                          // static structure of a class
                     + classAttributes.length             // attributes
                     + 8 + (m_implemented.length<<1);     // flags, this, parent, counts, implemented refs

    if (m_methods != null)
    {
      for (MethodReference methodReference : m_methods)
      {
        size += methodReference.getMethodSize();
      }
    }

    if (m_fields != null)
    {
      for (FieldReference fieldReference : m_fields.values())
      {
        size += fieldReference.getSize();
      }
    }

    ByteCodeOutputStream code = newByteCodeOutputStream(size + m_constantPool.getPoolSize());
    code.write(STATIC_INTRO);
    // The class file's constant_pool_count is one more than the number of entries, since index 0
    // is unused.
    code.appendShort(m_constantPool.getPoolCount() + 1);
    code.write(m_constantPool.getPool(), 0, m_constantPool.getPoolSize());

    // ClassAccessFlags: public, final, super
    code.appendShort(49);

    // This class and super class
    code.appendShort(m_classIndex);
    code.appendShort(staticClassIndex);

    code.appendShort(m_implemented.length);
    for (int i = 0; i < m_implemented.length; i++)
    {
      code.appendShort(staticIndices[i]);
    }

    // write out fields
    code.appendShort(getFieldCount());
    if (m_fields != null)
    {
      for (FieldReference fieldReference : m_fields.values())
      {
        fieldReference.render(code);
      }
    }

    // Methods are written from last added to first: methods added as A, B, C come out as C, B, A.
    int index = m_methods.size();
    code.appendShort(index);
    while ( --index >= 0)
    {
      MethodReference mth = m_methods.get(index);
      code.write(mth.getMethodInfo(), 0, mth.getMethodSize());
    }

    // Class attributes
    code.write(classAttributes);

    m_byteCode = code.toByteArray();
    return m_byteCode;
  }

  protected final boolean hasStaticFields()
  {
    return m_hasStaticFields;
  }

  protected final short getClassIndex()
  {
    return m_classIndex;
  }

  private void appendStepInitializations(ByteCodeOutputStream body, TimingGenerator timer)
  {
    // Only the first getInitializerCount() entries of the array are used.
    PhysicalStep [] preStep = m_compilerCache.getInitializers();
    int preCount = m_compilerCache.getInitializerCount();

    for (int i = 0; i < preCount; i++)
    {
      PhysicalStep physicalStep = preStep[i];
      int stepCode = physicalStep.getStepIndex();

      // Each preamble is bracketed by phase 1 local timing for its step index.
      timer.reportLocal(m_compilerCache, body, stepCode, 1, true);
      physicalStep.preamble(m_compilerCache, body);
      timer.reportLocal(m_compilerCache, body, stepCode, 1, false);
      if (Debug.DEBUG) Debug.render(m_compilerCache, body, body.size());
    }

    int size = body.size();

    if (Debug.DEBUG) size += 8;

    // With Debug on, the size used for alignment is raised by 8 and then by 1, 2 or 4 according to
    // its magnitude; 100 bytes become 108, then 109.
    if (Debug.DEBUG) size += size < 127? 1 : size < 32766? 2 : 4;  // bind to a label

    // Always writes 1 to 4 zero bytes: size 10 gives 10 & 3 = 2 and padding 2, while size 12 gives
    // padding 4.
    int padding = 4 - (size & 3);
    for (int i = 0; i < padding; i++) { body.write(0); size++;}

    if (Debug.DEBUG) Debug.render(m_compilerCache, body, -1);
    if (Debug.DEBUG) Debug.render(m_compilerCache, body, size);
  }

  private void appendLineNumberTable(ByteCodeOutputStream attributeCode, List lineNumbers)
  {
    // Attribute layout: name index, 4-byte length, 2-byte entry count, then a start offset and a
    // line per entry.
    attributeCode.appendShort(
      m_compilerCache.getConstantPool().addUTF8String(LINE_NUMBER_TABLE));

    int numLines = lineNumbers.size();

    // The length counts the 2-byte entry count plus 4 bytes per entry, so 3 entries give 14.
    int lnTableSize = 2 + (numLines << 2);
    attributeCode.appendInteger(lnTableSize);
    attributeCode.appendShort(numLines);
    for (int i = 0; i < numLines; i++)
    {
      LineNumber lineNumber = (LineNumber) lineNumbers.get(i);
      attributeCode.appendShort(lineNumber.getOffset()); // plangen line to be base relative
      attributeCode.appendShort(lineNumber.getLine());
    }
  }

  public static ByteCodeOutputStream createReusables(CompilerCache cache,
                                                     ByteCodeOutputStream code)
  {
    cache.begin(code);
    // Each type code may list local slots to preload with a fresh object of that type's class; the
    // objects are created at method start so any step can use them.
    for (int typeCode = 0; typeCode < DataTypes.NAMES.length; typeCode++)
    {
      short [] reusables = cache.getReusables(typeCode);
      if (reusables == null) continue;

      for (int i = 0; i < reusables.length; i++)
      {
        short localIndex = reusables[i];

        // A zero slot ends the list: {5, -7, 0, 9} fills locals 5 and 7 and ignores 9.
        if (localIndex == 0)
        {
          i = reusables.length; // done
          continue;
        }

        // A negative entry names the slot given by its absolute value.
        if (localIndex < 0)
        {
          localIndex = (short) -localIndex;
        }

        CodeGenerator.createObject(XMLTypes.getClassInfo(typeCode).getInternalForm(), code,
          cache.getConstantPool());

        code.aStore(localIndex);
      }
    }
    return code;
  }

  protected abstract ClassInfo getImplementingClass();
  
  protected final int getFieldCount()
  {
    return (m_fields != null)? m_fields.size() : 0;
  }
  
  protected final int getMethodCount()
  {
    return (m_methods != null)? m_methods.size() : 0;
  }  

  protected final void createConstructorsAndInitializers() throws TLException
  {
    try
    {
      // The static initializer is added to the method list before the constructor.
      createStaticInitializer();
      createConstructors();
    }
    catch(ConstantSizeExceededException e)
    {
      // When a constant too large is detected we need to wrap the exception.
      throw QueryException.constantTooLarge(e.getMessage());
    }
  }

  protected void createStaticInitializer()
  {
    // No <clinit> is generated when no static field exists; access 10 below is private (2) plus
    // static (8).
    if (m_hasStaticFields)
    {
      short nameIndex = m_constantPool.addUTF8String("<clinit>");
      short signatureIndex = m_constantPool.addUTF8String(CLINIT_SIGNATURE);

      // access: private, static
      MethodReference mthRef = new MethodReference(
        (short) 10, nameIndex, signatureIndex, 0, null);

      // Starts a fresh parameterless method in the shared cache; end() then records max_stack and
      // max_locals.
      ByteCodeOutputStream body = mthRef.begin(m_compilerCache.startNewMethod(0));

      short stackSize = renderFieldInitialization(body, true);
      body.write(ByteCode.RETURN);

      mthRef.end(m_compilerCache, stackSize, m_compilerCache.useFreeLocalIndex());

      addMethod(mthRef);
    }
  }

  /**
   * Fills the given method's code with each static field's destroy sequence and a return; it does
   * not add the method to the method list.
   */
  protected void renderStaticDestructor(MethodReference mthRef)
  {
    ByteCodeOutputStream body = 
      mthRef.begin(m_compilerCache.startNewMethod(mthRef.getParamCount()));

    short stackSize = renderFieldDestruction(body, true);
    body.write(ByteCode.RETURN);

    mthRef.end(m_compilerCache, stackSize, m_compilerCache.useFreeLocalIndex());
  }

  protected void createConstructors()
  {
    // Builds a public no-argument constructor that invokes the superclass's no-argument <init> on
    // this, then runs every instance field initializer.
    short nameIndex = m_constantPool.addUTF8String(ByteCode.INIT);
    short signatureIndex = m_constantPool.addUTF8String(ByteCode.EMPTY_SIGNATURE);
    short superRefIndex = 
      m_constantPool.addMethodRef(m_constantPool.addClass(m_superClass), ByteCode.INIT,
        ByteCode.EMPTY_SIGNATURE);

    // access: public
    MethodReference mthRef = new MethodReference(
      (short) 1, nameIndex, signatureIndex, 0, null);

    ByteCodeOutputStream body = mthRef.begin(m_compilerCache.startNewMethod(0));

    body.load(THIS);
    body.invokeSpecial(superRefIndex);

    short stackSize = renderFieldInitialization(body, false);
    body.write(ByteCode.RETURN);

    mthRef.end(m_compilerCache, stackSize, m_compilerCache.useFreeLocalIndex());

    addMethod(mthRef);
  }

  private short renderFieldInitialization(ByteCodeOutputStream stream, boolean isStatic)
  {
    // The stack need starts at 1 and is raised to the largest initializer stack usage among
    // matching fields; fields of the other kind are skipped.
    int requirement = 1;
    if (isStatic? m_hasStaticFields : m_hasInstanceFields)
    {
      for (FieldReference field : m_fields.values())
      {
        if (field.isStatic() != isStatic) continue;

        FieldReference.Initializer initializer = field.getInitializer();
        int required = initializer.getStackUsage();
        if (required > requirement)
        {
          requirement = required;
        }
        
        initializer.initialize(field, m_compilerCache, stream);
      }
    }
    assert requirement <= Short.MAX_VALUE;

    return (short) requirement;
  }

  private short renderFieldDestruction(ByteCodeOutputStream stream, boolean isStatic)
  {
    int requirement = 1;
    // Mirrors renderFieldInitialization but emits each initializer's destroy sequence.
    if (isStatic? m_hasStaticFields : m_hasInstanceFields)
    {
      for (FieldReference field : m_fields.values())
      {
        if (field.isStatic() != isStatic) continue;

        FieldReference.Initializer initializer = field.getInitializer();
        int required = initializer.getStackUsage();
        if (required > requirement)
        {
          requirement = required;
        }
        
        initializer.destroy(field, m_compilerCache, stream);
      }
    }
    assert requirement <= Short.MAX_VALUE;

    return (short) requirement;
  }

  private ByteCodeOutputStream newByteCodeOutputStream()
  {
    // Step-level tracing selects the debug stream variant; both variants share the compiler cache.
    return (m_debugOptions.isStepLevelTracingEnabled())
      ? (ByteCodeOutputStream) new DebugByteCodeOutputStream(m_compilerCache)
      : new ByteCodeOutputStream(m_compilerCache);
  }

  private ByteCodeOutputStream newByteCodeOutputStream(int size)
  {
    return (m_debugOptions.isStepLevelTracingEnabled())
      ? (ByteCodeOutputStream) new DebugByteCodeOutputStream(m_compilerCache, size)
      : new ByteCodeOutputStream(m_compilerCache, size);
  }

  /**
   * LineNumber holds line numbers for the LineNumberTable attribute of individual steps.
   */
  static class LineNumber
  {
    private int m_line;
    /**
     * Starts relative to the method body and becomes an offset into the whole method code once
     * addBase adds the prologue length.
     */
    private int m_offset;

    LineNumber(int line, int offset)
    {
      m_line = line;
      m_offset = offset;
    }

    public int getLine()
    {
      return m_line;
    }

    public int getOffset()
    {
      return m_offset;
    }


    public void addBase(int base)
    {
      m_offset += base;
    }
  }
}
