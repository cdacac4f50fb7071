package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.TraceOutputSequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.UDFExecutionPlan;

public class XQueryClassInstance extends ClassInstance {
	/**
	 * Local slots 0 to 3 are fixed for the generated methods: the instance, the dynamic context,
	 * the output sequence and the trace sequence; user function arguments start after these.
	 */
	public static final VarReference THIS = new VarReference(QueryProgram.CLASS, (short) 0);
	public static final VarReference DYNAMIC_INDEX = new VarReference(DynamicContext.CLASS, (short) 1);
	public static final VarReference OUTPUT_INDEX = new VarReference(XMLIO.OUTPUT_SEQUENCE, (short) 2);
	public static final VarReference TRACE_INDEX = new VarReference(TraceOutputSequence.CLASS, (short) 3);
  /**
	 * The execution plan
	 */
	private ExecutionPlan m_executionPlan;
  /**
   * The user-defined function execution plans
   */
  private UDFExecutionPlan[][] m_udfExecutionPlans;
  
	/**
	 * Uses the default query program class as the superclass.
	 */
	public XQueryClassInstance(
	  CharArrayReference p_name, 
    CharArrayReference p_version,
	  ExecutionPlan p_executionPlan,
    UDFExecutionPlan[][] p_udfExecutionPlans) {
	  this(p_name, 
				 p_version, 
				 p_executionPlan, 
				 QueryProgram.CLASS, 
         p_udfExecutionPlans);
	}

	public XQueryClassInstance(
	  CharArrayReference p_name, 
    CharArrayReference p_version,
	  ExecutionPlan p_executionPlan, 
    ClassInfo p_superClass, 
    UDFExecutionPlan[][] p_udfExecutionPlans) {
    super(p_name, p_superClass, p_version);
  
    m_executionPlan = p_executionPlan;
    m_udfExecutionPlans = p_udfExecutionPlans;
    
	}

  
  /**
   * Generates the class file bytes for the query program.
   */
  public byte[] generate() throws TLException {
		//Create the main method (public)
		createMainMethod((short) 1, m_executionPlan);
    
		// Create a public method for each user-defined function plan
    UDFExecutionPlan plan;
    // Every entry of the two-level array must be non-null; an empty inner array simply adds no
    // methods.
    for (int i=0; i<m_udfExecutionPlans.length; i++) {
      for (int j=0; j < m_udfExecutionPlans[i].length; j++) {
        plan=m_udfExecutionPlans[i][j];
        // Control flow is mapped before the method is created, since rendering the method uses the
        // plan.
        plan.mapControlFlow();
        // The local count adds 3 to the argument count for the fixed slots after this; for a
        // function with 2 arguments that gives 5.
        createMethod((short) 1, plan.getMethodName(), plan.getMethodDescriptor(), plan, (short)(plan.getArgumentCount()+3));
      }
    }
    
    // Constructors and initializers are made after all methods so the constant pool already holds
    // every entry they need before the class is assembled.
    createConstructorsAndInitializers();
    return atomize();
  }

  private static final ClassInfo[] EXECUTE_EXCEPT = { Utility.TL_EXCEPTION };

	/**
   * 
	 * Create and add the method "execute"
   */
	public void createMainMethod(short p_accessFlags, ExecutionPlan p_executionPlan) throws TLException {
		short name_index = m_constantPool.addUTF8String(QueryProgram.EXECUTE.getName());
		short descriptor_index = m_constantPool.addUTF8String(QueryProgram.EXECUTE.getDescriptor());
		// The 3 here is passed where the user function methods pass their argument count plus 3.
		MethodReference method = new MethodReference(p_accessFlags, name_index, descriptor_index, 3, EXECUTE_EXCEPT);
		// Add the method
		addMethod(method);
		// Render the method
		translate(method, p_executionPlan);
	}


  /**
	 * @see com.drabenix.xquery.codegen.ClassInstance#getAttributes()
	 */
	public byte[] getAttributes() {
		short source_file_index = m_constantPool.addUTF8String("SourceFile");
		// Find the start of the simple class name after the last '/'
		int index = m_name.indexOf('/');
		int i = 0;
		// Ends with i one past the last '/', or 0 if there is none; for "a/b/Q" i is 4 and the
		// file name becomes "Q.java".
		while (index != -1) {
			i = index + 1;
			index = m_name.indexOf('/', i);
		}
		ByteCodeOutputStream ret_val = new ByteCodeOutputStream(m_compilerCache, 10);
		// Count of attributes, then the attribute name index, a 4-byte length and a 2-byte index:
		// the SourceFile attribute layout of the class file format.
		ret_val.appendShort(1); // Attributes length
		ret_val.appendShort(source_file_index);
		// Attribute length
		ret_val.appendInteger(2);
		short source_file_name_index = m_constantPool.addUTF8String(m_name.getSubSequence(i, m_name.length()) + ".java");
		ret_val.appendShort(source_file_name_index);

		return ret_val.toByteArray();
	}


	/**
	 * @see com.drabenix.xquery.codegen.ClassInstance#initializeMethod(com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream initializeMethod(ByteCodeOutputStream p_outputStream) {
		// Initialize the compiler cache variables 
		m_compilerCache.initialize();
		return p_outputStream;
	}

	/**
	 * @see com.drabenix.xquery.codegen.ClassInstance#createStaticInitializer()
	 */
	protected void createStaticInitializer() {
		// The parent initializer runs first, then the release method is added.
		super.createStaticInitializer();
		// Create the release method
		createStaticDestructor();
		
		
	}
	/**
	 * Create a static destructor to release the static global variables
	 */
	private void createStaticDestructor() {
		// Create the method (public)
		short method_name = m_constantPool.addUTF8String(QueryProgram.RELEASE.getName());
		short method_descriptor = m_constantPool.addUTF8String(QueryProgram.RELEASE.getDescriptor());
		// The release method has an access flag of 1 and a 0 passed where the other methods pass
		// their local count, and declares no exceptions.
		MethodReference ret_val = new MethodReference((short) 1, method_name, method_descriptor, 0, null);
		// Render the method 
		renderStaticDestructor(ret_val);
		// Add the method
		addMethod(ret_val);
	}
	
	/**
	 * The implementing class
	 */
	protected ClassInfo getImplementingClass() {
		return QueryProgram.CLASS;
	}
}
