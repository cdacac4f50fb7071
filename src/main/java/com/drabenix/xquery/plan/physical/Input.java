package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.functions.LocalReference;

import java.util.Iterator;

/**
 * an input is a loading "reference", it is a relationship that given a URI
 * will get the data from a stream source.
 */
public class Input extends AbstractDataSource {
    // INFO
    private final boolean m_isContentTypeSupplied; // is the content type supplied at compile time
    private final Provider m_uriArgument; // the uri of data source
    private final Provider m_contentTypeArgument; // the requested content type
    private  CharSequence m_contentType;

	//BYTECODE
	private VarReference m_contentTypeVar;
	private VarReference m_uriVar;
    
	/**
	 * A constructor for input nodes that yield streams
	 * that are parsed using the input modules.
	 */
    public Input(XQueryExpression lexicalForm, int inputMode, boolean isContentTypeSupplied, Provider uriArgument, Provider contentTypeArgument) {
        super(lexicalForm, inputMode);

        m_isContentTypeSupplied = isContentTypeSupplied;
        m_uriArgument = uriArgument;
        m_contentTypeArgument = contentTypeArgument;
    }


	public Source getOrigin() {
		return this;
	}

    // an input has no queryable index, so -1 is returned
    public final int getQueriableIndex() {
        return -1;
    }
    


    // RELATIONAL
    public void require(int requirement) {
        super.require(requirement);
        
        // Code 7 with no content-type argument selects the "binary/raw" default, which setup and
        // preamble later publish through a variable.
        if ((requirement == Provider.STORE_AS_BINARY) && (m_contentTypeArgument == null))
		    m_contentType = "binary/raw";
	}


    public final boolean isRefinable() {
        return true;
    }


    public boolean isDependent() {
        return true;
    }

    // XMLIZABLE
    public void render(QNameTable qNameMap, OutputSequence contentHandler, int level) throws TLException {
        contentHandler.storeElement(1, Physical.NAMESPACE_PREFIX, qNameMap.get("http://www.query-engine.example/xquery/physical-plan", "input"),
            level, null, m_reference == null);
        
        // render the child path if any
        if (m_reference != null)
            m_reference.render(qNameMap, contentHandler, level+1);
    }

    // OPTIMIZING
    public PhysicalStep optimize() {
        PlanStep next = next();
        
        if ((next instanceof AbstractReference) && (next.getDisposition() == 's')) {
            AbstractReference asAbs = (AbstractReference)next;
            
            if ((asAbs.getOrigin() == this) && !isPinned()) {
                PlanStep next2 = next.next();
                setNext(next2);

                if (next2 != null)
                    next2.setPrevious(this);
                    
                subsume(asAbs);
            }
        }

        return this;
    }
    
    
	public final int getType() {
	  return 1;
	}


     public boolean isSingleBinding() {
        return m_reference == null;
    }
    
	// LIFECYCLE
	public void setup(CompilerCache cache) {
        super.setup(cache);

        if (m_uriArgument == null)
	      m_uriVar = VarReference.create(33, cache);

        // only create a content type variable when the content type
        // is not supplied and a default content type is known
	    if (!m_isContentTypeSupplied && (m_contentType != null))
		    m_contentTypeVar = VarReference.create(48, cache);
    }

    
    // COMPILATION
    public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream out) {
        compilerCache.addInitializer(this);

		if (m_uriArgument == null) {
		    out.load(m_uriVar);
		    out.write(ByteCode.DUP);
		    out.push(1);
		    out.invoke(XMLTypes.ATTACH_INTEGER);
        }				

        // Then get the content type; when it is not supplied,
        // push the known default or null.
        if (!m_isContentTypeSupplied) {
    		if (m_contentType != null)
    		    out.load(m_contentTypeVar);
    		else
    		    out.push(null);
    	}

		// clean up old sequence
        out.load(getSequenceIndex(compilerCache));
        // Any previous sequence is ended and cleared before a new one is made, so re-entering
        // render never leaves two open sequences.
        out.write(ByteCode.IFNULL);
        int jumpOverEnd = out.leap();
        out.load(getSequenceIndex(compilerCache));
    		out.invoke(InputSequence.END);
    		out.push(null);
    	    out.store(getSequenceIndex(compilerCache));
        out.land(jumpOverEnd);
    	
       	// load the document reference based on the arguments we were passed
       	out.load(XQueryClassInstance.DYNAMIC_INDEX);
	// dup_x2 then pop moves the dynamic context under the URI and content-type values so
	// GET_USER_STREAM sees them in its expected order.
	out.write(ByteCode.DUP_X2);
       	out.write(ByteCode.POP);
	out.invoke(DynamicContext.GET_USER_STREAM);
	define(out, compilerCache);

    	// store the new sequence into the instance we just created
        out.store(getSequenceIndex(compilerCache));

        // Argument providers are reset after the sequence is created so the next restart reads
        // them from the beginning.
        if (m_uriArgument != null)
      		m_uriArgument.reset(compilerCache, out);
        if (m_contentTypeArgument != null)
      		m_contentTypeArgument.reset(compilerCache, out);

        setEntryPoint(out, compilerCache);
    
    	// run the input
    	out.load(getSequenceIndex(compilerCache));
	out.write(ByteCode.DUP);
        out.invoke(InputSequence.NEXT);

        if (Debug.DEBUG)
        Debug.render(compilerCache,out, out.size(), Debug.REPORT_INT);
        
        return out;
    }

    
    public short getStackUsage() {
        return 2 * 2;
    }

    
    public short getStackNetUsage() {
        return 0;
    }

    
    /**
     * Called prior to render to ensure items that are expected are present.
     * 
     * @param ctx the compilation context.
     * @param logic the output stream to which we attach our code.
     * @return the output stream.
     */
    public ByteCodeOutputStream preamble(CompilerCache ctx, ByteCodeOutputStream logic) {
    	// clear out variable
        logic.push(null);
	    // Nulling the sequence slot first lets the ifnull tests in render and cleanUp skip END on
	    // the first pass.
	    logic.store(getSequenceIndex(ctx));
     	    
	// make the default content type available at runtime;
	// if it was supplied there is no need to make it available.
        if (!m_isContentTypeSupplied && (m_contentType != null)) {
    		logic.load(m_contentTypeVar);
    		logic.push(m_contentType);
            logic.invoke(XMLTypes.ATTACH_STRING);
        }

        return super.preamble(ctx, logic);
    }


    public void cleanUp(CompilerCache ctx, ByteCodeOutputStream logic) {
        // Ends the sequence only when one was created; a never-started input leaves the slot null
        // and is skipped.
        logic.load(getSequenceIndex(ctx));
        logic.write(ByteCode.IFNULL);
        int jumpOverEnd = logic.leap();
        logic.load(getSequenceIndex(ctx));
        logic.invoke(DynamicUtility.SAFE_END);
        logic.land(jumpOverEnd);
    }
 

    /**
	 * Allows each provider to have its own special kind of child reference to
     * pass connectivity to the "columns" represented by the Input's reference.
     * 
     * @param lexicalForm the expression that builds the text we represent
     * @param axis the axis of the reference
     * @param included metadata included in our row sequence
     * @param wantsFlags bits as to what common traits do they wish
     * @param forbidsFlags bits as to what common traits are forbidden
     * @param allowDir whether a direct reference is allowed
     * @param allowIndir whether an indirect reference is allowed
     * @return the newly built child reference
     */
    public final ChildReference newReference(XQueryExpression lexicalForm, int axis, MetaReferenceSet included, int wantsFlags,
            int forbidsFlags, boolean allowDir, boolean allowIndir) {
        // create the child
        return new LocalReference(lexicalForm, axis, included, this, wantsFlags, forbidsFlags, allowDir,
            allowIndir);
    }


    /**
     * Emits the code that creates and starts the sequence for the input
     * source identified by the dynamic data.
     * 
     * @param la output stream
     * @param ctx compiler context
     */
    private void define(ByteCodeOutputStream la, CompilerCache ctx) {
		assert la != null : "Input::define(): byteCodeOutputStream is null.";
		assert ctx != null : "Input::define(): compilerCache is null.";
        
		// create the TargetedSequence
        la.write(ByteCode.DUP);
        la.write(ByteCode.DUP);
        la.store(getSequenceIndex(ctx));
        
        la.push(getLexicalForm());
        // Without a child reference the axis defaults to 3.
        la.push((m_reference != null) ? m_reference.getAxis() : 3);
        
		la.push(getInputMode());
		la.push(isResetRequired());
			
		la.invoke(InputSequence.CREATE);
			
       	includeMetaNodes(la, getIncluded());

        Iterator children = children();
		// Every child is cast to LocalReference, so children must come from newReference; any
		// other kind fails at compile time here.
		while (children.hasNext())
		    ((LocalReference)children.next()).initialize(ctx, la);

		// begin the processing
	    la.write(ByteCode.DUP);
	    
	    if (isIterated()) {
            useIterable(ctx,la);
	    }

        // ready to go
        la.invoke(InputSequence.START);
    }
    
}
