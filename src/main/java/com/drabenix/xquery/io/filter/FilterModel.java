package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntStack;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.io.InputMode;

/**
 * Drives the filter automata over a stream of parse events. Each check method saves the node in
 * the NodeFactory under the next counter value, then runs the active states against it and hands
 * matching nodes to the registered FilteredInputSequences. Callers must call compile() before the
 * check methods, because they read m_automata and m_sequences.
 */
public class FilterModel
{
   /*
    * The NodeFactory that contains the saved nodes.
    */
   private NodeFactory m_nodeFactory;
   /*
    * True once a FilteredInputSequence has been registered.
    */
   private boolean m_isActive;
   /*
    * The FilterCompiler.
    */
   private FilterCompiler m_filterCompiler;
   /*
    * The StateStack.
    */
   private StateStack m_stateStack;
   /**
    * Stores when to close a FilteredInputSequence 
    */
   private IntStack m_closure;
   /*
    * The depth of the document, -1 before the start and after the end of the
    * document.
    */
   private int m_depth;
   
   
   /*
    * The two-dimensional array representing the automata.
    */
   private int m_automata[][];
   /*
    * The BitVector that stores the initial states of the automata.
    */
   private BitVector m_start;
   /*
    * The array of FilteredInputSequences.
    */
   private FilteredInputSequence[] m_sequences;
   /*
    * The current position counter.
    */
   private int m_counter;
   /*
    * The array of FilterTests.
    */
   private FilterTest[] m_filterTests;
   /*
    * To prevent a state from being added twice to the StateStack,
    * each active state can set a bit in this BitVector.
    */
   private BitVector m_active;
   /*
    * For each FilteredInputSequence, set a bit when interested in a match. Only
    * register the first match. If a state matches more than once and for one of
    * these matches a FilteredInputSequence is interested in this node, only the
    * first match will be used.
    */
   private BitVector m_redundant;
   /*
    * The Document node.
    */
   private Document m_document;
   /*
    * The current root node.
    */
   private Node m_root;
   /*
    * An optional NamespaceModel used to gather statically known namespaces.
    */
   private NamespaceModel m_namespaceModel;
   
   /**
    * Not read or written anywhere in this class.
    */
   protected boolean m_containsPseudoRoot;
   
   /*
    * The annotation of the most recently checked element.
    */
   private ElementAnnotation m_lastElementAnnotation;
   
   /*
    * True if the most recent element was complete, false otherwise.
    */
   private boolean m_lastWasComplete;
   /*
    * The most recently generated untyped element, if any.
    */
   private Element m_currentElement;
   /*
    * Used to track transitions which use type 'any'.
    */
   private IntStack m_selfTransitions;
       
   /*
    * Masks to quickly discard unmatched transitions. 
    */
   protected final static int CONTEXT_MASK   =  0x40000000;
   /**
    * The node-type bits sit in the upper half of an action word, so an action can carry both its
    * node types and a sequence index. An action matches a node only if it shares at least one bit
    * with the symbolType passed to the match methods.
    */
   protected final static int ELEMENT_MASK   =  0x20000000;
   protected final static int ATTRIBUTE_MASK =  0x10000000;
   protected final static int TEXT_MASK      =  0x08000000;   
   protected final static int COMMENT_MASK   =  0x04000000;
   protected final static int CDATA_MASK     =  0x02000000;
   protected final static int PI_MASK        =  0x01000000;
   protected final static int BINARY_MASK    =  0x00800000;
   protected final static int DOCUMENT_MASK  =  0x00400000;
   protected final static int ATOMIC_MASK    =  0x00200000;
   protected final static int NAMESPACE_MASK =  0x00100000;
   /**
    * Set in a state's MASK_INDEX word. A state with this bit is re-added to the next state set
    * after it is evaluated, so it stays active at deeper levels.
    */
   protected final static int MAINTAIN_MASK  =  0x00010000;
   /**
    * Checked in a state's MASK_INDEX word. While the document root is being processed, a context
    * action on a state with this bit adds the node as a plain node, not as a context.
    */
   protected final static int ROOT_MASK      =  0x00020000;

   protected final static int MASK_ALL       =  0x3FD00000;
   /**
    * Clears the node-type bits and ROOT_MASK but keeps the low index bits and the sign bit.
    * Example: an action of 0x60000003 (CONTEXT_MASK | ELEMENT_MASK | 3) masks to 3, which gives
    * sequence index k = 2.
    */
   protected final static int UNMASK_ALL     =  0x800DFFFF;

   /**
    * A symbol value of 0 is a wildcard. Only states with this symbol react to text, comments, PIs,
    * CDATA, binary, namespace and atomic content.
    */
   protected final static int FULL_WILDCARD = 0;

   /*
    * Indexes in the int[] array representing a state in the automata.
    */
   protected final static int SYMBOL_INDEX       = 0;
   protected final static int MASK_INDEX         = 1;
   protected final static int ACTION_COUNT_INDEX = 2;
   /**
    * A state row has this layout: [symbol, mask, actionCount, action...]. An action greater than 0
    * targets a sequence. An action less than 0 jumps to state -action-1 on the next step. An
    * action of 0 is followed by one extra word that names a state to test against the same node.
    */
   protected final static int ACTIONS_INDEX      = 3;

   public FilterModel (QueryRuntime runtime, int nrOfFlag)
   {
     this.m_nodeFactory = new NodeFactory(true);
     
     this.m_filterCompiler = new FilterCompiler(runtime, nrOfFlag);
     this.m_stateStack = new StateStack();
     this.m_closure = new IntStack();
     // One bit per automaton state, used to keep duplicate states off the next state set. The size
     // is twice nrOfFlag; for example, nrOfFlag = 4 gives 8 bits.
     this.m_active = new BitVector(nrOfFlag << 1);
     this.m_redundant = new BitVector();
     // Set to -1 so that the first node saved gets counter 0.
     this.m_counter = -1;
     this.m_isActive = false;
     this.m_depth = -1;
     this.m_lastWasComplete = true;
     this.m_automata = null;
     this.m_start = null;
     this.m_selfTransitions = new IntStack();
     this.m_currentElement = null;
   }

   // Methods needed for registering for automata
   
   /**
    * 
    * Informs the model that a new document is currently scanned.
    * 
    * @param uri URI of the document.
    */
   public void setDocument(CharArrayReference uri)
   {
     // The counter needs to be in sync with the file position, including the 
     // attribute entries that are used by the Document class.
     ++this.m_counter;
     
     // Closes every open element scope before the new document node replaces m_root.
     closeElements(0);
     m_document = new Document(SimpleNodeId.ROOT, 0, this.m_counter, uri);
     m_root = m_document;
   }
   
   public Document associate(CharArrayReference uri)
   {
     Document result = null;
     // Creates a new Document only when there is none or the current one is complete. Otherwise
     // the URI is set on the existing, still open document, and null is returned.
     if (this.m_document == null || this.m_document.isComplete()) {
       this.m_document = new Document(SimpleNodeId.ROOT, 0, 0, uri);
       result = this.m_document;
     }
     else {
       this.m_document.setDocumentURI(uri);
     }
     m_root = m_document;
     return result;
   }
   
   public CharArrayReference getDocumentURI()
   {
     if (m_document == null)
       return CharArrayReference.NULL_REFERENCE;
     return this.m_document.getDocumentURI();
   }
   
   /*
    * Indicates that the given node should not be reclaimed.
    */
   public final void save(NodeId nodeId)
   {
     this.m_nodeFactory.save (nodeId);
   }
    
   /* 
    * Releases the saved nodes and the compiled automata.
    */
   public final void clear()
   {
     this.m_nodeFactory.release();
     // Fail-safe.
     this.m_automata       = null;
     this.m_start          = null;
     this.m_filterTests    = null;
     this.m_sequences      = null;
     this.m_namespaceModel = null;
     
     this.m_filterCompiler.clear();
   }
   
   public static  boolean hasDocument(int flags)
   {
     return (flags & DOCUMENT_MASK) != 0;
   }
   
   public static boolean hasElement(int flags)
   {
     return (flags & ELEMENT_MASK) != 0;
   }
   
   public static  boolean hasAttribute(int flags)
   {
     return (flags & ATTRIBUTE_MASK) != 0;
   }
   
   public final boolean isActive()
   {
     return this.m_isActive;
   }
   
   /**
    * Registers the initial path step, which is used to capture the document
    * as well. 
    * 
    * @param sequence The to-be-registered FilteredInputSequence.
    * @param phase A value indicating when this automata is operational.
    * @param flags Determines for which node types the sequence will be active.
    */
   public void register(FilteredInputSequence sequence, int phase, int flags)
   {
     assert sequence != null: 
       "FilterModel::register(): filteredInputSequence is null.";
     this.m_isActive= true;
     
     // Marks the model as active so that a later compile() copies the compiled tables.
     this.m_filterCompiler.compilePseudoRoot(sequence, phase, flags);
   }
   
   public void register(GenericMetaNode genericMetaNode,
                        FilteredInputSequence sequence, int phase, 
                        int flags)
     throws TLException
   {
     assert genericMetaNode != null: 
       "FilterModel::register(): genericMetaNode is null.";
     assert sequence != null: 
       "FilterModel::register(): filteredInputSequence is null.";
     this.m_isActive = true;
     
     this.m_filterCompiler.compile(sequence, genericMetaNode, phase, flags);
   }
   
   
   public void compile()
   {
     if (this.m_isActive) {
       // These tables are shared with the compiler, not copied. The filterCompiler.clear() call in
       // clear() runs after this model's references have already been dropped.
       this.m_automata       = this.m_filterCompiler.m_automata;
       this.m_start          = this.m_filterCompiler.m_start;
       this.m_filterTests    = this.m_filterCompiler.m_filterTests;
       this.m_sequences      = this.m_filterCompiler.m_sequences;
       this.m_namespaceModel = this.m_filterCompiler.m_namespaceModel; 
       // initialize() seeds the state set from the start states, which were only just copied in,
       // so it must run after the copies.
       initialize();
     }
   }
   
   /**
    * Checks whether we have to reset the document counters before checking this
    * document.
    * @param uri FileName of current document.
    * @return The document created.
    */
   public Document checkDocument(CharArrayReference uri)
     throws TLException
   {
     assert this.m_stateStack != null : 
       "FilterModel::checkDocument(): m_stateStack is null.";

     if (this.m_document != null) {
       // The previous document is released and all open scopes are closed before the state is
       // reset. This keeps sequences from stretching across documents.
       this.m_document.release();
       this.m_document = null;
     }
     closeAll();
     initialize();
     // We need to set the file name so that a source node can be created.
     this.m_nodeFactory.saveDocument(0, ++m_counter, uri);
     this.m_root = m_document = (Document)m_nodeFactory.generate();
     // The document node is matched like a complete node at depth 0. After that, m_depth is set
     // back to -1 so the root element, at depth 0, opens a new scope instead of closing the
     // document's scope.
     matchComplete(DOCUMENT_MASK, 0);
     this.m_isDocumentRoot = true;
     this.m_depth = -1;
     return m_document;
   }
   
   public void endDocument()
    throws TLException
   {
     // Is case there was no text.
     checkDocumentComplete(0);
     this.m_isDocumentRoot = false;
   }
   
   public void checkXMLDeclaration(int position, CharArrayReference version,
                                   CharArrayReference encoding, 
                                   CharArrayReference standalone,
                                   CharArrayReference definitionName)
     throws TLException
   {
     // Update the m_document if it exists.
     if (m_document != null) {
       m_document.setXMLDeclaration(version, encoding, standalone, definitionName);
     }
   }
   
   public void checkDocTypeDeclaration(int position, CharArrayReference name,
                                   CharArrayReference publicId, 
                                   CharArrayReference systemId,
                                   DocTypeMarkup markup, boolean isComplete)
     throws TLException
   {
     // Update the m_document if it exists.
     if (m_document != null) {
       m_document.setDocTypeDeclaration(name, publicId, systemId, markup);
     }
   }
   
   
   /**
    * Informs the FilterModel that a startTag has been found.
    * 
    * @param position
    * @param name
    * @param depth
    * @param complete
    */
   public void checkElement(int position, CharArrayReference prefix,
                            QName name, int depth, ElementAnnotation annotation, 
                            boolean complete)
     throws TLException
   {
     assert name != null;
     assert m_automata != null;
     assert m_stateStack != null;

     // For access via position.
     checkDocumentComplete(depth);
     // The element is saved before matching because matchComplete tests the factory's last saved
     // node.
     m_nodeFactory.saveElement(m_root, position, ++m_counter, prefix, name, depth, annotation, complete);
     
     // Check whether the current property name and types have been imported 
     // from another module and can be rewritten.
     if (annotation != null && annotation.getPropertySet() != null) {
       // When the annotation has a property set, the newly generated element becomes the root for
       // the nodes saved after it.
       m_root = m_nodeFactory.generate();
     }
     
     matchComplete(ELEMENT_MASK, depth);
     // For asynchronous update of static type.
     m_lastElementAnnotation = annotation;
     // Only a node the factory has just generated is kept as m_currentElement. Otherwise the
     // reference is cleared so checkText does not update a stale element.
     if (m_nodeFactory.wasLastGenerated()) {
       // Short-hand for untyped node.
       int annotationType = (annotation == null) ? 1 : annotation.getBasicType();
       if (annotationType == 46
        || annotationType == 44) {
         m_currentElement = (Element)m_nodeFactory.reference();
       }
       else m_currentElement = null;
     }
     else m_currentElement = null;
   }
   
   /**
    * Informs the FilterModel that a new attribute has been found.
    * 
    * @param position
    * @param name
    * @param value
    * @param complete
    */
   public void checkAttribute(int position, CharArrayReference prefix,
                              QName name, CharArrayReference value, 
                              int depth, TypeAnnotation annotation,
                              AttributeMarkup markup, boolean complete)
     throws TLException
   {
     assert name != null: "FilterModel::checkAttribute(): name is null.";
     assert m_automata != null: 
       "FilterModel::checkAttribute(): m_automata is null.";
     assert m_stateStack != null: 
       "FilterModel::checkAttribute(): m_stateStack is null.";
     // Needed for counting.
     this.m_nodeFactory.saveAttribute(m_root, position, ++m_counter, prefix, name,
                                      value, depth, annotation, complete);
     // A complete attribute is matched like any complete node. An incomplete one neither moves the
     // state set forward nor updates m_depth.
     if (complete) {
       matchComplete(ATTRIBUTE_MASK, depth);
     }
     else matchIncomplete(ATTRIBUTE_MASK, depth);
   }
   
   /**
    * Informs the FilterModel that a new namespace declaration has been found.
    * 
    * @param position
    * @param prefix
    * @param uri
    * @param complete
    */
   public void checkNamespace(int position, CharArrayReference prefix,
                              CharArrayReference uri, int depth, 
                              AttributeMarkup markup, boolean complete)
     throws TLException
   {
     assert uri != null: 
       "FilterModel::checkNamespace(): namespaceURI is null.";
     this.m_nodeFactory.saveNamespace(m_root, position, ++m_counter, prefix, 
                                      uri, depth, complete);
     if (m_namespaceModel != null) {
       // Each namespace declaration is generated and recorded in the namespace model.
       // closeElements removes it from scope when its depth is left.
       m_namespaceModel.add((Namespace)m_nodeFactory.generate());
     } 
     matchChildContent(NAMESPACE_MASK, depth, complete);
   }

   /**
    * Informs the FilterModel that a binary node has been found.
    * 
    * @param position
    * @param name
    * @param array
    * @param begin
    * @param length
    * @param complete
    */
   public void checkBinary(int position, CharArrayReference name,
                           byte[] array, int begin, int length, int depth,
                           boolean complete)
     throws TLException
   {
     checkDocumentComplete(depth);
     this.m_nodeFactory.saveBinary(m_root, position, ++m_counter, name, array, 
                                   begin, length, depth, complete);
     matchChildContent(BINARY_MASK, depth, complete);
   }

   /**
    * Informs the FilterModel that a new CData node has been found.
    * 
    * @param position
    * @param text
    * @param complete
    */
   public void checkCData(int position, CharArrayReference text, int depth,
                          boolean complete)
     throws TLException
   {
     checkDocumentComplete(depth);
     this.m_nodeFactory.saveCDATASection(m_root, position, ++m_counter, text, depth, complete);
     matchChildContent(CDATA_MASK, depth, complete);
   }
    
   /**
    * Informs the FilterModel that a comment has been found.
    * 
    * @param position
    * @param text
    * @param complete
    */
   public void checkComment(int position, CharArrayReference text, int depth,
                            boolean complete)
     throws TLException
   {
     this.m_nodeFactory.saveComment(m_root, position, ++m_counter, text, depth, complete);
     matchChildContent(COMMENT_MASK, depth, complete);
   }
   
   /**
    * Informs the FilterModel that a PI has been found.
    * @param position
    * @param name
    * @param text
    * @param complete
    */
   public void checkPI(int position, CharArrayReference name, 
                       CharArrayReference text, int depth, 
                       CharArrayReference encoding, boolean complete)
     throws TLException
   {
     this.m_nodeFactory.saveProcessingInstruction(m_root, position, ++m_counter,
                                                  name, text, depth, complete);
     matchChildContent(PI_MASK, depth, complete);
   }
   
   /**
    * Informs the FilterModel that a text node has been found.
    * 
    * @param position
    * @param text
    * @param complete
    */
   public void checkText(int position, CharArrayReference text, int depth,
                         boolean complete)
     throws TLException
   {
     checkDocumentComplete(depth);
     // If the last generated element was vacuous and its content 
     // started after the next start element, make sure that our 
     // reference to it records its TypedValue.
     // m_currentELement != null => FilterModel.depth == Element.depth
     if (m_currentElement != null 
       && depth > m_currentElement.getDepth()) {
       // m_lastElement is non-null
       m_currentElement.setAnnotationValue(
         (AbstractQualifiedType)m_lastElementAnnotation.getTypedValue().copyValue(true));
     }
     
     this.m_nodeFactory.saveText(m_root, position, ++m_counter, text, 
                                 m_lastElementAnnotation, depth, complete);
     matchChildContent(TEXT_MASK, depth, complete);
   }
   
   public void checkTypedValue(TypedValue value)
     throws TLException
   {
     // Atomic values have no source position or depth. They are saved with position 0 and matched
     // at depth 0.
     this.m_nodeFactory.saveAtomicValue(0, ++m_counter, value);
     matchChildContent(ATOMIC_MASK, 0, true);
   }
   
   public void checkWhiteSpace(int position, CharArrayReference text, int depth, boolean complete)
     throws TLException
   {
     this.m_nodeFactory.saveWhiteSpace(m_root, position, ++m_counter, text, depth, complete);
     matchChildContent(TEXT_MASK, depth, complete);
   }
   
   /**
    * Informs the FilterModel that a notification has been found.
    * 
    * @param level
    * @param info
    */
   public void checkNotification(Priority level, TLException info)
   {
     assert this.m_stateStack != null: 
       "FilterModel::checkNotification(): m_stateStack is null.";

     // A notification uses a counter slot of its own, like a node does.
     ++m_counter;
     this.m_redundant.clear();
     
     // Execute all finished transitions before each notification.
     int activeCount = this.m_stateStack.getActive();
     for (int i = 0; i < activeCount; ++i) {
       assert this.m_stateStack.next(i) >= 0: 
         "FilterModel::checkNotification(): state is negative.";
       int transition[] = this.m_automata[this.m_stateStack.next(i)];
       for (int j = ACTIONS_INDEX, s = j + transition[ACTION_COUNT_INDEX]; 
         j < s; ++j) {
         int action = transition[j];
         // The low bits minus 1 give the sequence index. An index outside m_sequences is ignored,
         // so such actions are skipped.
         int k = (action & UNMASK_ALL) - 1;
         FilteredInputSequence sequence = 
           (k >= 0 && k < this.m_sequences.length) ? this.m_sequences[k] : null;            
         if (action > 0 && sequence != null) {
           // Only sequences whose m_inputMode is NAVIGATE_ALL receive notifications.
           if (sequence.m_inputMode == InputMode.NAVIGATE_ALL) {
             sequence.add(new Notification(SimpleNodeId.ROOT, m_counter, level, info));
           } 
         } 
       }
     }
     this.m_lastWasComplete = true;
   }
   
   /**
    * Close all pending sequences and removes the Document nodes 
    * afterwards. All nodes will initially captured in the Document.
    */
   public void end()
   {
     // The counter goes up first, so that closeElements ends open sequences at the position of the
     // last node (m_counter - 1).
     ++this.m_counter;
     closeElements(0);
     closeAll();
     this.m_nodeFactory.release();
     // "Fail-safe"
     initialize();
     
     if (m_root != null) {
       // The document reference is cleared first when it is the same object as m_root, so that
       // object is not released twice.
       if (m_root == m_document) m_document = null;
       m_root.release();
       m_root = null;
     }
     if (m_document != null) {
       m_document.release();
       m_document = null;
     }
   }
   
   // Accessors
   public NodeFactory getNodeFactory()
   {
     return this.m_nodeFactory;
   }
   
   public final NamespaceModel getNamespaceModel()
   {
     return this.m_namespaceModel;
   }

   // private methods
   
   /*
    * Close all remaining scopes that are entered without matching a
    * corresponding close.
    */
   protected void closeAll()
   {
     while (!this.m_closure.isEmpty()) {
       int count = this.m_closure.pop();
       while (count > 0) {
         --count; 
         this.m_sequences[this.m_closure.pop()].end(this.m_counter, -1);
       }
     }
   
   }
   
   /*
    * Close all scopes up to the level, equal to smallestLevel, that was
    * opened.
    * always m_depth >= smallestDepth
    */
   protected void closeElements(int smallestDepth)
   {
     // m_sequences is null when no query has been compiled.
     while (smallestDepth <= this.m_depth) {
       int counter = -1;
       this.m_stateStack.unwind();
       m_currentElement = null;
       if (this.m_sequences != null) {
         counter = m_closure.isEmpty() ? 0 : m_closure.pop();
         // Sequences end at the last node inside the scope, which is the node before the current
         // counter.
         int position = this.m_counter - 1;
         while (counter > 0) {
           --counter;
           this.m_sequences[this.m_closure.pop()].end(position, this.m_depth);
         }
       }
    
       // Move the current root back up to the enclosing depth.
       if (this.m_root != null && this.m_root.getDepth() > this.m_depth) {
         this.m_root = this.m_root.getRoot();
       }
      
      if (this.m_namespaceModel != null) {
        // Namespaces declared on the closed element are at depth m_depth + 1, so that depth is
        // unscoped.
        this.m_namespaceModel.unscope(this.m_depth + 1);
      }
      --this.m_depth;
    }
   }
   
   /*
    * True if the current document was the root of the enclosing Document node.
    */
   private boolean m_isDocumentRoot;
   
   // Settings prior to start scanning
   protected void initialize()
   {
     this.m_stateStack.clear();
     this.m_closure.clear();
     this.m_active.clear();
     this.m_redundant.clear();
     
     this.m_depth = -1;
     this.m_isDocumentRoot = false;
     
     // Seed the StateStack with the initial states, if any.
     if (this.m_start != null) {
       BitVector.Iterator iterator = this.m_start.iterator();
       for (int i = iterator.next(); i >= 0; i = iterator.next()) {
         // Start states are queued as the first next set. finish() then makes this set the active
         // one for the first node.
         this.m_stateStack.addToNext(i);
       }
     }
     this.m_stateStack.finish();
   }
     
   /*
    * Matches path steps based on element/attribute identifier.
    */
   private void matchComplete(int symbolType, int depth)
   {
     assert this.m_automata != null: 
       "FilterModel::matchComplete(): m_automata is null.";
     assert this.m_stateStack != null: 
       "FilterModel::matchComplete(): m_stateStack is null.";
     // After a complete node, the next node is at most one level deeper.
     assert !this.m_lastWasComplete || depth <= this.m_depth || depth-this.m_depth == 1;
     
     // Close all previous elements in case the previous element was complete.
     if (this.m_lastWasComplete && depth <= this.m_depth) {
       // A complete node at the same or a lesser depth means the scopes at those depths have
       // ended.
       closeElements(depth);
     }
     this.m_depth = depth;
     // Used to determine how many elements with a complete path were entered. 
     // This count is pushed on the m_closure StateStack.
     int pushCount = 0;
     // Both bit sets are per node: a state is queued once per step, and each sequence receives at
     // most one match for this node.
     this.m_active.clear();
     this.m_redundant.clear();

     int currentStateCount = this.m_stateStack.getActive();
     int currentIndex = 0;
     
     // Only the states active before this node are evaluated. States queued by addToNext apply to
     // the next node.
     while (currentIndex < currentStateCount) {
       // Check for unary and context position.
       this.m_selfTransitions.clear();
       this.m_selfTransitions.push(this.m_stateStack.next(currentIndex));
       
       while (!this.m_selfTransitions.isEmpty()) {
         // Get the current position.
         int currentState = this.m_selfTransitions.pop();
         // Create reference to the automata.
         int symbolAttributes[] = this.m_automata[currentState];
         boolean test;
         int symbol = symbolAttributes[0]; 
         // A negative symbol selects a FilterTest; for example, -1 selects m_filterTests[0]. A
         // non-negative symbol is matched directly by the factory.
         if (symbol < 0) { 
           test = this.m_nodeFactory.match(symbolAttributes[1],
            this.m_filterTests[-symbol - 1]);
         }
         else test = this.m_nodeFactory.match(symbolAttributes[1], symbol);
         // If the test at hand return true, copy the enclosing node.
         if (test) {
           for (int i = FilterModel.ACTIONS_INDEX, s = i + symbolAttributes[FilterModel.ACTION_COUNT_INDEX]; 
           i < s; ++i) {
           // For the MASK_ALL case, all bits must match. For mask isContext 
           // (which takes a redundant index) a single matching bit is
           // sufficient.
           int action = symbolAttributes[i];
           if (action > 0) {
             if ((action & symbolType) != 0) {
               // Need to retain high-order bits for finding the right index. 
               int k = (action & UNMASK_ALL) - 1;
               // If a sequence has already received this node, further matching actions for it are
               // ignored.
               if (!this.m_redundant.test(k)) {
                 // Set the bit so we know the current result has been 
                 // retrieved already.
                 this.m_redundant.set(k);
                 Node node = this.m_nodeFactory.generate();
                 FilteredInputSequence sequence =
                   this.m_sequences[k];
                 // Also check if the XPath matches the document root.
                 if (this.m_lastWasComplete) {
                   // For trigger nodes, add the context node first, so
                   // that all node namespaces are resolved against their
                   // original context. autoContext is determined by set flag
                   if ((!this.m_isDocumentRoot 
                     || (symbolAttributes[FilterModel.MASK_INDEX] & FilterModel.ROOT_MASK) == 0) 
                     && (action & FilterModel.CONTEXT_MASK) != 0) {
                     sequence.addContext(node);
                     if (this.m_lastWasComplete) {
                       // Remember that a new context node was added so it
                       // can be closed later.
                       this.m_closure.push(k);
                         ++pushCount;
                     }
                   }
                   else {
                     sequence.add(node);
                   }
                 }
                 else {
                   sequence.add(node);
                 }
               }
             }
           }
           else if (action < 0) {
             int index = -action - 1;
             // On the next path step a single '/', '//' encountered.
             if (!this.m_active.test(index)) {
               this.m_active.set(index);
               this.m_stateStack.addToNext(index);
             } 
           }
           // For cases when a '//' path is found (case 1). The
           // child of this node should get the same treatment as the current
           // node.
           else {
             // The word after a 0 action is a state index. That state is tested against the same
             // node within this step.
             this.m_selfTransitions.push(
               symbolAttributes[++i] & UNMASK_ALL);
           }
           }
         } // End actions.
         // Only transitions with type 'any' get this mask.
         if ((symbolAttributes[MASK_INDEX] & FilterModel.MAINTAIN_MASK) != 0
           && !this.m_active.test(currentState)) {
           this.m_active.set(currentState);
           this.m_stateStack.addToNext(currentState);
         }
       }
       currentIndex++;
     }
  
     this.m_stateStack.finish();
     // Remember how many nodes were added in case of a scope.
     if (this.m_lastWasComplete) {
       // The count group is pushed only when this node opened a scope. Content of incomplete nodes
       // adds no group.
       this.m_closure.push(pushCount);
     }
     
     this.m_lastWasComplete = true;
   }
   
   private void matchIncomplete(int symbolType, int depth)
   {
     assert this.m_automata != null: 
       "FilterModel::checkElement(): m_automata is null.";
     assert this.m_stateStack != null: 
       "FilterModel::checkElement(): m_stateStack is null.";
     
     // This mirrors matchComplete, except that m_depth is kept, the next state set is not
     // finished, and negative actions are ignored. The node's later parts are matched as children
     // of the same scope.
     if (this.m_lastWasComplete && depth <= this.m_depth) {
       closeElements(depth);
     }
     this.m_active.clear();
     this.m_redundant.clear();

     int pushCount = 0;
     int currentStateCount = this.m_stateStack.getActive();
     int currentIndex = 0;
     
     while (currentIndex < currentStateCount) {
       // Check for unary and context position.
       this.m_selfTransitions.clear();
       this.m_selfTransitions.push(this.m_stateStack.next(currentIndex));
       
       while (!this.m_selfTransitions.isEmpty()) {
         // Get the current position.
         int currentState = this.m_selfTransitions.pop();
         // Create reference to the automata.
         int symbolAttributes[] = this.m_automata[currentState];
         boolean test;
         int symbol = symbolAttributes[0]; 
         if (symbol < 0) { 
           test = this.m_nodeFactory.match(symbolAttributes[1],
            this.m_filterTests[-symbol - 1]);
         }
         else test = this.m_nodeFactory.match(symbolAttributes[1], symbol);
         // If the test at hand return true, copy the enclosing node.
         if (test) {
           for (int i = FilterModel.ACTIONS_INDEX,
           s = i + symbolAttributes[FilterModel.ACTION_COUNT_INDEX]; 
           i < s; ++i) {
           // For the MASK_ALL case, all bits must match. For mask isContext 
           // (which takes a redundant index) a single matching bit is
           // sufficient.
           int action = symbolAttributes[i];
           if (action > 0) {
             if ((action & symbolType) != 0) {
               int k = (action & FilterModel.UNMASK_ALL) - 1;
               if (!this.m_redundant.test(k)) {
                 this.m_redundant.set(k);
                 Node node = this.m_nodeFactory.generate();
                 FilteredInputSequence sequence =
                   this.m_sequences[k];
                 // Also check if the XPath matches the document root.
                 if (this.m_lastWasComplete) {
                   // For trigger nodes, add the context node first, so
                   // that all node namespaces are resolved against their
                   // original context. autoContext is determined by set flag
                   if ((!this.m_isDocumentRoot 
                     || (symbolAttributes[FilterModel.MASK_INDEX] & FilterModel.ROOT_MASK) == 0)
                     && (action & FilterModel.CONTEXT_MASK) != 0) {
                     sequence.addContext(node);
                     // Remember how many nodes were added in case of a pop.
                     if (this.m_lastWasComplete) {
                       // Remember that a new context node was added so it
                       // can be closed later.
                       this.m_closure.push(k);
                         ++pushCount;
                     }
                   }
                   else {
                     sequence.add(node);
                   }
                 }
                 else {
                   sequence.add(node);
                 }
               }
             }
           }
           else if (action == 0) {
             this.m_selfTransitions.push(
               symbolAttributes[++i] & FilterModel.UNMASK_ALL);
           }
           }
         } // End actions.
       }
       currentIndex++;
     }
  
     if (this.m_lastWasComplete) {
       this.m_closure.push(pushCount);
     }
     // Marks the node as still open, so the next event does not close scopes.
     this.m_lastWasComplete = false;
   }
   
    private void matchChildContent(int symbolType, int depth, boolean complete)
   {
     assert this.m_automata != null: 
       "FilterModel::matchChildContent(): m_automata is null.";
     assert this.m_stateStack != null: 
       "FilterModel::matchChildContent(): m_stateStack is null.";
     
     if (this.m_lastWasComplete && depth <= this.m_depth) {
       closeElements(depth);
     }
     // Non-element content also sets the depth, so the next node at the same depth closes this
     // scope.
     this.m_depth = depth;
     this.m_active.clear();
     this.m_redundant.clear();

     int pushCount = 0;
     int currentStateCount = this.m_stateStack.getActive();
     int currentIndex = 0;
     
     while (currentIndex < currentStateCount) {
       // Check for unary and context position.
       this.m_selfTransitions.clear();
       this.m_selfTransitions.push(this.m_stateStack.next(currentIndex));
       
       while (!this.m_selfTransitions.isEmpty()) {
         // Get the current position.
         int currentState = this.m_selfTransitions.pop();
         // Create reference to the automata.
         int symbolAttributes[] = this.m_automata[currentState];
         // Only full wildcard states match child content.
         if (symbolAttributes[0] == FilterModel.FULL_WILDCARD) {
           for (int i = FilterModel.ACTIONS_INDEX,
           s = i + symbolAttributes[FilterModel.ACTION_COUNT_INDEX]; 
           i < s; ++i) {
           // For the MASK_ALL case, all bits must match. For mask isContext 
           // (which takes a redundant index) a single matching bit is
           // sufficient.
           int action = symbolAttributes[i];
           if (action > 0) {
             if ((action & symbolType) != 0) {
               int k = (action & FilterModel.UNMASK_ALL) - 1;
               if (!this.m_redundant.test(k)) {
                 this.m_redundant.set(k);
                 Node node = this.m_nodeFactory.generate();
                 FilteredInputSequence sequence =
                   this.m_sequences[k];
                 // Also check if the XPath matches the document root.
                 if ((!this.m_isDocumentRoot 
                   || (symbolAttributes[FilterModel.MASK_INDEX] & FilterModel.ROOT_MASK) == 0)
                   && (action & FilterModel.CONTEXT_MASK) != 0) {
                   if (this.m_lastWasComplete) {
                     sequence.addContext(node);
                     // Remember how many nodes were added in case of a pop.
                     if (this.m_lastWasComplete) {
                       // Remember that a new context node was added so it
                       // can be closed later.
                       this.m_closure.push(k);
                       ++pushCount;
                     }
                   }
                   else {
                     // Always add a non-complete node.
                     sequence.add(node);
                   }
                   // A complete child node has no children, so a context it opens is ended at
                   // once.
                   if (complete) {
                     sequence.end(this.m_counter, this.m_depth);
                   }
                 }
                 else {
                   sequence.add(node);
                 }
               }
             }
           }
           else if (action < 0) {
             // Moving to the next step, or keeping the state, only happens once the content is
             // complete. Partial content leaves the state set unchanged.
             if (complete) {
               int index = -action - 1;
               if (!this.m_active.test(index)) {
                 this.m_active.set(index);
                 this.m_stateStack.addToNext(index);
               } 
             }
           }
           // For cases when a '//' path is found (case 1). The
           // child of this node should get the same treatment as the current
           // node.
           else { // action == 0
             this.m_selfTransitions.push(
               symbolAttributes[++i] & FilterModel.UNMASK_ALL);
           }
           } // End actions.
         
         if (complete && (symbolAttributes[MASK_INDEX] & FilterModel.MAINTAIN_MASK) != 0
           && !this.m_active.test(currentState)) {
           this.m_active.set(currentState);
           this.m_stateStack.addToNext(currentState);
         }
         }
       }
       currentIndex++;
     }
    
     if (this.m_lastWasComplete) {
       this.m_closure.push(pushCount);
     }
     // The state set advances only after complete content. An incomplete part is followed by its
     // continuation against the same states.
     if (complete) {
       this.m_stateStack.finish();
     }
     this.m_lastWasComplete = complete;
   }

   /*
    * Marks the document as complete once a node at depth 0 is found.
    */
   private void checkDocumentComplete(int depth)
   {
     // A node at depth 0 means the document node's prolog is finished.
     if (depth == 0 && this.m_document != null && !this.m_document.isComplete()) {
       this.m_document.setIsComplete(true);
     }
   }
}
