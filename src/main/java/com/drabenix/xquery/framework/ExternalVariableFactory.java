/*
 * Builds external query variables, either from a resolved name, type and value or from three
 * strings that init resolves later, and hands their values to a running query. init turns the
 * lexical name into a QName (braced-namespace or prefix form), parses the type, and turns the text
 * value into a single typed value or, for node or multi-item types, a ProxiedIOSequence filled
 * from NUL-separated text. bindValue and bindSequence check a requested type against the declared
 * type before returning the value. For sequences, every bindSequence call wraps the same stored
 * sequence in a new InputSequenceDecorator chained to the first one and coordinated by one lazily
 * created mediator. release drops that chain and ends any sequence that init built.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypeContext;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.StripDocumentSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.io.filter.mediator.CoordinatedInputMediator;
import com.drabenix.xquery.language.SequenceTypeParser;

import java.io.IOException;
import java.io.StringReader;

public class ExternalVariableFactory {
	/**
	 * Only static members are used, so no instances are created.
	 */
	private ExternalVariableFactory() {
	}

	/**
	 * The variable starts unbound (isBind is false) until bind supplies a value.
	 */
	public static ExternalVariableImpl create(QName name, SequenceType type) {
		return create(name, type, null, false);
	}

	public static ExternalVariableImpl create(QName name, SequenceType type, Item value,
		boolean isSequence) {
		return new ExternalVariableImpl(name, type, value, isSequence);
	}

	/**
	 * Name, type and value stay as strings until init resolves them; value may be null.
	 */
	public static ExternalVariable create(String name, String type, String value) {
		return new ExternalVariableImpl(name, type, value);
	}

	/**
	 * Writes the value and all three flags straight into the ExternalVariableImpl. The asserts
	 * check only when assertions are enabled; any other ExternalVariable implementation fails at
	 * the cast.
	 */
	public static void bind(ExternalVariable target, Item value, boolean isSequence,
		boolean isExactlyOne, boolean isResetRequired) {
		assert null != target : "ExternalVariableFactory::set(ExternalVariable,Item,boolean): "
			+ "target is null.";
		assert target instanceof ExternalVariableImpl 
			: "ExternalVariableFactory::set(ExternalVariable,Item,boolean): " 
				+ "target is not of type ExternalVariableImpl.";

		((ExternalVariableImpl)target).m_value = value;
		((ExternalVariableImpl)target).m_isSequence = isSequence;
		((ExternalVariableImpl)target).m_isExactlyOne = isExactlyOne;
		((ExternalVariableImpl)target).m_isResetRequired = isResetRequired;
	}

	/**
	 * The copy shares the name, type and value objects. It starts with no lexical value, mediator
	 * or decorator chain, and its local-proxy flag is false, so releasing it never ends the shared
	 * value.
	 */
	public static ExternalVariable copy(ExternalVariable original) {
		assert null != original;
		assert original instanceof ExternalVariableImpl;

		ExternalVariableImpl not = (ExternalVariableImpl)original;
		return new ExternalVariableImpl(not.m_name, not.m_type, not.m_value, not.m_isSequence,
			not.isExactlyOne(), not.isResetRequired());
	}

	/**
	 * Accepts "{namespace}local" or "prefix:local". Example: for "{urn:a}b" the closing brace is
	 * at index 6, so the namespace is "urn:a" and the local name is "b". An empty "{}b" gives a
	 * null namespace, and a missing '}' returns null.
	 */
	public static QName resolveName(QueryRuntime queryRuntime, String lexicalString) {
		assert queryRuntime != null;
		assert lexicalString != null;

		int length = lexicalString.length();
		if (length > 0 && lexicalString.charAt(0) == '{') {
			int right = lexicalString.indexOf('}');
			if (right > 0) {
				return queryRuntime.getNameTable().get(
					(right > 1) ? lexicalString.substring(1, right) : null,
					lexicalString.substring(right + 1));
			}
			else {
				return null;
			}
		}
		else {
			CharString prefix;
			CharString localName;
			int colon = lexicalString.indexOf(':');
			// The colon must come after the first character, so ":x" is taken whole as an
			// unprefixed local name.
			if (colon > 0) {
				prefix = new CharString(lexicalString, 0, colon);
				localName = new CharString(lexicalString, colon + 1, length - colon - 1);
			}
			else {
				prefix = null;
				localName = new CharString(lexicalString);
			}

			// Unprefixed names also take the namespace from this lookup, made with a null prefix.
			CharArrayReference namespace = queryRuntime.getPrefixMapping().get(null, prefix,
				Integer.MAX_VALUE);
			// Only a prefixed name fails when its prefix has no mapping; an unprefixed name goes
			// ahead even with a null namespace.
			if (prefix != null && namespace == null) {
				return null;
			}
			else {
				return queryRuntime.getNameTable().get(namespace, localName);
			}
		}
	}

	public static SequenceType resolveType(QueryRuntime queryRuntime, String lexicalString)
		throws TLException {
		assert queryRuntime != null;
		assert lexicalString != null;

		// Default prefix mappings are loaded into the prefix mapping of a wrapping
		// QueryRuntimeProxy, so the parse below sees them.
		queryRuntime = new QueryRuntimeProxy(queryRuntime, false);

		StaticContext.loadDefaultMappings(queryRuntime.getPrefixMapping());

		return SequenceTypeParser.parse(queryRuntime, lexicalString);
	}

	/**
	 * Parses NUL-separated XML text into rawOutput as separate documents. A null string writes
	 * nothing and leaves rawOutput incomplete. Otherwise rawOutput is marked complete in the
	 * finally block even when parsing fails.
	 */
	private static void parse(QueryRuntime queryRuntime, OutputSequence rawOutput, 
		String lexicalString, boolean mustValidate, boolean mustDocumentStrip) 
		throws TLException {
		assert queryRuntime != null 
			: "BindVariable::parse(): queryRuntime is null.";
		assert rawOutput != null 
			: "BindVariable::parse(): outputSequence is null.";

		if (lexicalString != null) {
			OutputSequence output;
			if (mustValidate) {
				output = new ValidatingOutputSequence(queryRuntime, 
					queryRuntime.getInScopeSchemas(), 
					rawOutput,
					2);
			}
			else {
				output = rawOutput;
			}

			if (mustDocumentStrip) {
				// The stripper wraps the validating layer, so parser events reach it before
				// validation.
				output = new StripDocumentSequence(output);
			}

			XMLParser inputStream = new XMLParser(output, queryRuntime);

			try {
				// Documents are separated by NUL characters.
				int offset = 0;
				// Each segment before a NUL is parsed on its own. Example: "a\0b" parses "a" and
				// then "b", while a trailing NUL leaves an empty final segment that is still
				// parsed.
				for (int index = lexicalString.indexOf('\0');
				    index >= 0; 
					index = lexicalString.indexOf('\0', offset)) {
					inputStream.setStream(new StringReader(lexicalString.substring(offset, index)));
					inputStream.parse();

					offset = index + 1;
				}

				inputStream.setStream(new StringReader(
					lexicalString.substring(offset, lexicalString.length())));
				inputStream.parse();
			}
			catch (IOException e) {
				queryRuntime.fatal(QueryIOException.streamError(e));
			}
			catch (Exception e) {
				assert e instanceof TLException 
					: "BindVariable::parse(): exception is not a TLException.";
				throw ((TLException)e);
			}
			finally {
				rawOutput.setComplete();
			}
		}
	}

	/**
	 * Turns a lexical value into a typed value for a single atomic type, or into a started
	 * ProxiedIOSequence for node or multi-item types. Invalid atomic text is reported through
	 * queryRuntime.error and then emptied.
	 */
	private static Item resolveValue(QueryRuntime queryRuntime, TypeContext context, 
		SequenceType type, String lexicalString) throws TLException {
		assert queryRuntime != null;
		assert type != null;

		Item value = null;

		TypedValue simple = null;

		// An empty sequence type returns an untyped atomic at once and ignores lexicalString.
		if (type.isEmpty()) {
			return new XSUntypedAtomic();
		}

		ItemType itemType = type.getItemType();
		if (!itemType.isNode()) {
			// A prototype value of the basic type is used for parsing; user-defined types also
			// carry their type component so that validation checks against it.
			simple = TypedValueFactory.typedValueFor(itemType.getBasicType());
			if (itemType.isUserDefined()) {
				simple.annotate(itemType.getTypeComponent());
			}
		}

		ProxiedIOSequence sequence = null;

		if (type.isNode() || type.mayBeMultiple()) {
			sequence = new ProxiedIOSequence(queryRuntime);
			value = sequence;

			// The input-mode argument is 0 for node types and 1 for multi-item atomic types.
			sequence.create(null, 7, 
				(type.isNode())
					? 0
					: 1,
				true);

			sequence.includeMetaNode(0, 0);

			sequence.start();
		}

		if (type.isNode()) {

			if (lexicalString != null) {
				// Keeps the document node when the item type matches document-node or the generic
				// node type, unless it also matches element. Element and other node kinds have the
				// document wrapper stripped.
				boolean mustDocumentStrip = (!itemType.matches(Document.DOCUMENT_NODE, false) &&
					!itemType.matches(SimpleNode.NODE, false)) ||
					itemType.matches(Element.ELEMENT, false);
				// Schema validation during parsing is asked for only for user-defined item types.
				parse(queryRuntime, sequence, lexicalString, itemType.isUserDefined(), 
					mustDocumentStrip);
			}
			else {
				// A null value for a node type gives an empty but completed sequence.
				sequence.setComplete();
			}
		}
		else if (type.mayBeMultiple()) {
			// A null value leaves the sequence empty; it is still completed below.
			if (lexicalString != null) {
				// Items are separated by NUL characters.
				int length;
				int offset = 0;
				// Every NUL-separated segment is stored, including empty ones between adjacent
				// NULs. The same prototype object is reattached for each one.
				for (int index = lexicalString.indexOf('\0'); index >= 0; 
					index = lexicalString.indexOf('\0', offset)) {
					length = index - offset;
					store(queryRuntime, context, sequence, type, simple, lexicalString, offset, length);

					offset = index + 1;
				}

				length = lexicalString.length() - offset;
				store(queryRuntime, context, sequence, type, simple, lexicalString, offset, length);
			}

			assert sequence != null;
			sequence.setComplete();
		}
		else {
			assert simple != null;
			if (lexicalString != null) {
				simple.attach(lexicalString);
			}
			else {
				simple.makeEmpty();
			}

			value = simple;
		}

		// Only the single-atomic branch makes value the same object as simple.
		if (value == simple) {
			assert simple != null;

			// Empty values skip validation; a non-empty value that fails is reported and then
			// cleared.
			if (!simple.isEmpty() && !simple.validate(context)) {
				queryRuntime.error(TypeException.invalidTypeFormat(simple.toString(), 
					type.toString(queryRuntime)));
				simple.makeEmpty();
			}
		}
		else {
			assert sequence != null;
			// Advances the filled sequence once before it is returned.
			sequence.next();
		}

		return value;
	}

	/**
	 * Attaches the text from offset to offset+length to the reused TypedValue and stores it only
	 * if it validates. Otherwise it reports a format error and empties the object, so nothing is
	 * stored for that segment.
	 */
	private static void store(QueryRuntime queryRuntime, TypeContext context, 
		OutputSequence output, SequenceType type, TypedValue object, String lexicalString, 
		int offset, int length) throws TLException {
		object.attach(lexicalString, offset, length);

		if (object.validate(context)) {
			output.storeTypedValue(object);
		}
		else {
			queryRuntime.error(TypeException.invalidTypeFormat(object.toString(), 
				type.toString(queryRuntime)));
			object.makeEmpty();
		}
	}

	/**
	 * Has two states. While m_lexicalValue is set, the name, type and value are unresolved; after
	 * init, m_name and m_type are set. isBind reports whether a value is present.
	 */
	public static class ExternalVariableImpl 
		implements ExternalVariable {
		private QName m_name;
		private SequenceType m_type;
		private Item m_value;
		private boolean m_isSequence;
		private boolean m_isExactlyOne;

		/**
		 * Non-null only between the string constructor and the first init.
		 */
		private LexicalValue m_lexicalValue;

		private boolean m_isResetRequired;
		/**
		 * Set when init built the value sequence itself; release ends the sequence only in that
		 * case.
		 */
		private boolean m_isLocalProxy;

		/**
		 * Created by the first bindSequence call on a sequence and shared by every decorator
		 * handed out until release.
		 */
		private CoordinatedInputMediator m_mediator;

		/**
		 * The first decorator bindSequence hands out; later decorators associate with it.
		 */
		private InputSequenceDecorator m_prime;

		private interface LexicalValue {
			public String getName();
			public String getType();
			public String getValue();
		}

		private ExternalVariableImpl(QName name, SequenceType type, Item value,
			boolean isSequence, boolean isExactlyOne, boolean isResetRequired) {
			assert null != name;
			assert null != type;

			m_name = name;
			m_type = type;
			m_value = value;
			m_isSequence = isSequence;
			m_isExactlyOne = isExactlyOne;

			m_isResetRequired = isResetRequired;
		}

		private ExternalVariableImpl(QName name, SequenceType type, Item value,
			boolean isSequence) {
			// isExactlyOne is true only when the occurrence indicator equals -4; reset is not
			// required.
			this(name, type, value, isSequence, 
				type.getOccurrenceIndicator() == -4, 
				false);
		}

		private ExternalVariableImpl(final String name, final String type, final String value) {
			assert null != name;
			assert null != type;

			m_lexicalValue = new LexicalValue() {
				public String getName() {
					return name;
				}

				public String getType() {
					return type;
				}

				public String getValue() {
					return value;
				}
			};

			m_isSequence = false;
			m_isExactlyOne = false;
			m_isResetRequired = false;
		}

		/**
		 * Prints "init" once the lexical value has been resolved and cleared, otherwise "un-init"
		 * with the raw strings.
		 */
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			boolean isPreinit = (null == m_lexicalValue);
			stringBuffer.append(isPreinit ? "init" : "un-init").append("[ ");
			stringBuffer.append("name='")
				.append(isPreinit 
					? m_name + "" 
					: m_lexicalValue.getName())
				.append("' ");
			stringBuffer.append("type='")
				.append(isPreinit 
					? m_type + "" 
					: m_lexicalValue.getType())
				.append("' ");

			stringBuffer.append("value='")
				.append(isPreinit 
					? m_value + "" 
					: m_lexicalValue.getValue())
				.append("' ");
			stringBuffer.append("IS_SEQUENCE='")
				.append(m_isSequence)
				.append("' ");
			stringBuffer.append("IS_BIND='")
				.append(isBind())
				.append("' ");
			stringBuffer.append("]");
			return stringBuffer.toString();
		}

		/**
		 * Resolves the lexical strings once; later calls return at once because m_lexicalValue is
		 * cleared. A value supplied by bind before init is kept, and no value is parsed then.
		 */
		public ExternalVariable init(QueryRuntime queryRuntime, TypeContext context) throws TLException {
			if (null != m_lexicalValue) {
				m_name = ExternalVariableFactory.resolveName(queryRuntime, m_lexicalValue.getName());
				if (null == m_name) {
					queryRuntime.error(DynamicException.variableNameResolutionError(m_lexicalValue.getName()));
				}

				m_type = ExternalVariableFactory.resolveType(queryRuntime, m_lexicalValue.getType());
				if (null == m_type) {
					queryRuntime.error(DynamicException.variableTypeResolutionError(m_lexicalValue.getType()));
				}

				if (!isBind()) {
					m_value = ExternalVariableFactory.resolveValue(queryRuntime, context, m_type, m_lexicalValue.getValue());

					// The sequence flag comes from the declared type, not from how many items the
					// text held.
					m_isSequence = m_type.mayBeMultiple() || m_type.isNode();
					m_isLocalProxy = m_isSequence;
				}

				m_lexicalValue = null;
			}

			return this;
		}

		public QName getName() {
			assert null != m_name;
			return m_name;
		}

		public SequenceType getType() {
			assert null != m_type;
			return m_type;
		}

		public Item getValue() {
			assert null != m_value;
			return m_value;
		}

		/**
		 * The assert requires a value, so this must not be called on an unbound variable.
		 */
		public boolean isSequence() {
			assert null != m_value;
			return m_isSequence;
		}

		public boolean isBind() {
			return null != m_value;
		}

		public boolean isExactlyOne() {
			return m_isExactlyOne;
		}

		public boolean isResetRequired() {
			return m_isResetRequired;
		}

		public boolean isLocalProxy() {
			return m_isLocalProxy;
		}

		/**
		 * Clearing the mediator and the first decorator makes the next bindSequence start a new
		 * chain. Any TLException from ending a locally built sequence is discarded.
		 */
		public void release() {
			m_mediator = null;
			m_prime = null;

			if (m_isLocalProxy) {
				try {
					((InputSequence)m_value).end();
				}
				catch (TLException e) {
				}
			}
		}

		/**
		 * Returns the value as one typed value if the declared type matches the requested type. A
		 * sequence value is accepted only when it is empty or holds no further item.
		 */
		public TypedValue bindValue(DynamicContext dynamicContext, String lexicalString)
			throws TLException {
			assert dynamicContext != null;
			assert lexicalString != null;

			SequenceType type = SequenceTypeParser.parse(dynamicContext, lexicalString);
			if (m_type.matches(type)) {
				TypedValue result;
				if (isSequence()) {
					InputSequence isq = (InputSequence)m_value;

					if (isq.isEmpty()
						|| !isq.hasNext()) {
						result = m_value.getTypedValue();
						// An empty value whose atomic type does not derive from the requested item
						// type is replaced with a fresh value of the requested basic type.
						if (result.isEmpty()) {
							if (!BaseAtomicType.getBaseAtomicType(result.getTypeId()).isDerivedFrom(
								type.getItemType(), false)) {
								result = TypedValueFactory.typedValueFor(type.getBasicType());
							}
						}
						else {
							int test = result.getTypeId();
							int pattern = m_type.getBasicType();
							// A non-empty value whose type id is neither the declared basic type
							// nor a subclass of it is cast into a new value of the declared basic
							// type.
							if (test != pattern 
								&& !AnalysisToolsNov2005.subClassOf(test, pattern)) {
								TypedValue simple = TypedValueFactory.typedValueFor(pattern);
								simple.castFrom(dynamicContext, result);
								result = simple;
							}
						}
					}
					else {
						throw DynamicException.externalVariableTypeMismatch(
							type.toString(dynamicContext), 
							m_name.toString(), 
							m_type.toString(dynamicContext));
					}
				}
				else {
					result = (TypedValue)m_value;
					// A stored empty atomic value is rejected unless the requested type allows it
					// to be absent.
					if (result.isEmpty() && !type.isOptional()) {
						throw DynamicException.externalVariableTypeMismatch(
							m_type.toString(dynamicContext), 
							m_name.toString(), "()");
					}
				}

				return result;
			}
			else {
				throw DynamicException.externalVariableTypeMismatch(
					type.toString(dynamicContext), 
					m_name.toString(), 
					m_type.toString(dynamicContext));
			}
		}

		/**
		 * For a sequence value, each call returns a new decorator over the same stored sequence.
		 * The cardinality check fails fatally unless the result is non-empty or optional, and has
		 * no further item or allows many.
		 */
		public InputSequence bindSequence(QueryRuntime queryRuntime, String lexicalString)
			throws TLException {
			assert queryRuntime != null;
			assert lexicalString != null;

			SequenceType type = SequenceTypeParser.parse(queryRuntime, lexicalString);
			if (m_type.matches(type)) {
				InputSequence output;
				if (isSequence()) {
					InputSequence prime = (InputSequence)m_value;

					InputSequenceDecorator decorator = new InputSequenceDecorator(
						queryRuntime, prime, m_isExactlyOne, m_isResetRequired);

					if (m_mediator == null) {
						m_mediator = new CoordinatedInputMediator(queryRuntime, prime, 
							m_isExactlyOne);
					}

					// The first decorator becomes the chain head; each later one is linked in
					// behind it.
					if (m_prime != null) {
						decorator.associate(m_prime);
					}
					else {
						m_prime = decorator;
					}

					decorator.mediateUsing(m_mediator);

					output = decorator;

					if ((m_type.isOptional() || !output.isEmpty())
						&& (m_type.mayBeMultiple() || !output.hasNext())) {
					}
					else {
						queryRuntime.fatal(DynamicException.externalVariableTypeMismatch(
								type.toString(queryRuntime), m_name.toString(),
								m_type.toString(queryRuntime)));
					}

					// Only the chain head validates, and that in turn creates its proxy, for
					// user-defined types.
					if (m_prime == decorator && m_type.isUserDefined()) {
						decorator.validate(m_type);
					}
				}
				else {
					// A single atomic value is returned wrapped as a one-item sequence.
					output = TypedValueSequence.create((TypedValue)m_value);
				}

				return output;
			}
			else {
				throw DynamicException.externalVariableTypeMismatch(
					type.toString(queryRuntime), 
					m_name.toString(), 
					m_type.toString(queryRuntime));
			}
		}

		/**
		 * Describe bindSequence and bindValue by name, parameter types and return type; they must
		 * stay in step with the method signatures above.
		 */
		public static final ClassInfo CLASS = new ClassInfo(ExternalVariableImpl.class);

		public static final MethodInfo BIND_SEQUENCE 
			= new MethodInfo(CLASS, "bindSequence", new Class[] {QueryRuntime.class, String.class}, 
				InputSequence.class);

		public static final MethodInfo BIND_VALUE 
			= new MethodInfo(CLASS, "bindValue", new Class[] {DynamicContext.class, String.class}, 
				TypedValue.class);
	}
}
