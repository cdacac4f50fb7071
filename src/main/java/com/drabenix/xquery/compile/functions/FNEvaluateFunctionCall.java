package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.verify.AtomizationFilter;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.plan.physical.AbstractDataSource;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;

/**
 * Physical operator that generates bytecode to evaluate a query string, binding the remaining
 * arguments to its external variables.
 */
public class FNEvaluateFunctionCall extends AbstractDataSource  {

	private final Provider[] 	m_arguments;
	
	private final SequenceType  m_returnType;

	private final boolean 		m_isSynchronousSpecified;

	private final boolean       m_isDirectComposition;
	
	private VarReference        m_decoratorVar;
    
	private VarReference        m_atomizeFilterVar;

	/** Constructs a function call scalar.
	 * 
	 * @param fnCallContext The function call context.
	 * @param isSynchronousSpecified Whether a processing mode argument is given.
	 * @param isDirectComposition Whether the call writes directly to the output sequence.
	 */
	public FNEvaluateFunctionCall(
		FNEvaluateFunctionCallContext fnCallContext,
		boolean isSynchronousSpecified,
		boolean isDirectComposition) {
		
		// The second super argument is 4 for node-typed results and 8 otherwise.
		super(
			fnCallContext.getLexicalValue(), 
			fnCallContext.getReturnType().isNode() ?  4 : 8);

		this.m_arguments = fnCallContext.getArguments();
		this.m_returnType = fnCallContext.getReturnType();
		this.m_setsEntryPoint = true;
		this.m_isSynchronousSpecified = isSynchronousSpecified;
		this.m_isDirectComposition = isDirectComposition;
	}

	public int getType() {
		// Node results report type 1; atomic results report their basic type.
		return m_returnType.isNode() ? 1 : m_returnType.getBasicType();
	}
	
	@Override
	protected ClassInfo getClassInfo() {
		// The generated runtime class depends on the composition mode, so every invoke below must
		// match it.
		return m_isDirectComposition ? FNEvaluateOutputSequenceProvider.CLASS : FNEvaluateProxiedIOSequence.CLASS;
	}
	
	@Override
	protected ChildReference newReference(
			XQueryExpression expr,
			int localSlot,
			MetaReferenceSet included,
			int axisType,
			int propertyType,
			boolean conditional,
			boolean findEarliest) {
			
		return new Reference(expr, localSlot, included, this, axisType, propertyType, false, false);
	}

	public short getStackUsage() {
		return 8;
	}

	public short getStackNetUsage() {
		// Direct composition leaves two extra values on the stack; every argument value is
		// consumed by binding.
		return (short) ((m_isDirectComposition ? 2 : 0) 
				- m_arguments.length);
	}

	@Override
	public void setup( CompilerCache cache )
    {
        super.setup( cache );
        
        // The decorator and atomization filter slots exist only for direct composition; the filter
        // only for non-node results.
        if (m_isDirectComposition) {
        	m_decoratorVar = VarReference.create(OutputSequenceDecorator.CLASS, cache);
        	if (!m_returnType.isNode()) {
        		m_atomizeFilterVar = VarReference.create(AtomizationFilter.CLASS, cache);
        	}
        }
    }
	
	/** Establish state unique to the particular instance of the 
	 * streaming implementation of the physical operator. 
	 */
	@Override
	public ByteCodeOutputStream preamble( CompilerCache cache, ByteCodeOutputStream out )
    {
		if (m_isDirectComposition) {
			//---- decorator = new OutputSequenceDecorator();
			out.invoke(OutputSequenceDecorator.NEW_INSTANCE);
			out.store(m_decoratorVar);
	
			if (!m_returnType.isNode()) {
		        
		        //---- filter = new AtomizationFilter();
	        	out.invoke(AtomizationFilter.NEW_INSTANCE);
	        	
	        	//---- filter.enableSetComplete(false);
	        	out.dup();
	        	// Disabling set-complete keeps the filter from completing the sequence.
	        	out.push(false);
		        out.invoke(OutputSequenceFilter.ENABLE_SET_COMPLETE);
	        	
	        	out.store(m_atomizeFilterVar);
        	}

			//---- seq = new FNEvaluateOutputSequenceProvider();
	        out.invoke(FNEvaluateOutputSequenceProvider.NEW_INSTANCE);
		} else {
			// this.sequence = new FNEvaluateProxiedIOSequence(); 
			
			out.load( XQueryClassInstance.DYNAMIC_INDEX );
			out.invoke( FNEvaluateProxiedIOSequence.NEW_INSTANCE );
			
			// this.sequence = this.sequence.create(); 
			
	        generateCreate( out, cache );
		}
        
        // Save the sequence

        out.store( getSequenceIndex( cache ) );
        
        return out;
    }

	
	/** Generate output and control state.
	 * @param cache	The code generation cache.
	 * @param out The byte code output stream.
	 */
	@Override
	protected ByteCodeOutputStream render( CompilerCache cache, ByteCodeOutputStream out )
	{
		cache.addInitializer( this );
		
		out.load( getSequenceIndex( cache ) );
		
		if (m_isDirectComposition) {
			//------seq.init();
	        out.invoke( FNEvaluateOutputSequenceProvider.INIT );
		} else {
			//------sequence.init(); 
			out.invoke( FNEvaluateProxiedIOSequence.INIT );
		}
		
		// The loop stops above index 0 (the query), or above 1 when a processing mode occupies
		// index 1; those are bound separately below.
		boolean isSynchronousUnspecified = !m_isSynchronousSpecified;
		// Note: Arguments need to be bound in reverse order.
		// And the previous provider leaves the value on the stack.
		// So bind the arguments in reverse order to simplify stack manipulation.
		for (int idx = m_arguments.length -1; idx > (isSynchronousUnspecified ? 0 : 1) ; idx-- ) {
			//=== sequence.{bindValue|bindSequence}
			out.load( getSequenceIndex( cache ) );
			// The argument value is already on the stack, so swap puts the sequence object beneath
			// it as receiver.
			out.swap();
			out.push(m_arguments[idx].isExactlyOne());
			if (m_arguments[idx].isSingleton()) {
				if (m_isDirectComposition) {
					out.invoke(FNEvaluateOutputSequenceProvider.BIND_VALUE);
				} else {
					out.invoke( FNEvaluateProxiedIOSequence.BIND_VALUE );
				}
			}
			else {
				// Sequence bindings also need to know whether the input must be reset.
				out.push(m_arguments[idx].isResetRequired());
				if (m_isDirectComposition) {
					out.invoke( FNEvaluateOutputSequenceProvider.BIND_SEQUENCE );
				} else {
					out.invoke( FNEvaluateProxiedIOSequence.BIND_SEQUENCE );
				}
			}
		}

		//------seq.bindQuery(t)
		out.load( getSequenceIndex( cache ) );
		out.swap();
		if (m_isDirectComposition) {
			out.invoke( FNEvaluateOutputSequenceProvider.BIND_QUERY );
		} else {
			out.invoke( FNEvaluateProxiedIOSequence.BIND_QUERY );
		}
		
		if (m_isSynchronousSpecified) {
			if (m_isDirectComposition) {
				// In direct composition the processing-mode value is discarded.
				out.pop();
			} else {
				out.load( getSequenceIndex( cache ) );
				out.swap();

				//------sequence.setProcessingMode(mode)
				out.invoke( FNEvaluateProxiedIOSequence.SET_PROCESSING_MODE );
			}
		}

		//---- provider.provide(context, outSeq);
		out.load( getSequenceIndex( cache ));
		if (m_isDirectComposition) {

			//---- dynamic context
			out.load(XQueryClassInstance.DYNAMIC_INDEX );

			//---- output sequence
			out.load(XQueryClassInstance.OUTPUT_INDEX );

			cache.pushDepth(out);
			// Branches on the output index; when it is zero the redirection through the decorator
			// is skipped.
			int whichEnumeration = out.ifEqualToZero();

			//---- redirect the output through the decorator
			out.load(m_decoratorVar);
			out.swap();
			cache.pushDepth(out);
			out.invoke(RedirectOutputSequence.TARGET);

			//---- filter.setOutputSequence(decorator);
			out.load(m_decoratorVar);
			// The filter receives the decorator as its output only for non-node results.
			if (m_atomizeFilterVar!=null) {
				out.load(m_atomizeFilterVar);
				out.swap();  
				out.invoke(OutputSequenceFilter.SET_OUTPUT_SEQUENCE);
			}
			
			out.land(whichEnumeration);
			out.invoke( FNEvaluateOutputSequenceProvider.PROVIDE );
		} else {
			out.invoke( InputSequence.START );
		}

		// Load arguments - prepare dependencies
		for (int idx = 0; idx < m_arguments.length; idx++) {
			// Arguments are reset after binding so their dependencies are prepared before the
			// sequence is read.
			m_arguments[idx].reset (cache, out);
		}

		if (!m_isDirectComposition) {
			setEntryPoint (out, cache);
			
			//---- reference = sequence.next();
		    out.load(getSequenceIndex(cache));   // stack: (-- sequence)
		    out.dup();                           // stack: (-- sequence sequence)
		    out.invoke(InputSequence.NEXT);      // stack: (-- sequence id)
			
		    if (Debug.DEBUG) {
			    Debug.render( cache, out, out.size(), Debug.REPORT_INT );
		    }
		}
		
		return out;
	}

	/** Clean-up akin to codegen finalization.
	 * @param out The byte code output stream.
	 * @param cache The code generation cache.
	 */
	@Override
	public void cleanUp( CompilerCache cache, ByteCodeOutputStream out )
	{
		if (!m_isDirectComposition) {
	        out.load( getSequenceIndex( cache ) );
	        
	        // --- if (sequence == null) goto exit;
	        out.write( -58 ); 
	        out.leap();

			// --- sequence.end();
	        out.load( getSequenceIndex( cache ) );
	        out.invoke( InputSequence.END );
	        
			// === exit :
	        out.land();
		}
		super.cleanUp( cache, out );
	}

	// ==== Implements the DataSource interface ================
	@Override
	public void render( QNameTable names, OutputSequence output, int operation ) throws TLException {
		output.storeElement( 1, Physical.NAMESPACE_PREFIX, names.get( "http://www.rainingdata.com/xquery/physical-plan", "evaluate" ), operation, null, true );
	}
	
	protected ChildReference directImpl(
			XQueryExpression expr,
		int operation,
		int select,
		MetaReferenceSet included,
		int phase) {
			
		return new Reference(expr, operation, included, this, phase, select, false, false);
	}	
	
	protected Provider getSelfAxisIndirect(XQueryExpression expr,	int phase, int inspect) {
		return new Reference(
			expr,
			7,
			getIncluded(),
			this,
			inspect,
			phase, true, false);
	}
}
