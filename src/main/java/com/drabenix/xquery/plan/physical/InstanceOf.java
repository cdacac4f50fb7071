package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

import java.io.IOException;
import java.io.StringWriter;

public class InstanceOf extends AbstractProvider {

	protected Provider m_provider;
	
	protected SequenceType m_sequenceType;
	
	protected boolean m_isNegated;
	
	private final boolean m_isFNDataApplied;
	
	private VarReference m_resultIndex;
	
	private VarReference m_typeIndex;
	
	private VarReference m_passIndex;
	
	public static final ClassInfo CLASS = new ClassInfo(InstanceOf.class);
	
	public static final MethodInfo MATCH_SEQUENCE = new MethodInfo(CLASS, "match", new Class[] { SequenceType.class, InputSequence.class, String.class, boolean.class, boolean.class, QueryRuntime.class }, XSBoolean.class);
	
	public static final MethodInfo MATCH_VALUE = new MethodInfo(CLASS, "match", new Class[] { SequenceType.class, TypedValue.class, boolean.class, QueryRuntime.class }, XSBoolean.class);
	
	public InstanceOf(XQueryExpression expression, Provider provider, SequenceType sequenceType, boolean isNegated, boolean isFNDataApplied) {
		super(expression);
		assert provider != null : "InstanceOf(): provider is null.";
		assert sequenceType != null : "InstanceOf(): sequenceType is null.";
		m_provider = provider;
		m_sequenceType = sequenceType;
		m_isNegated = isNegated;
		m_isFNDataApplied = isFNDataApplied;
		m_setsEntryPoint = true;
	}
	
	public void render(QNameTable table, OutputSequence builder, int depth) throws TLException {
		builder.storeElement(1, Physical.NAMESPACE_PREFIX, table.get("http://www.xquery-vendor.example/xquery/physical-plan", "instanceof"), depth, null, false);
	}
	
	public void setup(CompilerCache cache) {
		super.setup(cache);
		m_typeIndex = VarReference.create(SequenceType.CLASS, cache);
		m_resultIndex = VarReference.create(XMLTypes.getClassInfo(12), cache);
		if (!m_provider.isSingleton()) {
			m_passIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
		}
	}
	
	public final short getStackUsage() {
		return 2; // 1 for sequenceType, 1 for provider -> boolean.
	}
	
	public final short getStackNetUsage() {
		// A singleton consumes its value and leaves one boolean, so the net change is 0; a
		// non-singleton consumes its sequence and flag, so the net change is -1.
		return m_provider.isSingleton() ? (short) 0 : (short) -1; // for provider -> boolean.
	}
	
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream) {
		assert m_typeIndex != null : "InstanceOf::preamble(): m_typeIndex not initialized.";
		
		// Precompute the itemType and occurrenceIndicator so we don't have to spend time computing it every pass.
		stream.load(XQueryClassInstance.DYNAMIC_INDEX);
		if (m_sequenceType.isEmpty()) {
			stream.push(0);
			stream.push(0);
		} else {
			// The 64-bit id is split into two ints, high half first, so it can be pushed as
			// constants; an empty sequence type passes 0 and 0 instead.
			long uniqueId = m_sequenceType.getItemType().getUniqueId(StaticContext.getInstance());
			stream.push((int) (uniqueId >> 32));
			stream.push((int) uniqueId);
		}
		stream.push(m_sequenceType.getOccurrenceIndicator());
		stream.invoke(ItemTypeFactory.GET_SEQUENCE_TYPE_FROM_UNIQUE_ID);
		stream.store(m_typeIndex);

		stream.push((String) null);
		stream.store(m_resultIndex);
		if (m_passIndex != null) {
			stream.push(0);
			stream.store(m_passIndex);
		}
		return stream;
	}
	
	/**
	 * For a non-singleton provider every item is matched on its own pass, with the first pass
	 * tracked in the pass register; a singleton value is matched with a single call.
	 */
	public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream) {

		assert cache != null;
		assert stream != null;
		
		// Add this expression to the list of initializers.
		cache.addInitializer(this);

		// Dynamic validation is only applicable for non-singleton providers. 
		if (!m_provider.isSingleton()) {
			// If it is the first time then we are evaluating against multiple inputs so gotta dynamically validate each one.
			stream.load(m_passIndex);
			// The register is set to 1 before the branch, so every later item of the same sequence
			// takes the second-pass path until resetProvider clears it.
			int notFirstPass = stream.ifNotEqualToZero();
			stream.push(1);
			stream.store(m_passIndex);
			int firstPass = stream.ifEqualToZero();
			stream.load(m_typeIndex);
			stream.swap();
			stream.push(m_provider.getLexicalForm());
			stream.push(m_isNegated);
			stream.push(m_isFNDataApplied);
			stream.load(XQueryClassInstance.DYNAMIC_INDEX);
			stream.invoke(MATCH_SEQUENCE);
			stream.invoke(XMLTypes.GET_BOOLEAN_VALUE);
			// On a mismatch the loop ends early with false, and the remaining items are not read.
			int firstPassFalse = stream.ifEqualToZero();			
			stream.takeControl(m_provider);
			
			// Second pass.
			stream.land(notFirstPass);
			int singleBranch = -1;
			int notFirstPassEmpty = stream.ifEqualToZero();
			// If the type allows at most one item, reaching a second item means the sequence does
			// not match, so the item test is skipped.
			if (!m_sequenceType.mayBeMultiple()) {
				singleBranch = stream.jumpTo();
			}
			stream.load(m_typeIndex);
			stream.swap();
			stream.push(m_provider.getLexicalForm());
			stream.push(m_isNegated);
			stream.push(m_isFNDataApplied);
			stream.load(XQueryClassInstance.DYNAMIC_INDEX);
			stream.invoke(MATCH_SEQUENCE);
			stream.invoke(XMLTypes.GET_BOOLEAN_VALUE);
			int secondPassFalse = stream.ifEqualToZero();
			stream.takeControl(m_provider);
			
			boolean optional = m_sequenceType.isOptional();
			// When the type is not optional, an empty first pass and a too-many-items second pass
			// both land here, drop their value and fall through to false. For an optional type an
			// empty first pass jumps on to true.
			if (!optional) {
				stream.land(firstPass);
				if (singleBranch != -1) {
					stream.land(singleBranch);
				}
				stream.pop();
			} else if (!m_sequenceType.mayBeMultiple()) {
				stream.land(singleBranch);
				stream.pop();
			}
			// else for m_sequenceType.mayBeMultiple(), neither singleBranch or firstPass jumps to this point.
			
			// False
			stream.land(firstPassFalse);
			stream.land(secondPassFalse);
			stream.getStatic(XMLTypes.FALSE);
			int resultJump = stream.jumpTo();	
			
			// For optional types the firstPass jumps to this point.
			if (optional) {
				stream.land(firstPass);
			}
			
			// True
			stream.land(notFirstPassEmpty);
			stream.pop();
			stream.getStatic(XMLTypes.TRUE);
			stream.land(resultJump);
			
		} else {
			stream.load(m_typeIndex);
			stream.swap();
			stream.push(m_isNegated);
			stream.load(XQueryClassInstance.DYNAMIC_INDEX);
			stream.invoke(MATCH_VALUE);
		}
		
		// The provider and pass register are reset before the result is stored, so the next
		// evaluation starts again at the first pass.
		resetProvider(cache, stream);
		stream.store(m_resultIndex);
		setEntryPoint(stream, cache);
		stream.load(m_resultIndex);
		return stream;
	}

	public final boolean isSingleton() {
		return true;
	}
	
	public final void push(CompilerCache cache, ByteCodeOutputStream stream) {
		stream.load(m_resultIndex);
	}
	
	public final void resetProvider(CompilerCache cache, ByteCodeOutputStream stream) {
		// Reset the provider.
		m_provider.reset(cache, stream);
		if (!m_provider.isSingleton()) {
			// Reset the passIndex;
			stream.push(0);
			stream.store(m_passIndex);
		}		
	}
	
	public final int getType() {
		return 12;
	}
	
	public Source getOrigin() {
		return m_provider.getOrigin();
	}
	
	public static XSBoolean match(SequenceType sequenceType, InputSequence inputSequence, String lexicalRepresentation, boolean isNegated, boolean applyFNData, QueryRuntime runtime) throws TLException {
		assert sequenceType != null : "InstanceOf::match(): sequenceType is null.";
		if (sequenceType.isEmpty()) {
			return XSBoolean.getBoolean(inputSequence.isEmpty() ^ isNegated);
		} else {
			return match(sequenceType.getItemType(), inputSequence, lexicalRepresentation, isNegated, applyFNData, runtime);	
		}
	}
	
	public static XSBoolean match(SequenceType sequenceType, TypedValue value, boolean isNegated, QueryRuntime runtime) {
		assert sequenceType != null;
		if (sequenceType.isEmpty()) {
			return XSBoolean.getBoolean(value.isEmpty() ^ isNegated);
		}
		return match(sequenceType.getItemType(), sequenceType.getOccurrenceIndicator(), value, isNegated, runtime);
	}
	
	public static XSBoolean match(ItemType itemType, InputSequence inputSequence, String lexicalRepresentation, boolean isNegated, boolean applyFNData, QueryRuntime runtime) throws TLException {
		assert itemType != null : "InstanceOf::match(): itemType is null.";
		assert inputSequence != null : "Instanceof::match(): inputSequence is null.";
		
		// Get the item type of the input and match against the instanceof type.
		ItemType inputType = inputSequence.getItemType();
		if (applyFNData) {
			inputType = inputType.fnDataItemType(runtime, lexicalRepresentation);
		}		
		// XOR with isNegated gives the negated answer without a separate branch.
		return XSBoolean.getBoolean(inputType.matches(itemType, false) ^ isNegated);
	}
	
	public static XSBoolean match(ItemType itemType, int occurrenceIndicator, TypedValue value, boolean isNegated, QueryRuntime runtime) {
		assert itemType != null;
		assert value != null;
		
		// An empty value matches unless the occurrence indicator needs an item (exactly one, one or more).
		if (value.isEmpty()) {
			return XSBoolean.getBoolean((occurrenceIndicator != -4 && occurrenceIndicator != -2) ^ isNegated);
		}
		// A singleton typed value never matches a node type other than item(), so the result is
		// simply isNegated.
		if (itemType.isNode() && itemType != Item.ITEM) {
			return XSBoolean.getBoolean(isNegated);
		}
		
		// Get the item type of the input and match against the instanceof type.
		ItemType inputType = ItemTypeFactory.getItemType(runtime, value);
		return XSBoolean.getBoolean(inputType.matches(itemType, false) ^ isNegated);
	}

	protected String typeLexicalForm() {
		StringWriter writer = new StringWriter();
		try {
			m_sequenceType.writeLexicalForm(BaseContext.getContext(), writer, false);
		} catch (IOException e) {
			// "can't happen"
		}
		return writer.toString();
	}
}
