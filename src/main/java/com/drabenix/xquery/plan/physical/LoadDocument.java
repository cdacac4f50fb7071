/*
 * Opens a document or collection, picked by a source index or by the implicit context, as an input
 * sequence and walks it item by item in generated code. preamble loads the sequence once, through
 * a plain or a join-aware loader, and clears an int flag. render starts the sequence only on its
 * first entry, sets the flag, and calls NEXT at the entry point on every pass; cleanUp ends the
 * sequence. A source joined to another is not started by its own render: doJoin links it into a
 * chain of dependents on the partner's origin, which starts each link right after itself. optimize
 * folds a directly following reference to this source into this step.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.join.JoinCompatible;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;

public class LoadDocument extends AbstractDataSource implements Hideable
{
	/**
	 * Index passed to the program's GET_QUERIABLE when the source is not the implicit context, and
	 * reported as the queriable index.
	 */
	protected int m_source;
	protected boolean m_isCollection;
	
	/**
	 * Content type passed to the load options; null unless it was given or require set binary/raw.
	 */
	private CharSequence m_contentType;
	/**
	 * Join partner set by doJoin; while it is set, render leaves starting this sequence to the
	 * partner's origin.
	 */
	private Refinable m_joinWith;
	/**
	 * Set when a join is requested without a partner; the join loader then gets null in place of a
	 * partner sequence.
	 */
	private boolean m_join;

	/**
	 * Head of the chain of sources joined to this one; each link is started right after this
	 * sequence.
	 */
	private LoadDocument m_dependent;
	/**
	 * Refinable that stands for this source; getActual follows these links until one points at
	 * itself.
	 */
	private Refinable m_actual;
	/**
	 * Feature bits for the load options; created by the first enhance call.
	 */
	private BitVector m_features;
	private boolean m_isImplicitContext;
	
	/**
	 * Int flag: 0 until render starts the sequence, and set back to 0 by preamble.
	 */
	private VarReference m_stateIndex;
	
	public LoadDocument( XQueryExpression expression, int source, boolean isCollection, int axis, CharArrayReference contentType )
	{
		super( expression, axis );

		m_source = source;
		m_isCollection = isCollection;
		m_contentType = contentType;

		m_actual = this;
	}

	@Override
	public final char getDisposition()
	{
		return 's';
	}

	@Override
	public void render( QNameTable nameTable, OutputSequence outputSequence, int depth ) throws TLException
	{
		outputSequence.storeElement( 0, Physical.NAMESPACE_PREFIX, nameTable.get( "http://www.vendor.example/xquery/physical-plan", "load-document" ), depth, null, m_reference == null );
		outputSequence.storeAttribute( 1, null, nameTable.get( null, "source" ), new XSInteger( m_source ), depth + 1, null, null, true );
		outputSequence.storeAttribute( 2, null, nameTable.get( null, "is-reset-required" ), XSBoolean.getBoolean( isResetRequired() ), depth + 1, null, null, true );
		outputSequence.storeAttribute( 3, null, nameTable.get( null, "input-mode" ), new CharString( InputMode.getNameFor( getInputMode() ) ), depth + 1, null, null, true );
		
		if ( m_reference != null )
		{
			m_reference.render( nameTable, outputSequence, depth + 1 );
		}
	}
	
	@Override
	public void setup( CompilerCache cache )
	{
		super.setup( cache );
		m_stateIndex = VarReference.create( ClassInfo.PRIMITIVE_INT, cache );
	}

	@Override
	public PhysicalStep optimize()
  {
      PlanStep next, nextNext;

      next = next();

      // fold a directly following reference to this source into it
      if ( next instanceof AbstractReference && next.getDisposition() == 's' )
      {
          AbstractReference ref = (AbstractReference) next;
          // Only a reference to this very source is folded, and not while this step is pinned; the
          // reference is unlinked by joining this step straight to the step after it, then
          // subsumed.
          if ( ref.getOrigin() == this && !isPinned() )
          {
              nextNext = next.next();
              setNext( nextNext );
              if ( nextNext != null )
              {
                  nextNext.setPrevious( this );
              }

              subsume( ref );
          }
      }

  	  return this;
  }

	@Override
	public ByteCodeOutputStream render( CompilerCache cache, ByteCodeOutputStream stream )
	{
		cache.addInitializer( this );
		
		stream.load( m_stateIndex );
		
		// On re-entry the flag is nonzero, so the start code is jumped over and only the NEXT call
		// below runs.
		int leap = stream.ifNotEqualToZero();
		VarReference sequenceIndex = getSequenceIndex( cache );

		// A joined source is started by its partner's origin through the dependent chain, so it
		// skips its own START here.
		if ( m_joinWith == null )
		{
			stream.load( sequenceIndex );
			
			if ( isIterated() )
			{
				useIterable( cache, stream );
			}
			
			stream.invoke( InputSequence.START );				
			
			// Start each source joined to this one right after this sequence, in chain order.
			if ( m_dependent != null )
			{
				m_dependent.start( cache, stream );
			}
		}
		
		stream.push( true );
		stream.store( m_stateIndex );
		
		stream.land( leap );
		
		setEntryPoint( stream, cache );
		
		// The sequence stays on the stack under NEXT's result, which gives the net usage of 2.
		stream.load( sequenceIndex );
		stream.dup();
		stream.invoke( InputSequence.NEXT );

		if ( Debug.DEBUG )
		{
			Debug.render(cache, stream, stream.size(), Debug.REPORT_INT );
		}

		return stream;
	}


	public short getStackUsage()
	{
		return 6;
	}

	public short getStackNetUsage()
	{
		return 2;
	}
	
	@Override
	public ByteCodeOutputStream preamble( CompilerCache cache, ByteCodeOutputStream stream )
	{
		// Clearing the flag makes the first render pass start the sequence.
		stream.push( false );
		stream.store( m_stateIndex );

		// The loaded sequence goes through the tracing check and creation code, then is stored in
		// the sequence variable that render and cleanUp read.
		loadSequence( cache, stream );
		checkTracing( cache, stream );
		generateCreate( stream, cache );
		
		if ( isNodeIterationRequired() )
		{
			useIterable( cache, stream );
		}

		stream.store( getSequenceIndex( cache ) );

		return super.preamble( cache, stream );
	}

	@Override
	public void cleanUp( CompilerCache cache, ByteCodeOutputStream stream )
	{
		super.cleanUp( cache, stream );
		
		stream.load( getSequenceIndex( cache ) );
		stream.invoke( DynamicUtility.SAFE_END );
	}
	
	@Override
	public Source getOrigin()
  {
      return this;
  }
	
	@Override
	public final int getQueriableIndex()
	{
		return m_source;
	}

	@Override
	public void require( int requirement )
	{
		super.require( requirement );
		
        // Binary storage falls back to binary/raw only when no content type was given; an explicit
        // type is kept.
        if ( requirement == Provider.STORE_AS_BINARY && ( m_contentType == null ) )
        {
            m_contentType = "binary/raw";
        }
	}
	
	@Override
	public Provider getActual()
	{
		// Follows m_actual links until a source that stands for itself, e.g. A -> B -> B gives B.
		return m_actual == this ? this : m_actual.getActual();		
	}

	@Override
	public final boolean isRefinable()
	{
		return true;
	}
	
	@Override
	public boolean isDependent()
	{
		return true;
	}

    public final int getType()
    {
        return 1;
    }

	@Override
	public boolean isSingleBinding()
	{
		// Binds once only for a single document whose reference, if any, also binds once; a
		// collection never does.
		return !m_isCollection && ( m_reference == null || m_reference.isSingleBinding() );
	}

  @Override
  public final ChildReference newReference( XQueryExpression expression, int axis, MetaReferenceSet nodeTest, int position, int source, boolean isLazy, boolean isForUpdate )
  {
      return new Reference( expression, axis, nodeTest, this, position, source, isLazy, isForUpdate);
  }

    public void doJoin( Refinable joinCandidate )
    {
     	// With a partner, this source becomes a dependent of the partner's origin, which must be a
     	// LoadDocument or the cast throws; with null, only the join flag is set.
     	if ( joinCandidate != null )
        {
        	m_joinWith = joinCandidate;
        	( (LoadDocument) m_joinWith.getOrigin() ).addDependent( this );
        }
        else
        {
            m_join = true;
        }
    }

    public final LoadDocument markAsImplicitContext()
    {
    	m_isImplicitContext = true;
    	return this;
    }

	public final boolean isCollection()
	{
		return m_isCollection;
	}
	
	public final CharSequence getContentType()
	{
		return m_contentType;
	}

	public final void enhance( QName feature )
	{
		if ( m_features == null )
		{
			m_features = new BitVector();
		}

		// One bit per feature unique id, so enhancing twice with the same feature sets one bit.
		m_features.set( feature.getUniqueId() );
	}

	public void setActual( Refinable actual )
	{
		m_actual = actual;
	}

    private void start( CompilerCache cache, ByteCodeOutputStream stream )
  	{
  		stream.load( getSequenceIndex( cache ) );
  		
  		// Here iteration is used only when node iteration is required and sequential iteration is
  		// not allowed, a narrower test than render's isIterated.
  		if (isNodeIterationRequired() && !isSequentialNodeIterationAllowed())
  		{
  			useIterable(cache, stream);
  		}
  
  		stream.invoke( InputSequence.START );
  	
  		if ( m_dependent != null )
  		{
  			m_dependent.start( cache, stream );
  		}
  	}

	private void addDependent( LoadDocument dependent )
	{
		// Appends to the end of the chain and ignores self-links; a dependent already in the chain
		// stops the walk when it is reached, e.g. adding B again to A -> B ends at B.
		if ( dependent != this )
		{
			if ( m_dependent != null )
			{
				m_dependent.addDependent( dependent );
			}
			else
			{
				m_dependent = dependent;
			}
		}
	}

	protected void loadSequence( CompilerCache cache, ByteCodeOutputStream stream )
	{
		boolean join = ( m_joinWith != null || m_join );
		MethodInfo method;
		
		// Four loaders: the join-aware ones when a partner or the join flag is set, and document
		// or collection according to m_isCollection.
		method = join ? ( m_isCollection ? JoinCompatible.JOIN_COLLECTION : JoinCompatible.JOIN_DOCUMENT ) : ( m_isCollection ? Queriable.LOAD_COLLECTION : Queriable.LOAD_DOCUMENT );	
		
		if ( m_isImplicitContext )
		{
			stream.load( XQueryClassInstance.DYNAMIC_INDEX );
			stream.invoke( DynamicContext.GET_IMPLICIT_CONTEXT );
		}
		else
		{
			stream.load( XQueryClassInstance.THIS );
			stream.push( m_source );
			stream.invoke( QueryProgram.GET_QUERIABLE );
		}

		// For a join, the queriable is turned into a JoinCompatible through its join-restriction
		// feature, and the partner's sequence or null is pushed for it.
		if ( join )
		{					
			stream.push( XQueryFeatures.JOIN_RESTRICTION.getUniqueId() );
			stream.invoke( XQueryFeatures.GET_FEATURE );
			stream.invoke( Queriable.DISCOVER );
			stream.checkCast( getLexicalForm(), JoinCompatible.CLASS );
			
			if ( m_joinWith != null )
			{
				m_joinWith.reference( stream, cache );

                // A traced partner's reference is a decorator, so the wrapped input sequence is
                // taken from it.
                if ( m_joinWith.isTracingEnabled() )
				{
					stream.invoke( AbstractInputSequenceDecorator.GET_INPUT_SEQUENCE );
				}
			}
			else
			{
				stream.push( null );
			}
		}

		cache.pushQueryRuntime( stream );
		createLoadOptions( stream );
		stream.invoke( method );
	}
	
	protected final void createLoadOptions( ByteCodeOutputStream stream )
	{
		// Arguments to LoadOptions.CREATE, in order: the for-update flag, a constant false, the
		// content type, and whether features follow.
		stream.push( isForUpdate() ); 
		stream.push( false );
        stream.push( m_contentType );
        stream.push( m_features != null );
        stream.invoke( LoadOptions.CREATE );
        
        if ( m_features != null )
		{
        	BitVector.Iterator i = m_features.iterator();
        	// The iterator returns a negative number once the set bits are exhausted, which ends
        	// the loop.
        	for ( int feature = i.next(); feature >= 0; feature = i.next() )
        	{
        		// DUP keeps a copy of the options below each ENHANCE call, so a copy remains for
        		// the next feature and for the load method.
        		stream.dup();
        		stream.push( feature );
        		stream.invoke( LoadOptions.ENHANCE );
        	}
        }
	}
}
