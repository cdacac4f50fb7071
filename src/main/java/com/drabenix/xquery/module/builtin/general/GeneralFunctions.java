package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterConstants;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.uuid.UUID;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypeException;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSHexBinary;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dom.BinaryNode;
import com.drabenix.xquery.dom.RootDOMSequence;
import com.drabenix.xquery.framework.QuerySessionManager;
import com.drabenix.xquery.framework.UniqueIdGenerator;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.rmi.dgc.VMID;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * This <code>GeneralFunctions</code> class provides several utility functions.
 */
public final class GeneralFunctions extends BuiltInModule
{
	/** The unique <code>ClassInfo</code> object representing the class attributes. */
	public static final ClassInfo CLASS = new ClassInfo(GeneralFunctions.class);

	/**
	 * The unique <code>MethodInfo</code> object representing the attributes of the "crc32 ()"
	 * method. This <code>MethodInfo</code> object is made public for use in <code>CRC32Composer</code>.
	 */
	public static final MethodInfo CRC32 = new MethodInfo(CLASS, "crc32", OutputSequence.class);

	/**
	 * The unique <code>MethodInfo</code> object representing the attributes of the "adler32()"
	 * method. This <code>MethodInfo</code> object is made public for use in
	 * <code>Adler32Composer</code>.
	 */
	public static final MethodInfo ADLER32 = new MethodInfo(CLASS, "adler32", OutputSequence.class);

	/** The unique <code>MethodInfo</code> object representing the attributes of the "asString()" method. */
	public static final MethodInfo ASSTRING = new MethodInfo(CLASS, "asString", OutputSequence.class);

	/** The arbitrary <code>CharArrayReference</code> assigned to this module. */
	private static final CharArrayReference MODULE_URI = new CharString("xquery:modules:util");

	/** The unique <code>GeneralFunctions</code> instance. */
	private static final GeneralFunctions INSTANCE = new GeneralFunctions();

	/** Global <code>UniqueIdGenerator</code> for all plans in all sessions. */
	private static final UniqueIdGenerator GLOBAL_UNIQUE_ID_GENERATOR;

	/** The unique <code>UniqueIdGenerator</code> with a <code>null</code> prefix for this VM. */
	private static final UniqueIdGenerator UNIQUE_ID_GENERATOR = new UniqueIdGenerator(
			CharArrayReference.NULL_REFERENCE);

	// Initialize the global UniqueIdGenerator with a generated VM identifier.
	static
	{
		GLOBAL_UNIQUE_ID_GENERATOR = new UniqueIdGenerator(new CharString(new VMID().toString()));
	}

	//*************************************************************************************************
	// Public instance methods (overrides BuiltInModule)
	//*************************************************************************************************
	/**
	 * Returns the <code>SleepExecutionUnit</code> that sleeps and pauses the actual thread for "n"
	 * milliseconds for the "sleep(n)" method, the per-call state for the message digest, UUID and
	 * counter methods, or the current <code>QueryRuntime</code> for any other method.
	 * @see com.drabenix.xquery.module.builtin.general.GeneralFunctions#sleep(java.lang.Object,
	 * com.drabenix.xml.types.XSLong)
	 */
	public Object begin(QueryRuntime queryRuntime, String filePath, QName methodName)
	{
		// Each branch returns the per-call extra argument whose shape the matching static method
		// asserts. Names that match no branch get the QueryRuntime.
		final CharArrayReference op = methodName.getLocalName();
		if (op.equals("sleep"))
		{
			return new SleepExecutionUnit(queryRuntime, filePath);
		}
		// This is a prefix match, so every method name starting with "md5" gets the digest state
		// array. The array holds the MessageDigest, an empty slot for the result root, and the
		// QueryRuntime.
		if (Strings.equalsSubsequence(op, 0, 3, "md5"))
		{
			try
			{
				return new Object[] { MessageDigest.getInstance("MD5"), null, queryRuntime };
			}
			catch (NoSuchAlgorithmException e)
			{
				// no algorithm, going to fail
			}
		}

		// If the algorithm is missing, control falls through to the later checks and ends up
		// returning the QueryRuntime.
		if (Strings.equalsSubsequence(op, 0, 4, "sha1"))
		{
			try
			{
				return new Object[] { MessageDigest.getInstance("SHA-1"), null, queryRuntime };
			}
			catch (NoSuchAlgorithmException e)
			{
				// no algorithm, going to fail
			}
		}
		// Prefix match covering "create-uuid..." and "create-random-uuid..." method names.
		if (Strings.equalsSubsequence(op, 0, 11, "create-uuid") || Strings.equalsSubsequence(op, 0, 18, "create-random-uuid"))
		{
			final int length = op.length();
			// A "binary" suffix selects the array shape {QueryRuntime, UUID, root slot}. String
			// variants get the bare UUID instead.
			final boolean binary = Strings.equalsSubsequence(op, length - 6, length, "binary");

			final UUID uuid;
			// The length checks keep each offset inside the name. In "create-random-uuid",
			// "random" sits at offsets 7 to 13. In "create-uuid-md5" (length 15), "md5" sits at 12
			// to 15. In "create-uuid-sha1" (length 16), "sha1" sits at 12 to 16.
			if (length >= 18 && Strings.equalsSubsequence(op, 7, 13, "random"))
			{
				uuid = UUID.createRandom();
			}
			else if (length >= 15 && Strings.equalsSubsequence(op, 12, 15, "md5"))
			{
				uuid = UUID.createMD5Based();
			}
			else if (length >= 16 && Strings.equalsSubsequence(op, 12, 16, "sha1"))
			{
				uuid = UUID.createSHA1Based();
			}
			else
			{
				uuid = UUID.createTimeBased();
			}

			if (binary)
			{
				return new Object[] { queryRuntime, uuid, null };
			}
			else
			{
				return uuid;
			}
		}
		if (op.equals("counter"))
		{
			// A fresh, empty counter is created per begin call. That empty state is what makes
			// counter() start at 1.
			return new XSInteger();
		}
		return queryRuntime;
	}

	//*************************************************************************************************
	// Public static methods.
	//*************************************************************************************************
	/**
	 * For the "unescape-uri(string)" method, unescapes all escape codes in a given URI string and
	 * returns a URI that can (hopefully) be retrieved.
	 * @param result the unescaped URI string
	 * @param source the URI string to be unescaped
	 * @return result XSString
	 */
	public static XSString unescapeURI(final XSString result, final XSString source)
	{
		// The result is emptied first, so an empty source yields an empty result.
		result.makeEmpty();
		if (!source.isEmpty())
		{
			// The buffer is allocated only once a '+' or an escape is seen. Without either, the
			// source is attached unchanged.
			UnsyncStringBuffer sb = null;
			final int length = source.length();
			int begin, i;
			begin = 0;

			for (i = 0; i < length; i++)
			{
				switch (source.charAt(i))
				{
				case '+':
					if (sb == null)
					{
						sb = new UnsyncStringBuffer(length);
					}
					sb.append(source, begin, i - begin);
					sb.append(' ');
					begin = i + 1;
					break;
				case '%':
					// At least two characters must follow '%'. A shorter tail is left as is and
					// copied by the final append.
					if (i + 2 >= length)
					{
						// incomplete escape sequence at the end; kept verbatim
						break;
					}
					if (sb == null)
					{
						sb = new UnsyncStringBuffer(length);
					}
					sb.append(source, begin, i - begin);
					i++;
					final int topDigit = hexDigit(source.charAt(i));
					i++;
					final int bottomDigit = hexDigit(source.charAt(i));
					if (topDigit >= 0 && bottomDigit >= 0)
					{
						// The two hex digits form one char. For example, "%41" gives (4 << 4) | 1
						// = 0x41.
						sb.append((char) ((topDigit << 4) | bottomDigit));
					}
					else
					{
						// invalid escape sequence; add the original % escape verbatim
						sb.append('%');
						// At this point i has advanced past both digits, so i - 1 and i are the
						// two characters after '%'.
						sb.append(source.charAt(i - 1));
						sb.append(source.charAt(i));
					}
					begin = i + 1;
					break;
				}
			}
			if (sb != null)
			{
				sb.append(source, begin, length - begin);
				result.attach(sb);
			}
			else
			{
				result.attach(source);
			}
		}
		return result;
	}

	/**
	 * Determines the hexadecimal value represented by a hexadecimal digit.
	 * @param c the digit
	 * @return the numeric value
	 */
	private static int hexDigit(final char c)
	{
		// Returns -1 for any character that is not a hexadecimal digit. Callers rely on that
		// negative value to detect invalid escapes.
		switch (c)
		{
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			return c - '0';
		case 'a':
		case 'A':
			return 10;
		case 'b':
		case 'B':
			return 11;
		case 'c':
		case 'C':
			return 12;
		case 'd':
		case 'D':
			return 13;
		case 'e':
		case 'E':
			return 14;
		case 'f':
		case 'F':
			return 15;
		}
		return -1;
	}

	/**
	 * Returns the "system-info" information about the runtime virtual machine, vendor, endianess and
	 * other implementation-specific information.
	 * @param context the globally current <code>QueryRuntime</code>
	 * @param result the return <code>OutputSequence</code>
	 * @return result the return <code>OutputSequence</code>
	 * @throws TLException XQuery EE exception
	 */
	public static OutputSequence systemInfo(final Object context, final OutputSequence result)
			throws TLException
	{
		// The context must be the QueryRuntime. begin() returns it for methods that are not
		// handled specially.
		final QueryRuntime queryRuntime = (QueryRuntime) context;
		final QNameTable nameTable = queryRuntime.getNameTable();
		final UnsyncStringBuffer s = new UnsyncStringBuffer();

		// The first argument of each store call is a running node number from 1 to 13, and the
		// depth argument places the node in the tree. Attributes use the depth of their owning
		// element plus one.
		result.storeElement(1, null, nameTable.get(null, "system-info"), 0, null, false);

		storeAttribute(result, 2, nameTable, "endian", s, "sun.cpu.endian", 1);
		result.storeElement(3, null, nameTable.get(null, "virtual-machine"), 1, null, false);
		storeAttribute(result, 4, nameTable, "version", s, "java.vm.version", 2);
		storeAttribute(result, 5, nameTable, "name", s, "java.vm.name", 2);
		result.storeElement(6, null, nameTable.get(null, "vendor"), 2, null, true);
		storeAttribute(result, 7, nameTable, "name", s, "java.vm.vendor", 3);
		storeAttribute(result, 8, nameTable, "url", s, "java.vendor.url", 3);
		result.storeElement(9, null, nameTable.get(null, "operating-system"), 1, null, true);
		storeAttribute(result, 10, nameTable, "name", s, "os.name", 2);
		storeAttribute(result, 11, nameTable, "version", s, "os.version", 2);
		storeAttribute(result, 12, nameTable, "patch", s, "sun.os.patch.level", 2);
		storeAttribute(result, 13, nameTable, "architecture", s, "os.arch", 2);

		return result;
	}

	/**
	 * Stores the JVM System property into the attribute of the element
	 * @param result the result <code>OutputSequence</code>
	 * @param nodeKind the sequential number of the attribute node
	 * @param nameTable the <code>QNameTable</code>
	 * @param attrName the attribute name
	 * @param s the scratch buffer
	 * @param sysPropertyName the JVM System property name
	 * @param depth the current depth
	 * @throws TLException XQuery EE exception
	 */
	private static void storeAttribute(final OutputSequence result, final int nodeKind, final QNameTable nameTable,
			final String attrName, final UnsyncStringBuffer s, final String sysPropertyName, final int depth)
			throws TLException
	{
		// A missing system property yields no attribute at all, not an empty one.
		final String value = System.getProperty(sysPropertyName);
		if (value != null)
		{
			// The scratch buffer is cleared so that each attribute gets only its own value.
			s.clear();
			result.storeAttribute(nodeKind, null, nameTable.get(null, attrName), s.append(value), depth, null, null, true);
		}
	}

	/**
	 * Returns the unique <code>GeneralFunctions</code> instance.
	 * @return the unique <code>GeneralFunctions</code> instance
	 */
	public static GeneralFunctions getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Generates a unique identifier with the global generator, which is prefixed with the VM
	 * identifier.
	 * @param buffer the resulting unique identifier
	 * @return buffer
	 */
	public static XSString createUniqueId(final XSString buffer)
	{
		// The generator is shared by all sessions, so generation is serialized on it.
		synchronized (GLOBAL_UNIQUE_ID_GENERATOR)
		{
			buffer.attach(GLOBAL_UNIQUE_ID_GENERATOR.generate());
		}
		return buffer;
	}

	/**
	 * Generates a unique identifier and prepends the given prefix to it.
	 * @param buffer the resulting unique identifier
	 * @param prefix the User-specified prefix prepended to the unique identifier, or the empty
	 * string, if no prefix should be used
	 * @return buffer
	 */
	public static XSString createUniqueId(final XSString buffer, final XSString prefix)
	{
		final UnsyncStringBuffer sb = new UnsyncStringBuffer();
		// An empty prefix contributes nothing, so the result is the bare generated id.
		if(!prefix.isEmpty()){
			sb.append(prefix);
		}
		// The generator with the null prefix is also a single shared instance, so access to it is
		// serialized.
		synchronized (UNIQUE_ID_GENERATOR)
		{
			sb.append(UNIQUE_ID_GENERATOR.generate());
		}
		buffer.attach(sb);
		return buffer;
	}

	/**
	 * Computes the CRC-32 checksum over the input data stream.
	 * @return a new <code>ChecksumSequence</code> computing the CRC-32 checksum
	 */
	public static OutputSequence crc32()
	{
		return checksum(new CRC32());
	}

	/**
	 * Computes the Adler-32 checksum over the input data stream.
	 * @return a new <code>ChecksumSequence</code> computing the Adler-32 checksum
	 */
	public static OutputSequence adler32()
	{
		return checksum(new Adler32());
	}

	/**
	 * Returns a new <code>StringSequence</code> object for the "asString()" method.
	 * @return a <code>StringSequence</code> object
	 */
	public static OutputSequence asString()
	{
		return new StringSequence();
	}

	/**
	 * Performs a message digest operation on the input <code>XSString</code> and returns a
	 * hex-string representation of the computed hash value.
	 * @param md the <code>MessageDigest</code>
	 * @param outBuffer the output buffer
	 * @param inBuffer the input atomic value
	 * @return outBuffer
	 * @throws TLException XQuery EE exception
	 */
	public static XSString messageDigest(Object md, XSString outBuffer, XSString inBuffer) throws TLException
	{
		return messageDigest(md, outBuffer, inBuffer, null);
	}

	/**
	 * Performs a message digest operation on the input <code>XSString</code> and returns a
	 * hex-string representation of the computed hash value and the optional encoding name. If the
	 * encoding is omitted or "UTF-16BE", the UTF-16 characters are digested high byte first.
	 * @param md the <code>MessageDigest</code>
	 * @param outBuffer the output buffer
	 * @param inBuffer the input atomic value
	 * @param encodingName the Java encoding name or the empty string for the default UTF-16
	 * character digest
	 * @return outBuffer
	 * @throws TLException XQuery EE exception
	 */
	public static XSString messageDigest(final Object md, final XSString outBuffer, final XSString inBuffer,
			XSString encodingName) throws TLException
	{
		// md must be the array built by begin() for a digest method name, with the root slot still
		// empty.
		assert md instanceof Object[];
		assert ((Object[]) md).length == 3;
		assert ((Object[]) md)[0] instanceof MessageDigest;
		assert ((Object[]) md)[1] == null;
		assert ((Object[]) md)[2] instanceof QueryRuntime;
		assert outBuffer != null;
		assert inBuffer != null;

		// Empty input yields an empty string and leaves the digest untouched.
		if (inBuffer.isEmpty())
		{
			outBuffer.makeEmpty();
		}
		else
		{
			final MessageDigest messageDigest = (MessageDigest) ((Object[]) md)[0];
			final int length;
			// The default path feeds each char high byte first, as "UTF-16BE" encodes it. For
			// example, 'A' (0x0041) is fed as 0x00, 0x41.
			if (encodingName == null || encodingName.isEmpty() || encodingName.equals("UTF-16BE"))
			{
				length = inBuffer.length();
				for (int i = 0; i < length; i++)
				{
					final char c = inBuffer.charAt(i);
					messageDigest.update((byte) (c >> 8));
					messageDigest.update((byte) (c & 0xFF));
				}
			}
			else
			{
				byte b[];
				try
				{
					// Any other encoding name is passed to String.getBytes, and unknown names
					// become an unsupported-encoding query error.
					b = inBuffer.toString().getBytes(encodingName.toString());
				}
				catch (UnsupportedEncodingException e)
				{
					throw QueryIOException.unsupportedEncoding(e, encodingName.toString());
				}
				messageDigest.update(b);
			}
			// MessageDigest.digest() also resets the digest, so the same instance can serve the
			// next call.
			final byte[] digest = messageDigest.digest();
			// Each byte produces two hex characters. For example, a 16-byte MD5 digest becomes 32
			// characters.
			outBuffer.allocate(digest.length << 1);
			final char[] array = outBuffer.getArray();
			int arrayOffset = outBuffer.getOffset();

			for (int i = 0; i < digest.length; i++)
			{
				final byte b = digest[i];
				array[arrayOffset++] = CharacterConstants.HEX_CHARACTERS[(b & 0xF0) >> 4];
				array[arrayOffset++] = CharacterConstants.HEX_CHARACTERS[b & 0x0F];
			}
		}
		return outBuffer;
	}

	/**
	 * Performs a message digest operation on the input <code>XSString</code> and returns a
	 * binary representation of the computed hash value.
	 * @param md the <code>MessageDigest</code>
	 * @param inBuffer the input atomic value
	 * @return a sequence holding the binary hash value, or the empty sequence for an empty input
	 * @throws TLException XQuery EE exception
	 */
	public static InputSequence messageDigestBinary(final Object md, final XSString inBuffer) throws TLException
	{
		return messageDigestBinary(md, inBuffer, null);
	}

	/**
	 * Performs a message digest operation on the input <code>XSString</code> and returns a
	 * binary representation of the computed hash value and the optional encoding name. If the
	 * encoding is omitted or "UTF-16BE", the UTF-16 characters are digested high byte first.
	 * @param md the <code>MessageDigest</code>
	 * @param inBuffer the input atomic value
	 * @param encodingName the Java encoding name or the empty string for the default UTF-16
	 * character digest
	 * @return a sequence holding the binary hash value, or the empty sequence for an empty input
	 * @throws TLException XQuery EE exception
	 */
	public static InputSequence messageDigestBinary(final Object md, final XSString inBuffer,
			final XSString encodingName) throws TLException
	{
		assert md instanceof Object[];
		assert ((Object[]) md).length == 3;
		assert ((Object[]) md)[0] instanceof MessageDigest;
		assert ((Object[]) md)[2] instanceof QueryRuntime;
		assert inBuffer != null;

		// Empty input yields the empty sequence and leaves the digest untouched.
		if (inBuffer.isEmpty())
		{
			return EmptySequence.getInstance();
		}

		final Object[] mdArray = (Object[]) md;
		final MessageDigest messageDigest = (MessageDigest) mdArray[0];
		RootDOMSequence root = (RootDOMSequence) mdArray[1];
		// When the root slot is empty, a root sequence is built from the virtual Queriable's
		// schema definition.
		if (root == null)
		{
			final QueryRuntime queryRuntime = (QueryRuntime) mdArray[2];
			final Queriable queriable = queryRuntime.getVirtualQueriable();
			root = new RootDOMSequence(queryRuntime, (GenericSchemaDefinition) queriable.getSchemaDefinition());
		}

		final int length;
		if (encodingName == null || encodingName.isEmpty() || encodingName.equals("UTF-16BE"))
		{
			length = inBuffer.length();
			for (int i = 0; i < length; i++)
			{
				final char c = inBuffer.charAt(i);
				messageDigest.update((byte) (c >> 8));
				messageDigest.update((byte) (c & 0xFF));
			}
		}
		else
		{
			byte b[];
			try
			{
				b = inBuffer.toString().getBytes(encodingName.toString());
			}
			catch (UnsupportedEncodingException e)
			{
				throw QueryIOException.unsupportedEncoding(e, encodingName.toString());
			}
			messageDigest.update(b);
		}
		final byte[] digest = messageDigest.digest();

		// now make a document
		root.bind(new BinaryNode(null, new ByteArraySequence(digest)));
		return root;
	}

	/**
	 * Converts the input hexadecimal number represented as <code>XSHexBinary</code> into a
	 * <code>XSInteger</code>.
	 * @param result the resulting number
	 * @param hexInteger the hexadecimal number as a <code>XSHexBinary</code>
	 * @return result the resulting number
	 * @throws TLException XQuery EE exception
	 */
	public static XSInteger hexToInteger(final XSInteger result, final XSHexBinary hexInteger) throws TLException
	{
		BigInteger value = BigInteger.ZERO;

		assert result != null;
		assert hexInteger != null;

		if (hexInteger.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			final int length = hexInteger.length();
			if (length == 0)
			{
				result.makeEmpty();
			}
			else
			{
				int i = 1;
				do
				{
					value = value.shiftLeft(8).add(BigInteger.valueOf(hexDigit(hexInteger.charAt(i - 1)) << 4 | hexDigit(hexInteger.charAt(i))));
					i += 2;
				}
				while (i < length);
				result.attach(value);
			}
		}
		return result;
	}

	public static XSString createUUID(final Object extraArgument, final XSString result)
	{
		// The string variants receive the bare UUID that begin() returns for non-binary names.
		assert extraArgument instanceof UUID;
		assert result != null;
		result.attach(((UUID) extraArgument).update(null, true));
		return result;
	}

	public static InputSequence createUUID(final Object extraArgument)
	{
		assert extraArgument instanceof Object[];
		assert ((Object[]) extraArgument).length == 3;
		assert ((Object[]) extraArgument)[0] instanceof QueryRuntime;
		assert ((Object[]) extraArgument)[1] instanceof UUID;
		assert ((Object[]) extraArgument)[2] == null || ((Object[]) extraArgument)[2] instanceof RootDOMSequence;

		final UUID uuid = (UUID) ((Object[]) extraArgument)[1];
		RootDOMSequence root = (RootDOMSequence) ((Object[]) extraArgument)[2];
		if (root == null)
		{
			final QueryRuntime queryRuntime = (QueryRuntime) ((Object[]) extraArgument)[0];
			final Queriable queriable = queryRuntime.getVirtualQueriable();
			root = new RootDOMSequence(queryRuntime, (GenericSchemaDefinition) queriable.getSchemaDefinition());
		}
		// The false flag is paired with the binary node built from the UUID's byte form. The
		// string variants pass true.
		uuid.update(null, false);
		root.bind(new BinaryNode(null, uuid.asByteArrayReference()));
		return root;
	}

	/**
	 * The hash argument is forwarded to UUID.update for the string variant.
	 */
	public static XSString createUUIDHash(final Object extraArgument, final XSString result, final XSString hash)
	{
		assert extraArgument instanceof UUID;
		assert result != null;
		result.attach(((UUID) extraArgument).update(hash, true));
		return result;
	}

	public static InputSequence createUUIDHash(final Object extraArgument, XSString hash)
	{
		assert extraArgument instanceof Object[];
		assert ((Object[]) extraArgument).length == 3;
		assert ((Object[]) extraArgument)[0] instanceof QueryRuntime;
		assert ((Object[]) extraArgument)[1] instanceof UUID;
		assert ((Object[]) extraArgument)[2] == null || ((Object[]) extraArgument)[2] instanceof RootDOMSequence;

		final UUID uuid = (UUID) ((Object[]) extraArgument)[1];
		RootDOMSequence root = (RootDOMSequence) ((Object[]) extraArgument)[2];
		if (root == null)
		{
			final QueryRuntime queryRuntime = (QueryRuntime) ((Object[]) extraArgument)[0];
			final Queriable queriable = queryRuntime.getVirtualQueriable();
			root = new RootDOMSequence(queryRuntime, (GenericSchemaDefinition) queriable.getSchemaDefinition());
		}
		// The hash argument is forwarded to UUID.update before the UUID's bytes are bound as a
		// binary node.
		uuid.update(hash, false);
		root.bind(new BinaryNode(null, uuid.asByteArrayReference()));
		return root;
	}

	/**
	 * For the "sleep ()" method, sleeps for the number of milliseconds as requested by the
	 * <code>XSLong</code> input parameter.
	 * @param extraArgument the <code>SleepExecutionUnit</code>
	 * @param result the number of milliseconds to sleep
	 * @return the empty value if the input was empty, a false value if it was negative, and a true
	 * value otherwise
	 */
	public static XSBoolean sleep(final Object extraArgument, final XSLong result)
	{
		assert extraArgument instanceof SleepExecutionUnit;
		assert result != null;

		final XSBoolean returnValue;
		// Empty input returns the empty boolean, and negative input returns false. In both cases
		// no sleep happens.
		if (result.isEmpty())
		{
			returnValue = XSBoolean.EMPTY;
		}
		else if (result.isNegative())
		{
			returnValue = XSBoolean.FALSE;
		}
		else
		{
			returnValue = XSBoolean.TRUE;
			((SleepExecutionUnit) extraArgument).sleep(result.getLongValue());
		}
		return returnValue;
	}

	/**
	 * Cancels all outstanding plans in the XQuery EE session with the queryID sessionID assigned to
	 * it. If the sessionID is empty, then no action is performed.
	 * @param sessionID the queryID of the XQuery session
	 * @return an <code>XSBoolean</code> value, which is the empty value if the incoming parameter
	 * was empty, <code>true()</code> if the cancellation was successful and <code>false()</code> if
	 * it was not
	 */
	public static XSBoolean cancelSession(final XSString sessionID)
	{
		XSBoolean result = XSBoolean.EMPTY;
		if (!sessionID.isEmpty())
		{
			result = XSBoolean.getBoolean(QuerySessionManager.cancel(sessionID));
		}
		return result;
	}

	/**
	 * Returns the number of times this method has been executed in the execution of the current
	 * query plan.
	 * @param extraArgument the <code>XSInteger</code> with the current counter state
	 * @param result an <code>XSInteger</code> result
	 * @return the updated counter state
	 */
	public static XSInteger counter(final Object extraArgument, final XSInteger result)
	{
		assert extraArgument instanceof XSInteger;
		assert result != null;

		final XSInteger extraResult = (XSInteger) extraArgument;
		// The first call on a fresh state attaches 1, and each later call increments it. For
		// example, three calls return 1, 2, 3.
		if (extraResult.isEmpty())
		{
			try
			{
				extraResult.attachInteger(1);
			}
			catch (TLException e)
			{
				// 1 always fits an XSInteger
				assert false : "1 always fits into an xs:integer.";
			}
		}
		else
		{
			extraResult.increment();
		}
		return extraResult;
	}

	/**
	 * Returns the <code>XSQName</code> value composed from the <code>XSString</code> value as a
	 * <code>QName</code> in Clark notation.
	 * @param extraArgument the <code>QueryRuntime</code>
	 * @param result the resulting <code> XSQName</code>
	 * @param input the <code>XSString</code> value as a <code>QName</code> in Clark notation
	 * @return the <code>XSQName</code> value composed from the <code>XSString</code> value as a
	 * <code>QName</code> in Clark notation
	 */
	public static XSQName fromClarkForm(final Object extraArgument, final XSQName result, final XSString input)
			throws TLException
	{
		assert extraArgument instanceof QueryRuntime;
		assert result != null;
		assert input != null;

		if (input.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			boolean error = false;
			// An empty-valued but non-empty XSString of length 0 is treated as an invalid cast.
			if (input.length() > 0)
			{
				if (input.charAt(0) == '{')
				{
					final int i = input.indexOf('}');
					// i > 1 requires a non-empty namespace between the braces, so "{}a" and a
					// string with no '}' are errors.
					if (i > 1)
					{
						result.attach(input.getSubSequence(i + 1, input.length()));
						result.setNamespaceURI(input.getSubSequence(1, i));
					}
					else
					{
						error = true;
					}
				}
				else
				{
					// Without a leading brace, the whole input becomes the local name and no
					// namespace is set.
					result.attach(input);
					result.setNamespaceURI((CharArrayReference) null);
				}
			}
			else
			{
				error = true;
			}
			// The error is reported through the QueryRuntime, and the result is then returned
			// empty.
			if (error)
			{
				((QueryRuntime) extraArgument).error(TypeException.invalidCast(input.toString(), "xs:QName"));
				result.makeEmpty();
			}
		}
		return result;
	}

	/**
	 * Returns the default timezone as an ID string as defined by {@link java.util.TimeZone}.
	 * @param queryRuntime the per-thread <code>QueryRuntime</code> object
	 * @param result the return <code>OutputSequence</code>
	 * @return result the return <code>OutputSequence</code>
	 * @throws TLException XQuery EE exception
	 */
	public OutputSequence timezoneId(final Object queryRuntime, final OutputSequence result) throws TLException
	{
		// The default timezone of this JVM is used, not a per-query setting.
		result.storeTypedValue(new XSString(TimeZone.getDefault().getID()));
		return result;
	}

	public static OutputSequence checksum(final Checksum checkSum)
	{
		try
		{
			// Every Java platform is required to support UTF-8, so the catch branch and the null
			// return below it are never reached.
			return new ChecksumSequence(checkSum);
		}
		catch (UnsupportedEncodingException e)
		{
			// Never reached
		}
		return null;
	}

	//=================================================================================================
	// Constructors
	//=================================================================================================
	/**
	 * Constructs a <code>GeneralFunctions</code> object.
	 */
	private GeneralFunctions()
	{
		// The module descriptor is loaded as a resource relative to this class's package.
		super(MODULE_URI, GeneralFunctions.class.getResourceAsStream("module-descriptor.xml"));
	}
}
