/*
 * Stands in for a real input sequence until a queriable is chosen, recording each pushed-down
 * operation as a command instead of performing it. Pushdown calls append to an ordered list of
 * setup commands, while create and load record a creation command and register a sequence with the
 * owning DynamicQueriable. During binding, createBinding runs the creation command to obtain the
 * real inner sequence, and setup then replays the recorded commands against it in call order.
 * DynamicQueriable.bind calls createBinding on every registered sequence before calling setup on
 * any of them.
 */
package com.drabenix.xquery.io.pushdown.binding;

import com.drabenix.error.TLException;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.command.BinaryRestrictCommand;
import com.drabenix.xquery.io.command.CreateCommand;
import com.drabenix.xquery.io.command.DistinctCommand;
import com.drabenix.xquery.io.command.EmptyCommand;
import com.drabenix.xquery.io.command.ExistsCommand;
import com.drabenix.xquery.io.command.IncludeMetaNodeCommand;
import com.drabenix.xquery.io.command.InputSequenceCommand;
import com.drabenix.xquery.io.command.JoinRestrictCommand;
import com.drabenix.xquery.io.command.OrderCommand;
import com.drabenix.xquery.io.command.SimpleRestrictCommand;
import com.drabenix.xquery.io.command.UseIterationCommand;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;

import java.util.ArrayList;
import java.util.List;

/**
 * A redirection input sequence for a DynamicQueriable instance that defers binding of the sequence.
 * Operations pushed down to it are recorded as commands and applied once the binding is created.
 */
public class DynamicInputSequence extends AbstractInputSequenceDecorator
{
  protected final DynamicQueriable m_dynamicQueriable;
  /**
   * Null for a sequence built directly from the queriable; a child made by load points to the
   * sequence it was loaded from, and its creation command is run against that parent's inner
   * sequence.
   */
  protected final DynamicInputSequence m_dynamicParent;
  /**
   * Not final because load assigns it after construction through setCreateCommand; it must be set
   * before createBinding runs.
   */
  protected InputSequenceCommand m_createCommand;
  /**
   * Order matters: setup replays these commands in the order the pushdown calls arrived.
   */
  protected final List<InputSequenceCommand> m_setupCommands;
  
  protected DynamicInputSequence ( final DynamicQueriable dynamicQueriable, 
    final DynamicInputSequence dynamicParent )
  {
    assert dynamicQueriable != null : "DynamicInputSequence(): dynamicQueriable is null."; 
      
    m_dynamicQueriable = dynamicQueriable;
    m_dynamicParent = dynamicParent;
    // Placeholder until createBinding replaces it; pushdown calls made before binding never touch
    // it.
    m_inputSequence = EmptySequence.getInstance ();
    m_setupCommands = new ArrayList < InputSequenceCommand > ();
  }
  
  /** {@inheritDoc} */
  @Override
  public final void useIteration ( final boolean isLookAhead )
  {
    // Like every pushdown method here, this only records the request; nothing reaches a real
    // sequence until setup.
    m_setupCommands.add ( new UseIterationCommand ( isLookAhead ) );
  }

  /** {@inheritDoc} */
  @Override
  public void create ( final String name, final int resultColumn, final int resultPosition,
    final boolean isUnbounded )
  {
    // Registers this sequence itself, so its creation command is executed during binding against
    // its own current inner sequence.
    m_createCommand = new CreateCommand ( true, name, resultColumn, resultPosition, isUnbounded, true );
    register ( this );
  }
    
  /** {@inheritDoc} */
  @Override
  public InputSequence load ( final String name, final int resultColumn, final int resultPosition,
    final boolean limitOne, final boolean cortexColumn )
  throws TLException
  {
    // The child shares this sequence's DynamicQueriable and is returned at once, still backed by
    // the empty placeholder.
    final DynamicInputSequence child = new DynamicInputSequence ( m_dynamicQueriable, this );
    child.setCreateCommand ( new CreateCommand ( 
      false, name, resultColumn, resultPosition, limitOne, cortexColumn ) );
    // DynamicQueriable runs createBinding in registration order, and the child reads its parent's
    // inner sequence at that moment, so the parent must be bound before the child for the child to
    // load from the real sequence.
    register ( child );
    return child;
  }
  
  /** {@inheritDoc} */
  @Override
  public final void includeMetaNode ( final int columnId, final int columnMetaNode )
  {
    m_setupCommands.add ( new IncludeMetaNodeCommand ( columnId, columnMetaNode ) );
  }
    
  /** {@inheritDoc} */
  @Override
  public void distinct () throws TLException
  {
    m_setupCommands.add ( new DistinctCommand () );
  }

  /** {@inheritDoc} */
  @Override
  public void empty ( final int parentPosition, final ExistentialRestriction restriction )
  throws TLException
  {
    m_setupCommands.add ( new EmptyCommand ( parentPosition, restriction ) );
  }
    
  /** {@inheritDoc} */
  @Override
  public void exists ( final int parentPosition, final ExistentialRestriction restriction )
  throws TLException
  {
    m_setupCommands.add ( new ExistsCommand ( parentPosition, restriction ) );
  }
  
  /** {@inheritDoc} */
  @Override
  public void restrict ( final int parentNodeId, final SimpleRestriction restriction )
  throws TLException
  {
    m_setupCommands.add ( new SimpleRestrictCommand ( parentNodeId, restriction ) );
  }
  
  /** {@inheritDoc} */
  @Override
  public void restrict ( final int parentNodeId, final PropertyRestriction restriction )
  throws TLException
  {
    m_setupCommands.add ( new SimpleRestrictCommand ( parentNodeId, restriction ) );
  }

  /** {@inheritDoc} */
  @Override
  public void restrict ( final int parentNodeId, final BinaryRestriction restriction )
  throws TLException
  {
    m_setupCommands.add ( new BinaryRestrictCommand ( parentNodeId, restriction ) );
  }
    
  /** {@inheritDoc} */
  @Override
  public void joinRestrict ( final int parentNodeId, final JoinRestriction joinRestriction )
  throws TLException
  {
    m_setupCommands.add ( new JoinRestrictCommand ( parentNodeId, joinRestriction ) );
  }
  
  /** {@inheritDoc} */
  @Override
  public void order ( final FieldSet orderBySpecArray, final boolean unused,
    final boolean preserveOrder, final boolean preservePosition )
  throws TLException
  {
    m_setupCommands.add ( new OrderCommand ( orderBySpecArray, unused, preserveOrder,
      preservePosition ) );
  }

  /**
   * Records the command that creates this sequence once the binding is created.
   * 
   * @param createCommand instance of InputSequenceCommand that record the creation parameters of
   *    this sequence.
   * @throws TLException default exception
   * @see DynamicInputSequence#createBinding(Queriable)
   */
  public void setCreateCommand ( final InputSequenceCommand createCommand )
  throws TLException
  {
    // Overwrites any creation command recorded earlier for this sequence.
    m_createCommand = createCommand;
  }
  
  /**
   * This is invoked by the central-point just prior to starting the output of results.
   * 
   * @param queriable the queriable of the output sequence's client.
   * @throws TLException default exception
   */
  public void createBinding ( final Queriable queriable )
  throws TLException
  {
    // A child executes its creation command against the parent's already bound sequence; a
    // parentless sequence executes it against its own inner sequence instead.
    if ( m_dynamicParent == null )
      m_inputSequence = ( InputSequence ) m_createCommand.execute ( m_inputSequence );
    else
      m_inputSequence = ( InputSequence ) m_createCommand.execute ( m_dynamicParent.m_inputSequence );
   
  }
    
  /**
   * Must follow createBinding, otherwise the commands would be applied to the empty placeholder;
   * the size is read once, so commands added during replay are not run.
   */
  protected void setup ()
  throws TLException
  {
    for ( int i = 0, size = m_setupCommands.size (); i < size; i++ )
      m_setupCommands.get ( i ).execute ( m_inputSequence );
  }
  
  /**
   * Adds the sequence to the queriable's list, which fixes the order in which binding and setup
   * are later applied.
   */
  protected void register ( final DynamicInputSequence dynamicInputSequence )
  {
    m_dynamicQueriable.register ( dynamicInputSequence );
  }
}
