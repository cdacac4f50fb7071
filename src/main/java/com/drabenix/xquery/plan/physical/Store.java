package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.output.OutputAnnotator;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

/**
 *   Store is a physical step that is responsible for outputting "raw"
 *   XDM instances. Subclasses supply the actual storing code for their
 *   node kind; this class emits the surrounding text status handling.
 * 
 *   This step always writes to "output".
 * 
 * @see AbstractPhysicalStep
 */
public abstract class Store extends AbstractPhysicalStep
{
	//////////////////////////////////////////////////////////////////////////////
	//
	//	Constants:
	//
	//////////////////////////////////////////////////////////////////////////////

	  public static final int TEXT_COMPLETE   = 0;	// no leading space
	  public static final int TEXT_INCOMPLETE = 1; // potential leading space
	  public static final int MERGED_TEXT     = 2; // single space merged into text


	//////////////////////////////////////////////////////////////////////////////
	//
	//	Data Members:
	//
	//////////////////////////////////////////////////////////////////////////////

	protected Provider m_provider;
	private boolean m_isComplete;
	private boolean m_isAnnotated;
	private int m_typeUniqueId;
	protected VarReference m_statusIndex;
	    //
	     // this variable is initialized only when the QName provider
	     // is not a singleton. It records whether the provider has already been consumed.
		 //
		 
	//////////////////////////////////////////////////////////////////////////////

	// ByteCodeOutputStream support -

	public static final ClassInfo CLASS = new ClassInfo (Store.class);
	
	public static final MethodInfo PRE_NODE =
		new MethodInfo (
			CLASS, "preNode",
			new Class[] {
				OutputSequence.class,
				int.class,  // text status
				int.class, 	// node count
				int.class // depth
				},
			void.class
		);

		
	public static final MethodInfo PRE_TEXT =
		new MethodInfo (
			CLASS, "preText",
			new Class[] {
				OutputSequence.class,
				int.class, // node count
				int.class, // 	node type
				int.class,  // text status
				int.class // depth
				},
			void.class
		);
		
	/** 
	 * 	Encapsulates the identify and store  algorithm in an easily invokable method.
	 *  Method signature: <p>
	 *	void identifyAndStore(InputSequence,OutputSequence,int,boolean)
	 *  <p>
	 */	
	public static final MethodInfo IDENTIFY_AND_STORE =
		new MethodInfo (
			CLASS, "identifyAndStore",
			new Class[] {
				InputSequence.class,
				OutputSequence.class,
				int.class, // the depth
				boolean.class // has identity
				},
			void.class
		);
    //////////////////////////////////////////////////////////////////////////////
	/**
	 * 	 Constructor for use by the byte code compiler.
	 *
	 * 	 @param provider A provider of the raw XDM instances.
	 *
	 * 	 @param complete True if the stored item is complete.
	 */
	protected Store (XQueryExpression expression, Provider provider, boolean complete)
	{
		super (expression);

		// initialize the input/output specification
		m_provider = provider;

		m_isComplete = complete; 
	}


	//////////////////////////////////////////////////////////////////////////////

	public final char getDisposition()
	{
		return 'S';
	}


	//////////////////////////////////////////////////////////////////////////////

	protected ByteCodeOutputStream render (CompilerCache cache, ByteCodeOutputStream stream)
	{
		 // isEmpty returns 0 unless a subclass overrides it; a nonzero value is a pending jump
		 // that is landed below on a branch that pops the value left on the stack.
		 int jumpAroundIfEmpty = isEmpty (cache, stream);

		// a sub class can override the isHeterogeneous() method returning true
		// to indicate that storing may happen within the control of some logic from the subclass.
		//

         int jumpPoint=-1;
         int type=-1;
		 boolean constructed= false;
		 // A heterogeneous subclass controls its own storing, so no text status or leading-space
		 // handling is emitted here and store is called directly.
		 if(!this.isHeterogeneous()){	
			 type = this.getNodeType();
			 constructed = this.isConstructedText();
			 // For node type 16 that is not constructed text, depth is pushed so a depth of zero
			 // jumps past the status call; the jump lands before store, which then still runs.
			 if (type == 16 && !isConstructedText())
			{

				cache.pushDepth (stream);

				stream.write (ByteCode.IFEQ);	// jump if zero

				 jumpPoint = stream.leap ();
		}

		// Every node kind other than 3 and 16 goes through preNode, which emits any pending
		// leading space as its own text node before the node.
		if (type != 3 && type != 16){ 

			stream.load (XQueryClassInstance.OUTPUT_INDEX);           

			cache.pushTextStatus (stream);
		            
		            cache.pushNodeCounter (stream);

			cache.pushDepth (stream);

			stream.invoke (PRE_NODE);

			// With no depth check, jumpPoint stays -1; landing it is assumed to do nothing.
			stream.land (jumpPoint);

			// Once a whole node is stored, no leading space is pending for the next item (set
			// before the store, whose loop over several items jumps back to the provider).
			stream.push(Store.TEXT_COMPLETE);

			cache.saveTextStatus(stream);

			// store the value of the cargo while depth is still on the stack.
			store (cache, stream);

		}else{

			stream.load (XQueryClassInstance.OUTPUT_INDEX);
		           
			cache.pushNodeCounter (stream);

			// Constructed text is reported to preText as type 3, so its space can merge even at
			// depth zero.
			stream.push(constructed? 3 :  this.getNodeType());
					 
			// A text node takes no leading space: it joins an atomic before it directly.
			if (type == 3 && !constructed)
				stream.push(Store.TEXT_COMPLETE);
			else
				cache.pushTextStatus(stream);
					 
			cache.pushDepth (stream);
					 
			stream.invoke(PRE_TEXT);

			// After type 3 the next item may need a separating space (TEXT_INCOMPLETE); after type
			// 16 a single space is marked as merged (MERGED_TEXT).
			stream.push(type==3? Store.TEXT_INCOMPLETE : Store.MERGED_TEXT);
					 
					 cache.saveTextStatus(stream);

			stream.land (jumpPoint);

			store(cache,stream);
		} 
		 } else {
			 
			store(cache, stream);
		 }

		if (jumpAroundIfEmpty != 0){

			// The non-empty path jumps over the pop that only the empty path needs.
			stream.write (ByteCode.GOTO);

			stream.leap ();

			stream.land (jumpAroundIfEmpty);

			// On the empty path the value left on the stack is dropped.
			stream.write(ByteCode.POP);

			stream.land ();
		}

		// Incomplete pieces share one node number, so the counter moves only when a complete item
		// ends.
		if (isComplete ())	// bump node counter only if you are a complete item
		{
			cache.bumpNodeCounter (stream);
		}

		afterEmpty (cache, stream);

		return stream;
	}



	//////////////////////////////////////////////////////////////////////////////

	public static void preText (
		OutputSequence target,
		int       nodeCount,
		int       nodeType,
		int       textStatus,
		int       depth)
		  throws TLException
	{
		

		// The space is added only when the earlier item left MERGED_TEXT and either this is nested
		// (depth above 0) or this node is type 3; at depth 0 a node of another type gets none.
		if (textStatus == MERGED_TEXT && (depth>0 || nodeType==3)) // only one leading space merged into a text node
	   {	 
			target.storeText
			(
				nodeCount,
				XSString.SPACE,
				depth,
				false
			);
	   }
	}

	/**
	 * Any nonzero status (TEXT_INCOMPLETE or MERGED_TEXT) emits one text node with a null
	 * reference before the node; TEXT_COMPLETE emits nothing.
	 */
	public static void preNode (
		OutputSequence target,
		int       textStatus,
		int       nodeCount,
		int       depth)
		  throws TLException
	{
           if (textStatus > TEXT_COMPLETE) // any leading space stored as a text node
	   {	 
			target.storeText
			(
				nodeCount,
				CharArrayReference.NULL_REFERENCE,
				depth,
				true
			);
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public final void annotate(SequenceType type)
	{
		assert (type!=null)
			: "Store::annotate(): sequenceType is null.";
		
		m_isAnnotated = true;

		// Taken from the item type only, so all items of the sequence are annotated with one type
		// id.
		m_typeUniqueId= type.getItemType()
						.getTypeComponent()
						.getUniqueId();
	}


	//////////////////////////////////////////////////////////////////////////////

	public final void markAsComplete ()
	{
		m_isComplete = true;
	}


	//////////////////////////////////////////////////////////////////////////////

	protected final boolean isAnnotationRequired ()
	{
		return m_isAnnotated;
	}


	//////////////////////////////////////////////////////////////////////////////

	protected final int getTypeUniqueId ()
	{
		return m_typeUniqueId;
	}


	//////////////////////////////////////////////////////////////////////////////

	protected void afterEmpty (
		CompilerCache cache,
		ByteCodeOutputStream stream)
	{

	}
	//////////////////////////////////////////////////////////////////////////////

	protected int isEmpty (
		CompilerCache cache,
		ByteCodeOutputStream stream)
	{
		return 0;
	}
	
	//////////////////////////////////////////////////////////////////////////////

	protected final int setupQName (
		CompilerCache cache,
		ByteCodeOutputStream stream,
		Provider provider,
		boolean first)
	{

		// expects some textual value on the top of the stack.

		int jumpAroundThrow = 0;		
		int jumpAroundExit;		
		
		// A provider that is not a singleton may yield several items, so m_statusIndex records
		// whether one was already taken; a second item takes the error path.
		if (!provider.isSingleton ())
		{
			
			cache.addInitializer (this);	

			 m_statusIndex= VarReference.create (ClassInfo.PRIMITIVE_INT, cache);

			stream.load (m_statusIndex);

			stream.write (ByteCode.IFEQ);	// jump if zero

		      // Status zero means no item yet: mark it and go on. The next test takes the status
		      // as input and jumps around the throw only if it is zero.
		      int jumpIfNotExecuted = stream.leap ();

			  stream.write (ByteCode.IFEQ);	// jump if zero

			  jumpAroundThrow = stream.leap ();	

			// throw error

			exception ("xq-dynamic-00009", cache, stream, getLexicalForm (),provider);

			///////////////////////////////
			stream.land (jumpIfNotExecuted);			

			stream.push (true);	// EXECUTED

			stream.store (m_statusIndex);

			///////////////////////////////

			stream.write (ByteCode.IFNE);	// jump if not zero

			jumpAroundExit = stream.leap ();
		}
		else
		{
			// singleton check: an empty value raises the error.

			stream.write (ByteCode.DUP);

			stream.invoke (XMLTypes.IS_EMPTY);

			stream.write (ByteCode.IFEQ);	// jump if zero

			jumpAroundExit = stream.leap ();
		}

		      // Both error paths drop the value before raising xq-dynamic-00009.
		      stream.write(ByteCode.POP);

			   exception ("xq-dynamic-00009", cache, stream, getLexicalForm (),provider);

		stream.land (jumpAroundExit);

		if (!provider.isSingleton ())
		{
			stream.invoke (XMLTypes.GET_TYPED_VALUE);
		}

		if (first)
		{
			stream.load (XQueryClassInstance.OUTPUT_INDEX);

			// The output reference must sit under the QName value for the later store.
			stream.write (ByteCode.SWAP);
		}

		// Values not already of type 46 are cast once through a temporary of type 46.
		if (provider.getType () != 46)
		{
			VarReference tempRef = VarReference.create (46, cache);
			
			// cast only one level.
				
			stream.load (tempRef);

			stream.write (ByteCode.SWAP);
			
		 	stream.invokeXQueryCast(provider.getLexicalForm());
		
			stream.load (tempRef);
		}

		stream.write (ByteCode.DUP);

		stream.invoke (XMLTypes.GET_PREFIX);

		stream.write (ByteCode.SWAP);

		stream.load (XQueryClassInstance.DYNAMIC_INDEX);

		stream.invoke (QueryRuntime.GET_NAME_TABLE);

		stream.write (ByteCode.SWAP);

		stream.write (ByteCode.DUP);

		stream.invoke (XMLTypes.GET_NAMESPACE_URI);

		stream.write (ByteCode.SWAP);

		stream.invoke (XMLTypes.GET_LOCAL_NAME);

		// Stack before this call: prefix, name table, namespace URI, local name.
		stream.invoke (Utility.QNAMETABLE_GET);

		return jumpAroundThrow;
	}


	//////////////////////////////////////////////////////////////////////////////

	protected abstract ByteCodeOutputStream store (
		CompilerCache cache,
		ByteCodeOutputStream stream);


	//////////////////////////////////////////////////////////////////////////////

	protected abstract int getNodeType ();


	//////////////////////////////////////////////////////////////////////////////

	protected final void storeElement (
		CompilerCache cache,
		ByteCodeOutputStream stream)
	{
		if (m_isAnnotated)
		{
			// The annotated store takes the type id as an extra argument after the node arguments.
			stream.push (m_typeUniqueId);

			stream.invoke(OutputAnnotator.STORE_ELEMENT_STATIC);
		}
		else
		{
			stream.invoke (XMLIO.STORE_ELEMENT);

		}
	}


	//////////////////////////////////////////////////////////////////////////////

	protected final void storeAttribute (
		CompilerCache cache,
		ByteCodeOutputStream stream)
	{
		if (m_isAnnotated)
		{
			stream.push (m_typeUniqueId);

			stream.invoke(OutputAnnotator.STORE_ATTRIBUTE_STATIC);
		}
		else
		{

			stream.invoke (XMLIO.STORE_ATTRIBUTE);
		}
	}
	//////////////////////////////////////////////////////////////////////////////

	public static void generateStoreAll(
		CompilerCache cache,
		ByteCodeOutputStream stream,
		boolean isFree)
	{
		if (isFree)
		{
			stream.push (false);
		}
		else
		{
			// Identity is skipped when depth or document status is nonzero; the ior folds both
			// into the isFree flag.
			cache.pushDepth (stream);

			cache.pushDocumentStatus (stream);

			stream.write (ByteCode.IOR);
		}

		stream.invoke (Store.IDENTIFY_AND_STORE);
	}


	//////////////////////////////////////////////////////////////////////////////

	public static void identifyAndStore (
		InputSequence source,
		OutputSequence target,
		int       depth,
		boolean   isFree)
		    throws TLException
	{
		assert (source!=null)
			: "Store::identifyAndStore(): inputSequence is null.";
			
		assert (target!=null)
			: "Store::identifyAndStore(): outputSequence is null.";

			// Only items with a unique id are registered with the output, keyed by document id,
			// before they are stored.
			if (!isFree)
			{
				UniqueId uniqueId = source.getUniqueId ();
		
				if (uniqueId != null)
				{
					target.identify (uniqueId.getDocumentId (), source);
					}
			}
			
		 	source.storeAll (target, depth);
		}	
		



	//////////////////////////////////////////////////////////////////////////////

	protected final boolean isComplete ()
	{
		return m_isComplete;
	}
	//////////////////////////////////////////////////////////////////////////////
	// default is false.

	protected  boolean isHeterogeneous(){return false;}

	//////////////////////////////////////////////////////////////////////////////
	// default is false.

	protected  boolean isConstructedText(){return false;}
}
