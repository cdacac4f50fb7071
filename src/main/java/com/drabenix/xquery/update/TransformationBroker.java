/*
 * Gives generated code access to a transformation processor: the ClassInfo, ConstructorInfo and
 * MethodInfo constants describe this class's constructor and bind method, and bind casts the held
 * processor back to TransformationProcessor to pass on the target sequence and depth.
 */
package com.drabenix.xquery.update;

import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
* Transform clause broker.
 */
public class TransformationBroker extends UpdateBroker
{

	// class information

	public static ClassInfo CLASS =
		new ClassInfo(TransformationBroker.class);

	// constructors

    /**
    * Constructor method signature.
     */
    public static final ConstructorInfo CONSTRUCTOR =
		new ConstructorInfo(CLASS, TransformationProcessor.class);

	// methods

	public static final MethodInfo BIND =
		new MethodInfo(CLASS, "bind", 
			new Class[] {OutputSequence.class, int.class}, void.class);

	/**
	 * <code>TransformationBroker</code> constructor.
	 */
	public TransformationBroker(TransformationProcessor updateProcessor)
	{
		super(updateProcessor);
	}

	/** Binds to a target sequence.
	 */
	public final void bind(OutputSequence targetSequence, int depth)
	{
		((TransformationProcessor) m_updateProcessor).bind(targetSequence, depth);
	}
}
