package com.drabenix.xquery.io.pushdown.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.EmptyQueriable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueriable;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A redirection Queriable that uses late-binding. It allows for pushing down query operations to
 * a queriable after that queriable has been selected.
 * 
 */

public class DynamicQueriable
  extends DelegatingQueriable
{
  private final List < DynamicInputSequence > m_sequences;
  
  /**
   * Create a new instance of this class using late-binding
   */
  public DynamicQueriable ()
  {
    // Until bound, requests go to the empty queriable; isBound tests for exactly this instance.
    super ( EmptyQueriable.getInstance () );
    m_sequences = new ArrayList < DynamicInputSequence > ();
  }
  
  /** {@inheritDoc} */
  @Override
  public InputSequence loadCollection ( final QueryRuntime queryRuntime, final LoadOptions loadOptions )
  throws TLException
  {
    return new RootDynamicInputSequence ( queryRuntime, this, false, loadOptions );
  }
  
  /** {@inheritDoc} */
  @Override 
  public InputSequence loadDocument ( final QueryRuntime queryRuntime, final LoadOptions loadOptions )
  throws TLException
  {
    return new RootDynamicInputSequence ( queryRuntime, this, true, loadOptions );
  }
  
  /** {@inheritDoc} */
  @Override
  public InputSequence targetDocument ( final QueryRuntime queryRuntime, final InputSequence inputSequence,
    final CharArrayReference documentUri, final QueryTargetOptions queryTargetOptions )
  throws TLException
  {
    final RootDynamicInputSequence result;
    
    if ( inputSequence != null )
    {
  
      // Only sequences made by this class may be retargeted here.
      assert inputSequence instanceof RootDynamicInputSequence :
        "DynamicQueriable::targetDocument(): inputSequence is not a RootDynamicInputSequence.";
      
      result = ( RootDynamicInputSequence ) inputSequence;
      final InputSequence oldSequence = result.getInputSequence ();
      final InputSequence newSequence = super.targetDocument (
        queryRuntime, oldSequence, documentUri, queryTargetOptions );
        
      result.setInputSequence ( newSequence );        
      
      // The pending commands are replayed only when the target actually produced a new sequence;
      // reusing the old one keeps the current binding.
      if ( oldSequence != newSequence )
        bind ( queryRuntime, getQueriable () );
    }
    else
    {
      result = new RootDynamicInputSequence ( queryRuntime, this, true, LoadOptions.DEFAULT );
      result.setInputSequence ( super.targetDocument (
        queryRuntime, null, documentUri, queryTargetOptions ) );
      // A newly made root sequence is always bound right away, even though it is not registered
      // here and so is not one of the sequences replayed.
      bind ( queryRuntime, getQueriable () );
    }
    
    return result;
  }
  
  /** {@inheritDoc} */
  @Override
  public void release ( final InputSequence inputSequence )
  {
    assert inputSequence != null : "DynamicQueriable::release(): inputSequence is null.";
    assert inputSequence instanceof DynamicInputSequence : 
      "DynamicQueriable::release(): inputSequence is not a DynamicInputSequence.";
    
    // The wrapped real sequence is released, not the wrapper itself.
    super.release ( ( ( DynamicInputSequence ) inputSequence ).getInputSequence () );
  }
  
  /**
   * Convenience method to target this queriable to a document and created the binding.
   * @param queryRuntime runtime used for the binding
   * @param documentUri to be loaded
   * @throws TLException default exception
   */
  public final void targetDocument ( final QueryRuntime queryRuntime, 
    final CharArrayReference documentUri )
  throws TLException
  {
    // This assumes at least one sequence has been registered; index 0 is the first one registered.
    final DynamicInputSequence inputSequence = m_sequences.get ( 0 );
    final InputSequence oldSequence = inputSequence.getInputSequence ();
    final InputSequence newSequence = super.targetDocument (
      queryRuntime, oldSequence, documentUri, QueryTargetOptions.SINGLE_THREADED );
      
    if ( oldSequence != newSequence )
    {
      inputSequence.setInputSequence ( newSequence );
      
      bind ( queryRuntime, getQueriable () );
    }    
  }
  
  /**
   * Apply the pending commands that have been recorded during the DAC and apply them to the actual
   * queriable given to this method.
   * 
   * @param queryRuntime active for this new binding
   * @param queriable that is about to receive all of the query operation that will be pushed-down.
   * @throws TLException default exception
   */
  public final void bind ( final QueryRuntime queryRuntime, final Queriable queriable ) 
  throws TLException
  {
    assert queryRuntime != null : "DynamicQueriable::bind(): queryRuntime is null.";
    assert queriable != null : "DynamicQueriable::bind(): queriable is null.";
    
    // The real queriable has to be set before any sequence loads from it.
    target ( queriable );

    final DynamicInputSequence first = m_sequences.get ( 0 );
    final int size = m_sequences.size ();
    
    // All sequences must be created before any are set up, since children read their parent's
    // bound sequence in createBinding.
    for ( int i = 0; i < size; i++ )
      m_sequences.get ( i ).createBinding ( queriable );
    
    for ( int i = 0; i < size; i++ )
      m_sequences.get ( i ).setup ();
    
    // Only the first registered sequence is started; the others are not started here.
    first.start ();
  }
  
  /**
   * Records a dynamic input sequence whose commands are applied when this queriable is bound.
   * @param dynamicInputSequence sequence to be bound later
   */
  public final void register ( final DynamicInputSequence dynamicInputSequence )
  {
    m_sequences.add ( dynamicInputSequence );
  }
  
  /**
   * @return true if this queriable has been bound.
   */
  public final boolean isBound ()
  {
    return getQueriable () != EmptyQueriable.getInstance ();
  }
}
