/*
 * Generates bytecode that casts a provider's items to a target sequence type, for both singleton
 * and variable providers. setup must run before preamble and render, since both use the variables
 * it allocates: the cast target, and for a variable provider a boolean status and possibly a
 * sequence wrapper. preamble initialises those variables, and render emits the cast together with
 * the cardinality checks. An empty input to a required target raises xq-dynamic-00009, and a
 * second item where at most one is allowed raises xq-dynamic-00010. resetProvider clears the
 * status, and the static augment methods annotate a typed value with a type component at run time.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.SequenceTypeParser;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

public class Cast extends AbstractProvider {
	protected Provider m_provider;

	protected SequenceType m_castType;

	/**
	 * Target of every cast. It is created with the type code from getType, annotated in preamble
	 * for user-defined types, and loaded by push as this operator's value.
	 */
	private VarReference m_castVar;

	/**
	 * Boolean set once the first provider item has been handled. It is allocated only when the
	 * provider is not a singleton, so any code that touches it must sit behind that same test.
	 */
	private VarReference m_statusVar;

	/**
	 * Sequence built around m_castVar; it exists only when the provider is variable and the cast
	 * type allows several items.
	 */
	private VarReference m_wrapperVar;

	protected static final CharArrayReference LOCAL_NAME = new CharString("cast");

	public Cast(XQueryExpression lexicalForm, Provider provider,
			SequenceType castType) {
		super(lexicalForm);

		assert provider != null : "Cast(): provider is null.";

		assert castType != null : "Cast(): castType is null.";

		m_provider = provider;

		m_castType = castType;

		// Only a cast to at most one item marks an entry point; the variable multiple branch of
		// render never calls setEntryPoint.
		m_setsEntryPoint = !mayBeMultiple();
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence,
			int depth) throws TLException {
		assert nameTable != null : "Bind::render(): nameTable is null.";

		assert outputSequence != null : "Bind::render(): outputSequence is null.";

		outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, nameTable.get(
				Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
	}

	/**
	 * When this operator yields at most one item it takes control itself; otherwise control goes
	 * back to the provider, so that each of its items passes through the cast.
	 */
	public void takeControl(ByteCodeOutputStream byteCodeOutputStream) {
		if (isSingleton()) {
			super.takeControl(byteCodeOutputStream);
		}
        else {
            m_provider.takeControl(byteCodeOutputStream);
        }
	}

	public void setup(CompilerCache compilerCache) {
		super.setup(compilerCache);
        
        m_castVar = VarReference.create(getType(), compilerCache);

		// A singleton provider needs no status or wrapper, so both stay null; preamble and render
		// test the same conditions before using them.
		if (!m_provider.isSingleton()) {
			m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN,
					compilerCache);
            
            if (mayBeMultiple()) {
                m_wrapperVar = VarReference.create(TypedValueSequence.CLASS,
                        compilerCache);
            }
		}
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {

		// Each evaluation starts with no item seen.
		if (m_statusVar != null) {
			byteCodeOutputStream.push(false);
			byteCodeOutputStream.store(m_statusVar);
		}

		// Only a user-defined target needs the runtime annotation: its type component is passed by
		// unique id and attached to m_castVar.
		if (m_castType.isUserDefined()) {
			byteCodeOutputStream
					.load(XQueryClassInstance.DYNAMIC_INDEX);
            byteCodeOutputStream.load(m_castVar);
			byteCodeOutputStream.push(m_castType.getItemType()
					.getTypeComponent().getUniqueId());
			byteCodeOutputStream.invoke(TypeUtility.AUGMENT_TYPED_VALUE);
		}
        
        // This comes after the annotation step, so the wrapper is created around the already
        // annotated target.
        if (m_wrapperVar != null) {
            byteCodeOutputStream.load(m_castVar);
            byteCodeOutputStream.invoke(TypedValueSequence.CREATE);
            byteCodeOutputStream.store(m_wrapperVar);
        }

		return byteCodeOutputStream;
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {

		// Registers this operator as an initializer; the condition covers exactly the cases in
		// which preamble writes any code.
		if (m_castType.isUserDefined() || !m_provider.isSingleton()) {
			compilerCache.addInitializer(this);
        }
        
		/* variable */
		if (!m_provider.isSingleton()) {
			boolean optional = isOptional();

			/* variable + multiple */
			if (mayBeMultiple()) {
				/* variable + multiple + mandatory */
				if (!optional) {
					// The provider leaves a node with a flag on top. On the first visit (status
					// still zero), a zero flag means the provider gave nothing, so both values are
					// dropped and xq-dynamic-00009 is thrown for the mandatory target.
					byteCodeOutputStream.load(m_statusVar);

					int jumpLabel1 = byteCodeOutputStream.ifNotEqualToZero();

					// The status is raised by an increment, so this check runs only for the first
					// item and is skipped for every later one.
					byteCodeOutputStream.increment(m_statusVar, 1);

					byteCodeOutputStream.dup();

					int jumpLabel2 = byteCodeOutputStream
							.ifNotEqualToZero();

					byteCodeOutputStream.pop2();

					exception("xq-dynamic-00009", compilerCache,
							byteCodeOutputStream, getLexicalForm(),
							m_provider);

					byteCodeOutputStream.land(jumpLabel2);

					byteCodeOutputStream.land(jumpLabel1);
				}

				// Starting from node and flag, swap brings the node up to be turned into its typed
				// value. The target is loaded and swapped under that value, in the order
				// invokeXQueryCast takes them, and the wrapper is then loaded and swapped under
				// the result.
				byteCodeOutputStream.swap();

				byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);

				byteCodeOutputStream.load(m_castVar);

				byteCodeOutputStream.swap();

				byteCodeOutputStream.invokeXQueryCast(getLexicalForm());

				byteCodeOutputStream.load(m_wrapperVar);
                    
				byteCodeOutputStream.swap();
			}
			/* variable + scalar */
			else {
				/* byteCodeOutputStream: node */
				byteCodeOutputStream.load(m_statusVar);

				// First visit: record that an item was seen, then use the flag to tell an empty
				// provider (jumpLabel4) from one that produced a node, whose typed value is cast
				// into m_castVar.
				int jumpLabel1 = byteCodeOutputStream.ifNotEqualToZero();

				byteCodeOutputStream.push(true);

				byteCodeOutputStream.store(m_statusVar);

				int jumpLabel4 = byteCodeOutputStream.ifEqualToZero();

				byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
				/* byteCodeOutputStream: typedValue */

				byteCodeOutputStream.load(m_castVar);
				/* byteCodeOutputStream: typedValue, castType */

				byteCodeOutputStream.swap();
				/* byteCodeOutputStream: castType, typedValue */

				byteCodeOutputStream.invokeXQueryCast(getLexicalForm());
				/* byteCodeOutputStream: typedValue */

				byteCodeOutputStream.write(ByteCode.GOTO);

				// Jumps back into the provider to fetch a possible second item; the provider's
				// answer arrives at jumpLabel1, because the status is now set.
				m_provider.takeControl(byteCodeOutputStream);

				byteCodeOutputStream.land(jumpLabel1);

				// Second visit: a zero flag means the provider ended after exactly one item
				// (jumpLabel2). Any other value is a second item for a target that allows at most
				// one, so the node is dropped and xq-dynamic-00010 is thrown.
				int jumpLabel2 = byteCodeOutputStream.ifEqualToZero();

				byteCodeOutputStream.pop();

				exception("xq-dynamic-00010", compilerCache,
						byteCodeOutputStream, getLexicalForm(),
						m_provider);

				// Empty provider: an optional target is made empty through m_castVar, while a
				// required one raises xq-dynamic-00009.
				if (optional) {
					byteCodeOutputStream.land(jumpLabel4);

					byteCodeOutputStream.load(m_castVar);

					byteCodeOutputStream.invoke(XMLTypes.MAKE_EMPTY);
				} else {
					byteCodeOutputStream.land(jumpLabel4);

					byteCodeOutputStream.pop();

					exception("xq-dynamic-00009", compilerCache,
							byteCodeOutputStream, getLexicalForm(),
							m_provider);
				}

				// The successful paths meet here with the leftover node on the stack. It is
				// dropped and the status cleared, so the next evaluation again treats its first
				// item as first.
				byteCodeOutputStream.land(jumpLabel2);

				byteCodeOutputStream.pop();

				byteCodeOutputStream.push(false);

				byteCodeOutputStream.store(m_statusVar);

				setEntryPoint(byteCodeOutputStream, compilerCache);

				byteCodeOutputStream.load(m_castVar);
			}
		}
		/* scalar */
		else {
			// Singleton provider: the emptiness test is emitted only when the provider might be
			// empty and the target is required. The value is duplicated so that the test does not
			// consume it.
			if ((!m_provider.isNonEmpty()) && (!m_castType.isOptional())) {
				byteCodeOutputStream.dup();
				byteCodeOutputStream.invoke(XMLTypes.IS_EMPTY);
				int jumpLabel1 = byteCodeOutputStream.ifEqualToZero();
				byteCodeOutputStream.pop();
				exception("xq-dynamic-00009", compilerCache,
						byteCodeOutputStream, getLexicalForm(), m_provider);
				byteCodeOutputStream.land(jumpLabel1);
			}
			// Same sequence as the variable branch: the target goes under the value, then the cast
			// runs, then m_castVar is loaded as the result.
			byteCodeOutputStream.load(m_castVar);
			byteCodeOutputStream.swap();
			byteCodeOutputStream.invokeXQueryCast(getLexicalForm());
			setEntryPoint(byteCodeOutputStream, compilerCache);
			byteCodeOutputStream.load(m_castVar);
		}

		return byteCodeOutputStream;
	}

	public short getStackUsage() {
		return 1;
	}

	public short getStackNetUsage() {
		return 2;
	}

	public void require(int requirement) {
		super.require(requirement);

		m_provider.require(requirement);
	}

	/**
	 * Either a singleton provider or a target of at most one item means the cast yields at most
	 * one item per evaluation.
	 */
	public final boolean isSingleton() {
		return (m_provider.isSingleton() || (!mayBeMultiple()));
	}

	public final void push(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		byteCodeOutputStream.load(m_castVar);

	}

	/**
	 * An empty cast type uses type code 1; otherwise the item type's basic type is used, and that
	 * code also types m_castVar in setup.
	 */
	public final int getType() {
		return m_castType.isEmpty() ? 1 : m_castType.getItemType()
				.getBasicType();
	}

	public Source getOrigin() {
		return m_provider.getOrigin();
	}

	public void addOrigins(List<Source> origins) {
		m_provider.addOrigins(origins);
	}

	/**
	 * Besides resetting the provider, this clears the status so the next item is again handled as
	 * the first. m_statusVar exists exactly when the provider is not a singleton, matching this
	 * test.
	 */
	public final void resetProvider(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		m_provider.reset(compilerCache, byteCodeOutputStream);

		if (!m_provider.isSingleton()) {
			byteCodeOutputStream.push(0);

			byteCodeOutputStream.store(m_statusVar);
		}
	}

	/**
	 * Parses the lexical sequence type against the query runtime on every call, then annotates the
	 * value with its item type's component.
	 */
	public static void augment(QueryRuntime queryRuntime,
			TypedValue typedValue, String lexicalForm) throws TLException {
		assert lexicalForm != null : "Cast::augment(): sequenceType is null.";

		typedValue.annotate(SequenceTypeParser.parse(queryRuntime,
				lexicalForm).getItemType().getTypeComponent());
	}

	/**
	 * Variant that takes an already resolved item type, which must be atomic.
	 */
	public static void augment(TypedValue typedValue, ItemType itemType) {
		assert itemType != null : "Cast::augment(): itemType is null.";

		assert itemType instanceof BaseAtomicType : "Cast::augment(): itemType is not atomic.";

		typedValue.annotate(itemType.getTypeComponent());
	}

	protected final boolean isOptional() {
		return (m_castType.isOptional());
	}

	protected final boolean mayBeMultiple() {
		return (m_castType.mayBeMultiple());
	}
}
