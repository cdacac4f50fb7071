/*
 * Wraps a downstream output sequence for one insert, replace or update, passes every store call on
 * to the superclass, and marks itself fatal when the downstream side fails. The constructor pushes
 * the wrapper onto the runtime's execution stack, and cleanup() pops it. In between, describe()
 * reports the item currently being stored. With type checking on, each store method allows at most
 * one top-level item, or one document, and rejects any typed value. Before each top-level item it
 * records a description and checks for cancellation. A downstream failure sets m_fatal and
 * forwards a FATAL notification before the exception is rethrown, and setComplete() then closes
 * the downstream sequence directly. The static wrap() factories either build a new wrapper, with
 * an encoder chosen from the binary-encoding option, or reset and retarget an existing one.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.CharSetEncoder;
import com.drabenix.util.io.Encoder;
import com.drabenix.util.io.HexEncoder;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Output sequence wrapper used for inserts.  It optionally type checks the inserted items,
 * describes the current insert on the execution stack, and marks itself fatal when a store
 * to the down stream output sequence fails.
 */

public class InsertOutputSequenceWrapper
   extends OutputSequenceWrapper
   implements ExecutionUnit
{
   /**
    * Set when a downstream store or notify fails fatally. setComplete() then skips
    * super.setComplete(), and reset() clears it for reuse.
    */
   protected boolean m_fatal = false;
   /**
    * True from storeDocument() until endDocument(). While it is set, depth-0 items are the
    * document's content rather than extra top-level items, so the store methods skip their checks.
    */
   private boolean m_isInDocumentNode;
   /**
    * Set once a complete top-level item has passed a type check, and a later top-level item then
    * raises typeError(). Text-like items store their complete flag here, so the chunks of one item
    * that arrive with complete == false all pass before the final chunk.
    */
   private boolean m_wasItemSeen;
   /**
    * Text of the statement before the source; it ends describe() and feeds the argument errors.
    */
   private String  m_insert;
   /**
    * Text of the statement's source argument, used only when building the argument errors.
    */
   private String  m_argument;
   /**
    * When false, the store methods do no item checks, descriptions or cancellation checks, and
    * typed values are passed through.
    */
   private boolean m_applyTypeChecking;
   /**
    * Chooses the verb in describe(): 1, 2 and 4 map to their own verbs, and any other value,
    * including 0 from the shorter wrap() overloads, gives "inserting ".
    */
   private int     m_type;
   /**
    * Label of the latest checked top-level item. It is null until the first one, and cleanup()
    * clears it.
    */
   private String  m_description;
   /**
    * Set by cancel() and consulted by checkCancel() before each top-level item is recorded.
    */
   private CancellationRequest m_cancel;
   /**
    * Records whether the constructor pushed this wrapper, so that cleanup() pops the stack only
    * when a push happened and at most once.
    */
   private boolean m_isPushedToExecutionStack;
   
   //
   // Code Generation
   //

   public static final ClassInfo CLASS =
      new ClassInfo( InsertOutputSequenceWrapper.class );
      
   /**
    * Its parameter types match the public six-argument wrap() overload, which always enables type
    * checking.
    */
   public static final MethodInfo WRAP = new MethodInfo( CLASS, "wrap",
      new Class[] { OutputSequence.class, QueryRuntime.class, OutputSequence.class, 
                    String.class, String.class, Integer.TYPE }, OutputSequence.class
	);

   //
   // Construction
   //
   
   private InsertOutputSequenceWrapper( OutputSequence oseq, Encoder encoder, boolean charsetEncoding,
      					                QueryRuntime runtime, String insert, String argument,
                                        boolean applyTypeChecking, int type )
   {
   	super( oseq, encoder, charsetEncoding, runtime );
    m_insert = insert;
    m_argument = argument;
    m_applyTypeChecking = applyTypeChecking;
    m_type = type;
      
    // The push here pairs with the pop in cleanup(). If the runtime has no execution stack,
    // nothing is pushed and the flag stays false.
    ExecutionStack stack = runtime.getExecutionStack();
    if ( stack != null )
    {
       stack.push( this );
       m_isPushedToExecutionStack = true;
    }
   }

   //
   // ExecutionUnit Interface
   //

   public com.drabenix.util.StackTraceElement getStackTraceElement()
   {
     // The text is built at call time, so a stack trace names whichever item was stored most
     // recently.
     return new com.drabenix.util.StackTraceElement( describe() );
   }

   public void describe( Writer destination ) throws IOException
   {
      destination.write( describe() );
   }

   public void cancel( CancellationRequest request )
   {
     m_cancel = request;
   }

   public boolean isInteractive()
   {
     return true;
   }

   /**
    * Builds verb, optional description and target. For example, m_type 1, description "ELEMENT a"
    * and m_insert "x" give "replacing ELEMENT a in x". A null description leaves out the middle
    * part.
    */
   protected String describe()
   {
      UnsyncStringBuffer buf = new UnsyncStringBuffer();

      // m_type selects the kind of update being described
      switch ( m_type )
      {
         case 1:
            buf.append( "replacing " );
            break;
         case 2:
            buf.append( "inserting or replacing " );
            break;
         case 4:
            buf.append( "updating " );
            break;
         default:
            buf.append( "inserting " );
      }

      if ( m_description != null )
      {
         buf.append( m_description );
         buf.append( ' ' );
      }

      buf.append( "in " );
      buf.append( m_insert );
      return buf.toString();
   }


   //
   // OutputSequence Interface
   //

   public void notify( Priority priority, TLException exception ) throws TLException
   {
      // The superclass handles the notification first. The finally block records a FATAL exception
      // even when super.notify() throws, and after a normal return the same exception is rethrown,
      // so a fatal notification never returns quietly.
      TLException e = null;
      try
      {
         super.notify( priority, exception );
      }
      finally
      {
         if ( exception != null && priority == ErrorPriority.FATAL )
         {
            m_fatal = true;
            e = exception;
         }
      }
      if ( e != null )
      {
         throw e;
      }
   }

   public void endDocument() throws TLException
   {
      super.endDocument();
      // Reset after the superclass call. Later depth-0 items are then counted as top-level items
      // again.
      m_isInDocumentNode = false;
   }

   public void storeDocument( CharArrayReference baseURI,
                              PropertyAccessor propertyAccessor )
          throws TLException
   {
      // Documents are checked whatever their depth. A document after any top-level item, or inside
      // another document, is the extra item.
      if ( m_applyTypeChecking )
      {
         // A document node admits no second item, so a document stored while already inside one,
         // or after another top-level item, is a type error.
         if ( m_isInDocumentNode || m_wasItemSeen )
         {
            typeError();
         }
         else
         {
            checkCancel();
            // A null base URI prints as "document {null}".
            m_description = "document {" + ( (baseURI != null)? baseURI: null ) + '}';
            m_isInDocumentNode = true;
            m_wasItemSeen = true;
         }
      }
      // The same handling guards every store call. A downstream TLException marks the wrapper
      // fatal, is reported as FATAL to the downstream sequence's own notify(), and is rethrown.
      // AbortException passes through untouched, so a cancellation is not reported as fatal. Any
      // other Throwable is wrapped in a TLException first. Type errors are raised before the try
      // block and so do not set m_fatal.
      try
      {
         super.storeDocument( baseURI, propertyAccessor );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeNamespace( int tokenID,
                                     CharArrayReference prefix,
                                     CharArrayReference namespaceURI,
                                     int depth,
                                     AttributeMarkup attributeMarkup,
                                     boolean complete )
          throws TLException
   {
      try
      {
        super.storeNamespace( tokenID, prefix, namespaceURI, depth, attributeMarkup, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeAttribute( int tokenID,
                                     CharArrayReference prefix,
                                     QName name,
                                     CharArrayReference value,
                                     int depth,
                                     TypeAnnotation annotation,
                                     AttributeMarkup attributeMarkup, 
                                     boolean complete )
          throws TLException
   {
      // Only depth-0 attributes outside a document are counted. Deeper attributes belong to an
      // element that was already counted.
      if ( m_applyTypeChecking && depth == 0 && !m_isInDocumentNode )
      {
         if ( m_wasItemSeen  )
         {
            typeError();
         }
         else
         {
            checkCancel();
            // With name a, value 1 and complete false, the description is "attribute a = 1...".
            m_description = "attribute " + name + " = " + value + ( ( complete ) ? "" : "..." );
            m_wasItemSeen = complete;
         }
      }
      try
      {
         super.storeAttribute( tokenID, prefix, name, value, depth, annotation, attributeMarkup, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public void storeBinary( int tokenID,
                            CharArrayReference contentType,
                            byte[] buffer,
                            int offset,
                            int length,
                            int depth,
                            boolean complete )
          throws TLException
   {
      if ( m_applyTypeChecking && depth == 0 && !m_isInDocumentNode )
      {
         if ( m_wasItemSeen )
         {
            typeError();
         }
         else
         {
            checkCancel();
            // A null content type gives "binary()".
            m_description = "binary(" + ( ( contentType != null ) ? contentType.toString() : "" ) + ')';
            m_wasItemSeen = complete;
         }
      }
      try
      {
         super.storeBinary( tokenID, contentType, buffer, offset, length, depth, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeCData( int tokenID,
                                 CharArrayReference cdata,
                                 int depth,
                                 boolean complete )
          throws TLException
   {
      if ( m_applyTypeChecking && depth == 0 && !m_isInDocumentNode )
      {
         if ( m_wasItemSeen )
         {
            typeError();
         }
         else
         {
            checkCancel();
            // truncate() keeps at most 17 characters and adds "..." when it cuts the text or the
            // text is incomplete.
            m_description = "CDATA { " + truncate( cdata, complete ) + " }";
            m_wasItemSeen = complete;
         }
      }
      try
      {
         super.storeCData( tokenID, cdata, depth, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeComment( int tokenID,
                              CharArrayReference comment,
                              int depth,
                              boolean complete )
          throws TLException
   {
      if ( m_applyTypeChecking && depth == 0 && !m_isInDocumentNode )
      {
         if ( m_wasItemSeen )
         {
            typeError();
         }
         else
         {
            checkCancel();
            m_description = "COMMENT { " + truncate( comment, complete ) + " }";
            m_wasItemSeen = complete;
         }
      }
      try
      {
         super.storeComment( tokenID, comment, depth, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeElement( int tokenID,
                                   CharArrayReference prefix,
                                   QName name,
                                   int depth,
                                   ElementAnnotation annotation,
                                   boolean complete )
          throws TLException
   {
      if ( m_applyTypeChecking && depth == 0 && ! m_isInDocumentNode )
      {
         if ( m_wasItemSeen )
         {
            typeError();
         }
         else
         {
            checkCancel();
            m_description = "ELEMENT " + name;
            // Unlike the text-like kinds, an element counts as seen at once, even when complete is
            // false. Any later depth-0 item outside a document then fails the check.
            m_wasItemSeen = true;
         }
      }
      try
      {
         super.storeElement( tokenID, prefix, name, depth, annotation, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storePI( int tokenID,
                              CharArrayReference target, 
					                CharArrayReference value,
					                int depth,
                              CharArrayReference separator,
                              boolean complete )
          throws TLException
   {
      if ( m_applyTypeChecking && depth == 0 && ! m_isInDocumentNode )
      {
         if ( m_wasItemSeen )
         {
            typeError();
         }
         else
         {
            checkCancel();
            // The description shows the instruction's value, not its target.
            m_description = "PROCESSING INSTRUCTION " + value;
            m_wasItemSeen = complete;
         }
      }
      try
      {
         super.storePI( tokenID, target, value, depth, separator, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeText( int tokenID, 
                                CharArrayReference text,
                                int depth,
                                boolean complete )
          throws TLException
   {
      if ( m_applyTypeChecking && depth == 0 && !m_isInDocumentNode )
      {
         if ( m_wasItemSeen )
         {
            typeError();
         }
         else
         {
            checkCancel();
            m_description = "TEXT { " + truncate( text, complete ) + " }";
            m_wasItemSeen = complete;
         }
      }
      try
      {
         super.storeText( tokenID, text, depth, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeWhiteSpace( int tokenID, 
                                       CharArrayReference text,
                                       int depth,
                                       boolean isComplete )
          throws TLException
   {
      // Whitespace, XML declarations and doctype declarations are not checked, so they never count
      // as the top-level item; they only get the failure handling.
      try
      {
         super.storeWhiteSpace( tokenID, text, depth, isComplete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeXMLDeclaration( int tokenID,
                                          CharArrayReference version,
                                          CharArrayReference encoding,
                                          CharArrayReference standalone,
                                          CharArrayReference markup )
          throws TLException
   {
      try
      {
         super.storeXMLDeclaration( tokenID, version, encoding, standalone, markup );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   public final void storeDocTypeDeclaration( int tokenID,
                                              CharArrayReference name,
                                              CharArrayReference publicID,
                                              CharArrayReference systemID,
                                              DocTypeMarkup docTypeMarkup,
                                              boolean complete )
          throws TLException
   {
      try
      {
         super.storeDocTypeDeclaration( tokenID, name, publicID, systemID, docTypeMarkup, complete );
      }
      catch ( TLException e )
      {
         m_fatal = true;
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
      catch ( CancellationRequest.AbortException ae )
      {
         throw ae;
      }
      catch ( Throwable t )
      {
         m_fatal = true;
         TLException e = new TLException( t );
         getOutputSequence().notify( ErrorPriority.FATAL, e );
         throw e;
      }
   }

   /**
    * With type checking, every typed value is rejected as an argument error that expects
    * "node()?". Without it, the value goes to the superclass without the fatal-marking handling.
    */
   public final void storeTypedValue( TypedValue typedValue )
          throws TLException
   {
      if ( m_applyTypeChecking )
      {
         String typeName;
         if ( typedValue.getType() != null )
         {
            // The name comes from the value's type when it has one, and otherwise from
            // DataTypes.NAMES indexed by its type id.
            typeName = typedValue.getType().toString();
         }
         else
         {
            typeName = DataTypes.NAMES[ typedValue.getTypeId() ].toString();
         }
         throw DynamicException.argumentError( m_argument, m_insert, typeName, "node()?" );
      }
      else
      {
         super.storeTypedValue( typedValue );
      }
   }

   /**
    * Closes this output sequence and performs any necessary clean up.
    */

   public final void setComplete()
      throws TLException
   {
      // After a fatal failure, super.setComplete() is skipped and the downstream sequence is
      // completed directly. The finally block runs cleanup() even when that call throws.
      if ( m_fatal )
      {
         try
         {
            getOutputSequence().setComplete();
         }
         finally
         {
            cleanup();
         }
      }
      else
      {
   	   super.setComplete();
      }
   }

   /**
    * Removes this object from the execution stack and drops the references
    * to the description and the cancellation request.
    */

   protected void cleanup()
   {
     // Pops only if the constructor pushed. Clearing the flag makes a second cleanup() leave the
     // stack alone.
     ExecutionStack stack = getQueryRuntime().getExecutionStack();
     if ( stack != null && m_isPushedToExecutionStack )
     {
       stack.pop();
       m_isPushedToExecutionStack = false;
     }
     m_description = null;
     m_cancel = null;
     super.cleanup();
   }
   
   /**
    * Overloads without insert and argument texts turn type checking off, and those with them turn
    * it on. Every public overload passes type 0 except the six-argument one.
    */
   public static OutputSequence wrap( QueryRuntime runtime, OutputSequence oseq )
      throws TLException
   {
      return wrap( null, runtime, oseq, null, null, false, false, 0 );
   }

   public static OutputSequence wrap( QueryRuntime runtime, OutputSequence oseq, boolean no_encoding )
      throws TLException
   {
      return wrap( null, runtime, oseq, null, null, false, no_encoding, 0 );
   }

   public static OutputSequence wrap( OutputSequence seq, QueryRuntime runtime, OutputSequence oseq )
      throws TLException
   {
      return wrap( seq, runtime, oseq, null, null, false, false, 0 );
   }

   public static OutputSequence wrap( QueryRuntime runtime, OutputSequence oseq, String insert, 
                                      String argument )
      throws TLException
   {
      return wrap( null, runtime, oseq, insert, argument, true, false, 0 );
   }

   public static OutputSequence wrap( OutputSequence seq, QueryRuntime runtime, OutputSequence oseq, 
                                      String insert, String argument, int type )
      throws TLException
   {
      return wrap( seq, runtime, oseq, insert, argument, true, false, type );
   }

   /**
    * Clears the per-insert state so that a reused wrapper starts with no item seen and not fatal.
    * The description, the cancel request and the stack flag are left as they are.
    */
   public void reset()
   {
      m_fatal = false;
      m_wasItemSeen = false;
      m_isInDocumentNode = false;
   }
   
   /**
    * Does nothing when no cancel request has been set.
    */
   private void checkCancel()
   {
      if ( m_cancel != null )
      {
        m_cancel.doCancelRequest();
      }
   }

   //
   // Private methods
   //

   private static String truncate( CharArrayReference refStr, boolean complete )
   {
      // Examples: null gives "". A 20-character text gives its first 17 characters plus "..."
      // whether or not it is complete. "abc" gives "abc" when complete and "abc..." when not.
      if ( refStr == null )
      {
         return "";
      }
      if ( refStr.length() > 17 )
      {
         return refStr.toString().substring( 0,17 ) + "...";
      }
      if ( complete )
      {
         return refStr.toString();
      }
      return refStr.toString() + "...";
   }
   
   /**
    * Wrap the passed output sequence.
    *
    * @param  seq                An output sequence to update, this can be null
    * @param  runtime            The query runtime
    * @param  oseq               The down stream output sequence
    * @param  insert             The portion of the insert statement before the source.
    * @param  argument           The portion of the insert statement for the source
    * @param  applyTypeChecking  Whether the inserted items are type checked
    * @param  no_encoding        Whether binary data is passed without encoding
    * @param  type               The kind of update being performed
    * @return The wrapped output sequence
    *
    * @throws TLException      If the binary encoding is not supported.
    */

   private static OutputSequence wrap( OutputSequence seq, QueryRuntime runtime, OutputSequence oseq, 
                                       String insert, String argument, boolean applyTypeChecking,
                                       boolean no_encoding, int type )
      throws TLException
   {
      // Only a wrapper returned by an earlier wrap() call may be reused. With assertions disabled,
      // any other type fails at the cast below.
      assert( seq == null || seq instanceof InsertOutputSequenceWrapper );

      InsertOutputSequenceWrapper wrapper;
      boolean  isCharSetEncoding = false;

      // On reuse, the existing wrapper keeps the encoder, runtime, insert and argument texts,
      // type-checking flag and type it was built with. Only its state is reset and its downstream
      // target replaced, so the matching arguments passed here go unused.
      if ( seq != null )
      {
         wrapper = (InsertOutputSequenceWrapper) seq;
         wrapper.reset();
         wrapper.target( oseq );
      }
      else
      {
         Encoder encoder;
         CharArrayReference binaryEncoding;
         // no_encoding overrides the runtime's binary-encoding option.
         if ( no_encoding )
         {
            binaryEncoding = XQueryOptions.NO_ENCODING;
         }
         else
         {
           binaryEncoding = runtime.getOption( XQueryOptions.BINARY_ENCODING );
         }

         // A missing option falls back to Base64, the same as asking for Base64.
         if ( binaryEncoding == null || binaryEncoding.equals( XQueryOptions.BASE64_ENCODING ) )
         {
            encoder = new Base64Encoder();
         }
         else
         {
            if ( binaryEncoding.equals( XQueryOptions.HEX_ENCODING ) )
            {
               encoder = new HexEncoder();
            }
            else if ( binaryEncoding.equals( XQueryOptions.NO_ENCODING ) )
            {
               // No encoder, so binary data is passed on unencoded.
               encoder = null;
            }
            else if ( binaryEncoding.equals( XQueryOptions.TEXT_ENCODING ) )
            {
               try
               {
                  // Only this branch sets the charset flag. The charset name comes from a separate
                  // runtime option.
                  String charsetEncoding = runtime.getOption( XQueryOptions.CHARSET_ENCODING ).toString();
                  encoder = new CharSetEncoder( charsetEncoding );
                  isCharSetEncoding = true;
               }
               catch ( UnsupportedCharsetException e )
               {
                  // The error names the binary-encoding value, not the charset that failed.
                  throw QueryIOException.unsupportedEncoding( new UnsupportedEncodingException( binaryEncoding.toString() ),
                                                                                                binaryEncoding.toString() );
               }
            }
            else
            {
               // Any other binary-encoding value is reported as unsupported, and no wrapper is
               // built.
               throw QueryIOException.unsupportedEncoding( new UnsupportedEncodingException( binaryEncoding.toString() ),
                                                                                             binaryEncoding.toString() );
            }
         }
         wrapper = new InsertOutputSequenceWrapper( oseq, encoder, isCharSetEncoding, runtime, insert, argument,
                                                   applyTypeChecking, type );
      }
      return wrapper;
   }

   private void typeError()
      throws TLException
   {
      // Raised when a second top-level item arrives while type checking is on.
      throw DynamicException.argumentTooMany( m_argument, m_insert );
   }
}
