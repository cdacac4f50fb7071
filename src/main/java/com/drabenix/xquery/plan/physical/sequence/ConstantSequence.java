package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.EncodedConstantSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ConstantProvider;
import com.drabenix.xquery.plan.physical.Physical;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a constant sequence value, either of untyped atoms, or
 * of some primitive type.
 * <p>
 * The sequence of atoms is encoded into strings, each item written as its
 * type, followed by its length and then the value; qualified values are
 * followed by the length and value of their namespace URI. The encoded data is
 * split into chunks so that no single string grows too long.
 */
public class ConstantSequence extends AbstractProvider implements
		ConstantProvider {
	/**
	 * The buffer used to improve the storage of the encoded value. As atoms are
	 * added to this constant sequence, they are appended to this buffer with
	 * the length of each item followed by the value.
	 */
	private final UnsyncStringBuffer m_encoded = new UnsyncStringBuffer(1024* 4);

	/**
	 * The number of items in this sequence.
	 */
	private int m_size;

	/**
	 * The set of buffers to hold increments of the serialization of the data in
	 * order to guarantee that there is no contents limitation on a string
	 * constant. These buffers retain the items.
	 */
	private final List<CharArrayReference> m_saved = new ArrayList<CharArrayReference>();

	/** The type of the atoms that make up this constant sequence. */
	private final SequenceType m_sequenceType;

	/**
	 * The values added to this sequence.
	 */
	private final List<TypedValue> m_values = new ArrayList<TypedValue>();

	/**
	 * The local register in which the <code>EncodedConstantSequence</code>
	 * instance creating the items is saved.
	 */
	private VarReference m_encodedConstantSequenceVar;
	
	/** The length threshold at which the buffers will be split into parts. */
	private final static int BUFFER_THRESHOLD = 20000;

	/**
	 * The constructor.
	 * 
	 * @param expression
	 *            the expression from which this provider was constructed.
	 * @param sequenceType
	 *            the type of this sequence.
	 */
	public ConstantSequence( XQueryExpression expression, SequenceType sequenceType ) {
		super( expression );
		m_sequenceType = sequenceType;
		// render() sets the entry point, so the provider is flagged as setting its own.
		m_setsEntryPoint = true;
	}

	public char getDisposition() {
		return 'c';
	}

	public void render( QNameTable nameTable,
			OutputSequence outputSequence, int depth) throws TLException {
		 outputSequence.storeElement(
				1, Physical.NAMESPACE_PREFIX,
				nameTable.get("http://www.query-engine.example/xquery/physical-plan", "constant-sequence"),
				depth, null, true);
	}

	public int getCount() {
		return m_values.size();
	}

	public TypedValue getValue(final int index) {
		return m_values.get(index);
	}

	/**
	 * Allocate a local variable to hold the <code>EncodedConstantSequence</code>
	 * instance that will be created to return atoms from this sequence.
	 */
	public final void setup( CompilerCache compilerCache ) {
		super.setup( compilerCache );
		m_encodedConstantSequenceVar = VarReference.create( EncodedConstantSequence.CLASS, compilerCache );
	}

	public final short getStackUsage() {
		// Five is the peak stack depth, reached in preamble(); two is the net result of render():
		// the sequence and a value.
		return 5;
	}

	public final short getStackNetUsage() {
		return 2;
	}

	/**
	 * Push the type of the sequence and the array of encoded strings, then
	 * instantiate the <code>EncodedConstantSequence</code> instance creating the
	 * values and save it for later use when the next value is needed.
	 * 
	 * @param compilerCache the compiler cache
	 * @param out the code generation stream
	 * @return ByteCodeOutputStream the rendered code stream
	 */
	public final ByteCodeOutputStream preamble( final CompilerCache compilerCache, final ByteCodeOutputStream out ) {
		// Save the type of the objects in this sequence.
		out.push( m_sequenceType.getBasicType() );

		// Generate the array containing the encoded data
		initialize( compilerCache, out );

		// Now, create an EncodedConstantSequence to use to iterate over the constant sequence
		// and save it for when next needs to evaluate the sequence.
		out.invoke( EncodedConstantSequence.NEW_INSTANCE );
		out.store( m_encodedConstantSequenceVar );
		return out;
	}

	/**
	 * The <code>EncodedConstantSequence</code> instance needs to be
	 * initialized to start producing values. Also the output cannot be a
	 * singleton because each invocation of this potentially needs to return the
	 * next value.
	 * 
	 * @param compilerCache
	 *            the compiler cache
	 * @param out
	 *            the code generation stream
	 * @return ByteCodeOutputStream the rendered code stream
	 */
	public final ByteCodeOutputStream render( final CompilerCache compilerCache, final ByteCodeOutputStream out ) {
		// The EncodedConstantSequence instance is created in preamble().
		compilerCache.addInitializer( this );

		setEntryPoint( out, compilerCache );
		// Step to the next saved value.
		out.load( m_encodedConstantSequenceVar );
		out.write( ByteCode.DUP );
		out.invoke( InputSequence.NEXT );
		return out;
	}

	public final boolean isSingleton() {
		return false;
	}

	public final int getType() {
		// Untyped sequences report type 4 in place of their basic type.
		return m_sequenceType.isUntyped()	? 4 : m_sequenceType.getBasicType();
	}

	public final void push( final CompilerCache compilerCache, final ByteCodeOutputStream out ) {
		out.load(m_encodedConstantSequenceVar );
		out.write( ByteCode.DUP );
		out.invoke( InputSequence.IS_EMPTY );
		// XOR with 1 inverts IS_EMPTY, so the pushed flag is true when items remain.
		out.push( 1 );
		out.write( ByteCode.IXOR );
	}

	public final void resetProvider( final CompilerCache compilerCache,
			final ByteCodeOutputStream out) {
		out.load(m_encodedConstantSequenceVar );
		out.invoke( InputSequence.RESET );
	}

	/** @return int the number of items in this sequence. */
	public final int getSize() {
		return m_size;
	}

	/**
	 * Save the string representation of the given atom in encoded form in
	 * such a way that it can be used as a constant initialized in a static
	 * array.
	 *
	 * @param item
	 *            the atom to be encoded.
	 */
	public final void add(final TypedValue item ) {

		// Empty items are not encoded.
		if (!item.isEmpty()) {

			// Only non-empty items are counted, so m_size can be lower than the number of add()
			// calls.
			m_size++;

			// Work out how long the encoded version will be
			int itemLength = item.length() + 1 // The length of the string plus
													// two characters for the type &
													// length.
					+ 1;
			// Each item takes one char for its type, one for its length, then its characters; for
			// example a 5-character value takes 7 chars.
			CharArrayReference namespaceURI = null;

			if (item.isQualified()) {
				// include the QName components

				namespaceURI = ((AbstractQualifiedType) item).getNamespaceURI();

				// A qualified item adds one length char plus the URI characters; with no URI only
				// the marker char is added.
				itemLength = itemLength
						+ 1 // length of the namespace URI
						+ (namespaceURI != null ? namespaceURI.length()
								: 0);
			}

			// Automatically chunk the encoded data if it is going to become too
			// long to fit in a String
			if (m_encoded.length() + itemLength > BUFFER_THRESHOLD ) {
				// The buffer is flushed before writing, so an item is never split across chunks; a
				// single item longer than the threshold still forms an oversized chunk.
				m_saved.add(m_encoded.copy(true));
				m_encoded.clear();
			}

			m_encoded.append((char) item.getTypeId());
			// The length is stored in one char, so values longer than 65535 characters do not fit
			// this encoding.
			m_encoded.append((char) item.length());

			m_encoded.append(item);

			if (item.isQualified()) {
				if (namespaceURI != null) {
					m_encoded.append((char) namespaceURI.length());
					m_encoded.append(namespaceURI);
				} else {
					// 0xFFFF marks a missing namespace, separate from a URI of length 0.
					m_encoded.append((char) 0xFFFF);// no namespace
				}
			}
			m_values.add(item);
		}
	}

	/**
	 * Generate code to create an array of strings for static class initialization, containing
	 * the data needed to iterate over this constant sequence.
	 *
	 * @param compilerCache the compiler cache.
	 * @param out the code generation stream.
	 */
	public final void initialize( final CompilerCache compilerCache, final ByteCodeOutputStream out) {
		// Make sure that the last of the chunked data is saved so we will return
		// all the results upon iteration
		if (m_encoded.length() > 0) {
			// This flushes the final chunk; once cleared, calling initialize() again adds no
			// duplicate chunk.
			m_saved.add(m_encoded.copy(true));
			m_encoded.clear();
		}
		// With no non-empty items this is 0, and an empty String array is generated.
		final int length = m_saved.size();

		// Create an array with total length items
		CodeGenerator.createObjectArray( out, JavaLang.STRING.getInternalForm(),
				length, compilerCache.getConstantPool() );

		for (int i = 0; i < length; i++) {
			// Add each string to the array
			out.write( ByteCode.DUP );
			out.push( i );

			// Push the encoded string and save it as the ith item in the array.
			out.push( m_saved.get( i ));
			// dup keeps the array reference on the stack while aastore consumes one copy at each
			// index.
			out.write( ByteCode.AASTORE );
		}
	}
	
}// The end of ConstantSequence.java
