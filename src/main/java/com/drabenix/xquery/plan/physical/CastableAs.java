/*
 * Generates bytecode for a castable-as test, whose true or false result (inverted when negated) is
 * stored in m_resultIndex and reloaded by push. setup allocates the annotated target, the result
 * slot and, for a variable provider, a status flag. preamble clears the flag and annotates the
 * target with the cast type's component. render picks the castability test from the static
 * context, then emits either one test or a loop over the provider's items. A variable provider
 * passes only with exactly one castable item, or with none when the target is optional.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

public class CastableAs extends AbstractProvider {
	protected Provider m_provider;

	protected SequenceType m_castType;

	protected boolean m_isNegated;

	/**
	 * Target annotated with the cast type; it is passed as the first argument to the castability
	 * test.
	 */
	private VarReference m_localIndex;

	/**
	 * Set once the first provider item has been handled; it is allocated only for a non-singleton
	 * provider.
	 */
	private VarReference m_statusIndex;

	private VarReference m_resultIndex;

	private static final CharArrayReference LOCAL_NAME = new CharString("castable-as");

	public CastableAs(XQueryExpression lexicalForm, Provider provider,
			SequenceType castType, boolean negated) {
		super(lexicalForm);

		assert provider != null : "Cast(): provider is null.";

		assert castType != null : "Cast(): castType is null.";

		m_provider = provider;

		m_castType = castType;

		m_isNegated = negated;

		// The test works on typed values, so the provider must be able to supply them.
		m_provider.require(Provider.GET_TYPED_VALUE);
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence,
			int depth) throws TLException {
		assert nameTable != null : "Bind::render(): nameTable is null.";

		assert outputSequence != null : "Bind::render(): outputSequence is null.";

		outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, nameTable.get(
				Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
	}

	public void setup(CompilerCache compilerCache) {
		super.setup(compilerCache);

		m_localIndex = VarReference.create(m_castType.getBasicType(),
				compilerCache);

		m_resultIndex = VarReference.create(XMLTypes
				.getClassInfo(12), compilerCache);

		if (!m_provider.isSingleton()) {
			m_statusIndex = VarReference.create(
					ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
		}
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {

		if (!m_provider.isSingleton()) {
			byteCodeOutputStream.push(false);

			byteCodeOutputStream.store(m_statusIndex);
		}

		// Unlike Cast, every target is annotated here, built-in or user-defined, before any test
		// runs.
		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		byteCodeOutputStream.load(m_localIndex);
		byteCodeOutputStream.push(m_castType.getItemType().getTypeComponent()
				.getUniqueId());
		byteCodeOutputStream.invoke(TypeUtility.AUGMENT_TYPED_VALUE);

		return byteCodeOutputStream;
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {

		// Always registered, because preamble always emits the annotation.
		compilerCache.addInitializer(this);

		MethodInfo testMethodInfo;

		// The castability rules depend on the language level set in the static context.
		if (StaticContext.isNov2003()) {
			testMethodInfo = XMLTypes.CASTABLE_FROM_NOV_2003;
		} else {
			testMethodInfo = XMLTypes.CASTABLE_FROM;
		}

		/* variable */
		if (!m_provider.isSingleton()) {
			boolean optional = isOptional();

			// First visit: set the status and branch to jumpLabel2 if the provider is empty.
			// Otherwise test the item's typed value, going to the false result at jumpLabel3 if it
			// is not castable; a castable item loops back to the provider for the next item.
			byteCodeOutputStream.load(m_statusIndex);

			byteCodeOutputStream.write(ByteCode.IFNE);

			int jumpLabel1 = byteCodeOutputStream.leap();

			byteCodeOutputStream.push(true);

			byteCodeOutputStream.store(m_statusIndex);

			byteCodeOutputStream.write(ByteCode.IFEQ);

			int jumpLabel2 = byteCodeOutputStream.leap();

            // PUSH VALUE
			byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);

			byteCodeOutputStream
					.load(m_localIndex);

			byteCodeOutputStream.write(ByteCode.SWAP);

			byteCodeOutputStream.invoke(testMethodInfo);

			byteCodeOutputStream.write(ByteCode.IFEQ);

			int jumpLabel3 = byteCodeOutputStream.leap();

			byteCodeOutputStream.write(ByteCode.GOTO);

			m_provider.takeControl(byteCodeOutputStream);

			byteCodeOutputStream.land(jumpLabel1);

			// Once the provider is used up, a set flag means at least one item was seen and
			// castable, so the result is TRUE (FALSE when negated).
			byteCodeOutputStream.write(ByteCode.IFEQ);

			int jumpLabel4 = byteCodeOutputStream.leap();

			// A second item exists, so it is dropped and the false result given. For example, with
			// one castable item the second visit sees a zero flag and jumpLabel4 yields TRUE, but
			// with two items the flag is nonzero and jumpLabel5 yields FALSE.
			byteCodeOutputStream.write(ByteCode.POP);

			byteCodeOutputStream.write(ByteCode.GOTO);

			int jumpLabel5 = byteCodeOutputStream.leap();

			// An empty provider gives TRUE for an optional target and FALSE for a mandatory one
			// (the reverse when negated); this is done by landing jumpLabel2 on one side or the other.
			if (!optional) {
				byteCodeOutputStream.land(jumpLabel2);

				byteCodeOutputStream.write(ByteCode.POP);
			}

			byteCodeOutputStream.land(jumpLabel3);

			byteCodeOutputStream.land(jumpLabel5);

			// The result is decided without reading the provider's remaining items: reset it.
			m_provider.reset(compilerCache, byteCodeOutputStream);

			byteCodeOutputStream.getStatic(m_isNegated ? XMLTypes.TRUE : XMLTypes.FALSE);

			byteCodeOutputStream.write(ByteCode.GOTO);

			int jumpLabel6 = byteCodeOutputStream.leap();

			if (optional) {
				byteCodeOutputStream.land(jumpLabel2);
			}
			byteCodeOutputStream.land(jumpLabel4);

			byteCodeOutputStream.write(ByteCode.POP);

			byteCodeOutputStream.getStatic(m_isNegated ? XMLTypes.FALSE : XMLTypes.TRUE);

			// Every path ends here with only the result on the stack; the status is cleared so the
			// next evaluation starts again at the first item.
			byteCodeOutputStream.land(jumpLabel6);
            byteCodeOutputStream.push(false);
            byteCodeOutputStream.store(m_statusIndex);
		}

		/* scalar */
		else {
			// Singleton provider: one test. When negated, XOR with 1 flips the 0 or 1 test result
			// before it is turned into the result value.
			byteCodeOutputStream.load(m_localIndex);

			byteCodeOutputStream.write(ByteCode.SWAP);

			byteCodeOutputStream.invoke(testMethodInfo);

			if (m_isNegated) {
				byteCodeOutputStream.push(1);

				byteCodeOutputStream.write(ByteCode.IXOR);
			}

			byteCodeOutputStream.invoke(XMLTypes.GET_BOOLEAN);
		}

        // One copy stays on the stack as this operator's output, and the other is stored for push.
        byteCodeOutputStream.write(ByteCode.DUP);
        
		byteCodeOutputStream
				.store(m_resultIndex);

		return byteCodeOutputStream;
	}

	public short getStackUsage() {
		return 1;
	}

	public short getStackNetUsage() {
		return 2;
	}

	public Source getOrigin() {
		return m_provider.getOrigin();
	}

	public void addOrigins(List<Source> origins) {
		m_provider.addOrigins(origins);
	}

	/**
	 * Always one result value, whatever the provider's cardinality.
	 */
	public final boolean isSingleton() {
        return true;
	}

	public final void push(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		byteCodeOutputStream.load(m_resultIndex);
	}

	public final int getType() {
		return 12;
	}

	public final void resetProvider(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		m_provider.reset(compilerCache, byteCodeOutputStream);

		// Tested against null rather than isSingleton, because the status exists only if setup saw
		// a non-singleton provider.
		if (m_statusIndex != null) {
			byteCodeOutputStream.push(false);

			byteCodeOutputStream.store(m_statusIndex);
		}

	}

	protected final boolean isOptional() {
		return (m_castType.isOptional());
	}
}
