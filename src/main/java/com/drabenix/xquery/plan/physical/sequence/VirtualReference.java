/*
 * Combines several child providers into one virtual input sequence and produces the bytecode that
 * builds, reads and ends it. At run time the preamble creates a VirtualInputSequence from the
 * hierarchy variable and attaches each non-null child by its list index, then stores it in this
 * reference's sequence slot. At compile time, refinement through directImpl or getIndirect builds
 * a parallel VirtualReference over refined children. Each new reference is appended to the end of
 * a singly linked chain that setup walks. While a child's code is produced, the virtual parent is
 * pointed at that child's index through target, and reset to -1 afterwards.
 */
package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.VirtualHierarchy;
import com.drabenix.xquery.io.VirtualInputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Virtual;

import java.util.ArrayList;
import java.util.List;

public class VirtualReference extends AbstractReference implements Virtual
   {

   // Data
   private Refinable m_supplier;
   /**
    * Child providers by logical index; a null entry is an empty slot that keeps the later indices
    * in place, and every loop here skips it.
    */
   private List<Provider> m_references;  // Singular references, or null
   /**
    * Head of the chain of references refined from this one; setNextRef adds new ones at its tail.
    */
   private VirtualReference m_nextRef;
   /**
    * Child that reference(output, cache) hands off to; -1 makes it load the whole virtual sequence
    * instead.
    */
   private int m_logicalIndex;
   /**
    * Set to the virtual parent passed in; preamble and getIndirect point it at each child's index
    * while that child's code is produced.
    */
   private Virtual m_virtualParent;
   /**
    * Variable holding the virtual hierarchy; preamble builds the sequence from it and the emitted
    * target call positions it.
    */
   private final VarReference m_hierarchyVar;
   private static final CharString LOCAL_NAME =
      new CharString("virtual-reference");

   // Construction
   public VirtualReference
      (XQueryExpression owner, Refinable supplier,
       VarReference sequenceVar, Virtual virtualParent,
       List<Provider> references, int referenceType, int contextLength,
       int type, boolean isDescendent, boolean isFunction)
      {
      super
         (owner, contextLength, isDescendent,
          INCLUDE_ALL, isFunction);
      m_hierarchyVar = sequenceVar;
      m_inputMode = referenceType;
      m_supplier = supplier;
      m_references = references;
      m_setsEntryPoint = true;
      m_type = type;
      m_parent = virtualParent;
      m_virtualParent = virtualParent;
      // Starts untargeted, so reference loads the virtual sequence until target picks a child.
      m_logicalIndex = -1; // VirtualHierarchy
      } // constructor

   // Properties
   public void render(QNameTable names, OutputSequence output, int indentLevel)
     throws TLException
      {
      super.render (names, output, indentLevel);

      // Each non-null child is rendered one indent level deeper, below this reference.
      for (Provider child : m_references)
         {
         if (child != null)
            child.render (names, output, indentLevel + 1);
         } // for
      } // render


   public void setup (CompilerCache cache)
      {
      super.setup (cache);
      for (Provider child : m_references)
         {
         if (child != null)
            child.setup (cache);
         } // for

      // Setting up the next reference here makes a single call set up the whole chain, since each
      // link calls the one after it.
      if (m_nextRef != null)
         m_nextRef.setup (cache);
      } // setup

   // Interface implementation
   protected final AbstractReference directImpl
      (XQueryExpression owner, int provideLength, int inputType,
       MetaReferenceSet included, int contextLength)
      {
      // A compound set is split by child index below; INCLUDE_ALL is given whole to every child.
      assert included.isCompound() || included == INCLUDE_ALL;

      int childCount = m_references.size();
      List rfsList = new ArrayList();

      for (int i=0; i < childCount; i++)
         {
         Refinable reference = (Refinable) m_references.get (i);
         MetaReferenceSet childIncluded;

         // With a compound set, child i receives the i-th part of it, so the set's order must
         // match the order of m_references.
         if (included != INCLUDE_ALL)
            {
            CompoundMetaReferenceSet compoundSet = (CompoundMetaReferenceSet) included;
            childIncluded = compoundSet.getReferenceSet (i);
            } // if
         else
            childIncluded = included;

         // An empty included set or an empty slot yields a null entry, so the refined list keeps
         // the same length and index layout as m_references.
         if (included.isEmpty() || reference == null)
            rfsList.add (null);
         else
            rfsList.add (reference.direct
               (owner, provideLength, inputType, childIncluded, contextLength));
         } // for

      VirtualReference reference = new VirtualReference
            (owner, m_supplier, m_hierarchyVar, this,
             rfsList, inputType, provideLength, contextLength, false, false);

      // The refined reference goes onto this chain, so a later setup of this reference also sets
      // it up.
      this.setNextRef (reference);

      return reference;
      } // directImpl

   public ByteCodeOutputStream preamble
      (CompilerCache cache, ByteCodeOutputStream output)
      {
      int count = m_references.size();

      // New VirtualInputSequence (m_hierarchyVar, m_lexicon, count)
      output.load(m_hierarchyVar);

      // m_lexicon
      output.push(this.getLexicalForm());

      // count
      output.push(count);

      // The new VirtualInputSequence stays on the stack for the whole loop and is stored at the
      // end.
      output.invoke(VirtualInputSequence.CREATE);

      for (int i = 0; i < count; ++i)
         {
         Provider reference = m_references.get (i);

         if (reference == null)
            continue;

         // The child's code is produced while the parent points at index i, so a reference through
         // the parent resolves to this child.
         m_virtualParent.target (i);
         reference.preamble (cache, output);
         // The copy is consumed by associate together with the index and the child's value, which
         // leaves the original for the next child and for the store below.
         output.dup ();

         // VirtualInputSequence.associate() (i, reference)
         output.push(i);
         if (reference.isRefinable())
            ((Refinable) reference).reference (output, cache);
         else if (m_supplier instanceof SequenceEnd)
            {
            // A value of a non-refinable child (a single value, or the current one of a sequence)
            // is read through a view of its own of the wrapper it is bound to; the view starts
            // again at each new value.
            output.load(((SequenceEnd) m_supplier).m_begin.m_wrapper);
            output.push(getLexicalForm());
            output.push(7);
            output.push(0);
            output.push(false);
            output.push(false);
            output.invoke(InputSequence.LOAD);
            } // else if
         else
            {
            // A non-refinable sequence child pushes its sequence and a status that is popped, so
            // associate receives the index and the sequence.
            reference.push (cache, output);
            output.pop();
            } // else

         output.invoke(VirtualInputSequence.ASSOCIATE);

         // Reset to the virtual hierarchy once the child is associated, so later code does not
         // resolve to this child.
         m_virtualParent.target (-1);
         } // for

      // Stores the sequence that cleanUp later ends and clears.
      output.store (this.getSequenceIndex());

      return super.preamble(cache, output);
      } // preamble

   public void cleanUp(CompilerCache cache, ByteCodeOutputStream output)
      {
      output.load(this.getSequenceIndex());

      // A null slot means there is nothing to end, so the jump lands past the end call and the
      // clearing of the slot.
      output.write(ByteCode.IFNULL);
      output.leap();

      // InputSequence.end ()
      output.load(this.getSequenceIndex());
      output.invoke(InputSequence.END);

      // Clearing the slot makes a second cleanup, or one run before preamble, take the null
      // branch.
      output.push(null);
      output.store(this.getSequenceIndex());

      output.land();
      } // cleanUp

   // Implementation
   protected CharArrayReference getLocalName()
      {
      return LOCAL_NAME;
      } // getLocalName

   public Refinable getIndirect
      (XQueryExpression owner, int type, int provideLength,
       boolean isInput)
      {
      int count = m_references.size();
      List<Provider> children = new ArrayList<Provider>();

      for (int i=0; i < count; i++)
         {
         // Each child is made indirect while the parent points at its index; the pointer is reset
         // to -1 after the loop.
         m_virtualParent.target (i);
         Provider child = m_references.get (i);

         if (child == null)
            children.add (null);
         else
            children.add
               (child.indirect (owner, type, provideLength, isInput));
         } // for

      m_virtualParent.target (-1);

      VirtualReference reference;

      // For an input reference the new reference's virtual parent is this one; otherwise it shares
      // this reference's virtual parent.
      if (isInput)
         {
         reference = new VirtualReference
            (this.getLexicalForm(), m_supplier,
             m_hierarchyVar, this, children, type, 7, provideLength,
             true, isInput);
         } // if
      else
         {
         reference = new VirtualReference
            (this.getLexicalForm(), m_supplier,
             m_hierarchyVar, m_virtualParent, children, type, 7,
             provideLength, true, isInput);
         } // else

      // Recorded both among this reference's references and on the refined chain.
      this.addReference(reference);
      this.setNextRef (reference);

      return reference;
      } // getIndirect

   public void require (int requirement)
      {
      int count = m_references.size();

      // pass the requirement on to each child
      for (int j=0; j < count; j++)
         {
         Provider setRef = m_references.get (j);

         if (setRef != null)
            setRef.require (requirement);
         } // for
      } // require

   public void resetProvider(CompilerCache cache, ByteCodeOutputStream output)
      {
      // Children are reset only after this reference has been rendered.
      if (this.isRendered())
         {
         for (Provider child : m_references)
            {
            // Allow chained references to reset their sources.
            if (child != null)
               child.reset(cache, output);
            } // for
         } // if

      // A direct reference also resets its parent; an indirect one does not.
      if (!m_isIndirect)
         this.getParent().reset(cache, output);
      } // resetProvider

   public void setParent (Refinable parent)
      {
      super.setParent (parent);

      // propogate parent down chain of child forwarders
      for (Refinable reference : (List<Refinable>) (List) m_references)
         {
         // Only children that are child references take the new parent; the other children keep
         // their own.
         if (reference != null && reference.isChildReference())
            ((ChildReference) reference).setParent(parent);
         } // for
      } // setParent

   public void reference
      (ByteCodeOutputStream output, CompilerCache cache)
      {
      // -1 loads the whole virtual sequence; any other index delegates to that child's own
      // reference code.
      if (m_logicalIndex == -1) // virtual hierarchy
         {
         output.load(this.getSequenceIndex());
         }
      else
         {
         ((Refinable) m_references.get(m_logicalIndex)).
           reference (output, cache);
         } // else
      } // reference

   public void target (int logicalIndex)
      {
      // Accepts -1 or an index within m_references.
      assert (logicalIndex == -1) ||
             ((logicalIndex >= 0) && (logicalIndex < m_references.size()));
      m_logicalIndex = logicalIndex;
      } // target

   public void reference
      (int index, ByteCodeOutputStream output, CompilerCache cache)
      {
      ((Refinable) m_references.get(index)).
        reference (output, cache);
      } // reference

   /**
    * Emits code that sets the index at run time through VirtualHierarchy.TARGET, as target(int)
    * does at compile time.
    */
   public void target
      (int index, ByteCodeOutputStream output, CompilerCache cache)
      {
      // load the virtual hierarchy
      output.load(m_hierarchyVar);

      // index
      output.push(index);

      // target the correct position
      output.invoke(VirtualHierarchy.TARGET);
      } // target

   public void setNextRef (VirtualReference nextReference)
      {
      // Guards only against this node linking to itself; the recursion below finds the tail, so
      // chain length sets the recursion depth.
      assert m_nextRef != this;

      if (m_nextRef == null)
         {
         m_nextRef = nextReference;
         }
      else
         {
         m_nextRef.setNextRef (nextReference);
         } // else
      } // setNextRef

   } // VirtualReference
