package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.binding.DynamicQueriableInstance;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;

/**
 * Creates a variable or internal column which is bound
 * to the nodes of a particular document, or a collection
 * of documents.   This class is derived from the data source
 * abstraction.
 */
public class BindDocument extends AbstractDataSource 
{
	/**
	 * A pointer to the input source.
	 */
	protected int m_source;

	/**
	 * True if this is a collection.
	 */
	protected boolean m_isCollection;
	
	/**
	 * A marker indicating that a content type has been supplied.
	 */
	private final boolean m_isContentTypeSupplied;
	
	/**
	 * The URI indicating the source of the information.
	 */
	private final Provider m_uriArgument;
	
	/**
	 * The content type, or <tt>null</tt>.
	 */
	private final Provider m_contentTypeArgument;

	/**
	 * The cached copy of the dynamic Queriable for the source.
	 */
	private VarReference m_queriableIndex;
	
	/**
	 * Creates a data source for a given stream and markup scheme
	 * @param expr  the parser expression component
	 * @param source   the source of the information
	 * @param isCollection  true if this binds a collection
	 * @param inputMode  the input mode
	 * @param isContentTypeSupplied  true if a content type is supplied
	 * @param uriArgument   the URI path to the document
	 * @param contentTypeArgument  the content type, or null
	 * @throws AssertionError if uriArgument is <code>null</code>
	 */
	public BindDocument(XQueryExpression expr, 
											int source, 
							        boolean isCollection, 
							        int inputMode,
	                    boolean isContentTypeSupplied,		
											Provider uriArgument,
											Provider contentTypeArgument)
	{
		super(expr, inputMode);
		 // A null URI argument is caught by this assertion only when assertions are enabled.
		 assert uriArgument != null
		 	: "BindDocument(): uriArgument is null.";
		 	
		m_source = source;
		m_isCollection = isCollection;
		m_isContentTypeSupplied = isContentTypeSupplied;
		m_uriArgument = uriArgument;
		m_contentTypeArgument = contentTypeArgument;
	}
  
 	public Source getOrigin()
 	{
 		return this;
 	}
 	
 	public final int getQueriableIndex()
 	{
 		return m_source;
 	}
 		
	public final boolean isRefinable()
	{
		return true;
	}
	
	public boolean isDependent()
	{
		return true;
	}

	
	/**
	 * Merges a directly following reference to this source into this step. 
	 */
	public PhysicalStep optimize()
	{
		//collapse sequences of the form
		//   [bind-document [reference]]  ->  [reference
		PlanStep first = next();
		// Only an immediately following 's' reference whose origin is this step and that is not
		// pinned is folded into it; anything else is left as it is.
		if (first instanceof AbstractReference && first.getDisposition() == 's')
		{
			AbstractReference ps = (AbstractReference) first;
			if (ps.getOrigin() == this && !isPinned())
			{
				//if the reference originates here and this step is not
				//pinned, then strip it...and adjust the configuration accordingly
				PlanStep after = first.next();
				// The reference is unlinked from both directions before subsume, so the plan stays
				// doubly linked.
				setNext(after);
				if (after != null)
				{
					after.setPrevious(this);
				}

				subsume(ps);
			}
		}
		return this;
	}
	
	/**
	 * Transcribes the optimization state to the provided
	 * physical plan (PPT) rendering.
	 */
	public void render(QNameTable qntab,
											 OutputSequence output,
											 int level)
		throws TLException
	{
		assert qntab != null;
		assert output != null;
		int offset = 0;
		// The element is closed at once only when there is no reference; otherwise the reference
		// is rendered as its child.
		output.storeElement(  ++offset, Physical.NAMESPACE_PREFIX, qntab.get("http://www.planvendor.example/xquery/physical-plan", "bind-document"), level, null, m_reference == null);
		output.storeAttribute(++offset,        null,               qntab.get(null,                  "source"),   new XSInteger(m_source),    level+1,   null, null, true);
		output.storeAttribute(++offset,        null,               qntab.get(null,                  "id"), 	     new XSInteger(hashCode()), level+1,   null, null, true);
		
	  // piggy-back any references we may have 
		if (m_reference != null)
			m_reference.render(qntab, output, level+1);
	}	
	
	/**
	 * Returns the type of the bound value.
	 */
	public final int getType()
	{
		return 1;
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#isSingleBinding()
	 */
	public boolean isSingleBinding() 
	{
		// A collection, or a merged reference, can yield more than one binding.
		return !m_isCollection && m_reference==null;
	}	
	
	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#setup(CompilerCache)
	 */
	public void setup(CompilerCache cache) 
	{	
		super.setup(cache);
		m_queriableIndex = VarReference.create(Queriable.CLASS, cache);
		
	}

	/**
	 * @return the code sequence required to execute this operation
	 * @param cache  the compilation state
	 * @param out  the code stream
	 */
	public ByteCodeOutputStream render(CompilerCache    cache,
																		 ByteCodeOutputStream out)
	{
		//register...
		cache.addInitializer(this);
	
		//perform the (bind) operation on the Queriable
		out.load(XQueryClassInstance.DYNAMIC_INDEX);
		// The URI from the stack goes under the dynamic context so LOOKUP_QUERIABLE receives (dyn,
		// uri).
		out.swap();
		out.invoke(DynamicContext.LOOKUP_QUERIABLE);
		if (m_isContentTypeSupplied)
		{
			// bind with the content type
			out.swap();
			out.load(m_queriableIndex);
			out.checkCast(getLexicalForm(), DynamicQueriableInstance.CLASS);
			// Each dupX2 and pop pair rotates a value under the two below it, so the content-type
			// call receives queriable, dyn, uri and content type in that order.
			out.dupX2();
			out.pop();
			out.load(XQueryClassInstance.DYNAMIC_INDEX);
			out.dupX2();
			out.pop();
			out.invoke(DynamicQueriableInstance.BIND_CONTENT_TYPE);
		}
		else
		{
			// bind without a content type
			out.load(m_queriableIndex);
			out.checkCast(getLexicalForm(), DynamicQueriableInstance.CLASS);
			out.swap();
			out.load(XQueryClassInstance.DYNAMIC_INDEX);
			out.swap();
			out.invoke(DynamicQueriableInstance.BIND);
		}

		// perform the uri
		m_uriArgument.reset(cache, out);

	  // perform the content type
		if (m_contentTypeArgument != null)
			m_contentTypeArgument.reset(cache, out);
			
		
		// perform the (reset) on the entry point.
		setEntryPoint(out, cache);
		  
		// advance the input sequence
		out.load(getSequenceIndex(cache));
		// One copy of the sequence stays on the stack after NEXT consumes the other, which keeps
		// the net stack usage at 0.
		out.dup();
		out.invoke(InputSequence.NEXT);
		
		//start running trace...
		if (Debug.DEBUG)
		{
			Debug.render(cache, out, out.size(), Debug.REPORT_INT);
		}
				
		return out;
	}

	/**
	 * @see Provider#getStackUsage()
	 **/
	public short getStackUsage() 
	{
		return 4;
	}

	/**
	 * @see Provider#getStackNetUsage()
	 **/
	public short getStackNetUsage() 
	{
		return 0;
	}

	/**
	 * @see com.drabenix.xquery.plan.PlanStep#initialize
	 */
	public ByteCodeOutputStream preamble(CompilerCache cache,
                                       ByteCodeOutputStream out)
	{	
		// thisObject.getDynamicQueriable(source)
		// dup; store cacheIndex
		out.load(XQueryClassInstance.THIS);
		out.push(m_source);
		out.invoke(QueryProgram.GET_DYNAMIC_QUERIABLE);
		// The dynamic queriable stays on the stack as the target of the load call below, while a
		// copy is cached for render.
		out.dup();
		out.store(m_queriableIndex);

		// set up the load options
		out.load(XQueryClassInstance.THIS);
		out.load(XQueryClassInstance.DYNAMIC_INDEX);
		out.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
		out.push(isForUpdate());
		out.push(false);
		out.push(null);
		out.push(false);
		out.invoke(LoadOptions.CREATE);
	
		//compile the expression we use as the root for the input
		//sequence...call "load" on the factory
		out.invoke(m_isCollection ? Queriable.LOAD_COLLECTION : Queriable.LOAD_DOCUMENT);
		
		// store the target sequence descriptor
	  out.dup();
		// Two copies: one is stored, one is wrapped by InputSequence.CREATE, and the one left is
		// popped before returning.
		out.dup();
		out.store(getSequenceIndex(cache));
		
		//we store a "nested" sequence...so we must create a new
		//input sequence to cycle over this object.  First, we
		//need to push the lexical form.
		out.push(getLexicalForm());
		//the axis of the reference, if any
		out.push((m_reference != null) ? m_reference.getAxis() : 3);
		//now, the input mode
		out.push(getInputMode());
		
		//set reset required...
		out.push(isResetRequired());
		out.invoke(InputSequence.CREATE);
	
	 	//we also should know the list of "included" kinds.
	 	includeMetaNodes(out, getIncluded());
		
		//set iterator if needed...
		if (isIterated())
		{
			useIterable(cache, out);	
		}
		out.pop();
		return super.preamble(cache, out);
	}

	/**
	 * Ends the input sequence safely.
	 */
	public void cleanUp(CompilerCache cache, 
	                    ByteCodeOutputStream out)
	{
		out.load(getSequenceIndex(cache));
		out.invoke(DynamicUtility.SAFE_END);
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.ReferenceSource#newReference(XQueryExpression, int, MetaReferenceSet, int, int, boolean, boolean)
	 */
	public final ChildReference newReference(XQueryExpression expr, 
																					 int axis, 
																					 MetaReferenceSet subExpressions,
																					 int disposition, 
																					 int included,
																					 boolean retained,
																					 boolean useScope)
	{
		return new Reference(expr, axis, subExpressions, this, disposition, 
												 included, retained);
	}
		
}
