/*
 * Makes a complex type whose attributes carry a SOAP array annotation callable as a function of
 * one to three arguments, and plans how the call is evaluated. translate wraps the whole call in a
 * cache redirect pair. Inside that pair, compose first adds the optional name arguments to the
 * plan, then a SOAPArrayRedirect, then the items composed under a pushed plan state, then the
 * redirect's end, so the items flow into the redirect. translateArgs returns no providers because
 * compose translates the arguments itself.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.ComplexType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheEndRedirect;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.SOAPArrayRedirect;
import com.drabenix.xquery.webservices.SOAPArrayType;

/**
 * Constructor function of a SOAP array type (a complex type whose attributes carry a
 * wsdl:arrayType): <code>T($items [, $name [, $itemName]])</code> wraps each item of its first
 * argument in an item element of a SOAP-encoded array element.
 */
public class SOAPArrayConstructor extends FunctionDescriptor implements Composer {
	private static final SequenceType ITEMS = new ImmutableSequenceType(Item.ITEM, -1);
	private static final SequenceType NAME = new ImmutableSequenceType(BaseAtomicType.XS_QNAME, -3);
	private static final SequenceType RESULT = new ImmutableSequenceType(Element.ELEMENT, -4);

	private final ComplexType m_complexType;

	public SOAPArrayConstructor(QueryRuntime queryRuntime, ComplexType complexType) {
		// There are three overloads, of arity 1, 2 and 3: the items, then the array name, then the
		// item name; each returns RESULT.
		super(new SequenceType[][] { { ITEMS }, { ITEMS, NAME }, { ITEMS, NAME, NAME } },
				new SequenceType[] { RESULT, RESULT, RESULT });
		m_complexType = complexType;
		// The function is named after the complex type itself.
		setName(null, complexType.getName());
		setComposer(this);
		setTransformer(this);
	}

	/** True when an attribute of the type carries a wsdl:arrayType. */
	public static boolean isArrayType(ComplexType complexType) {
		return getArrayType(complexType) != null;
	}

	/** The wsdl:arrayType annotation of the type's attributes, or null. */
	static SOAPArrayType getArrayType(ComplexType complexType) {
		// Returns the annotation of the first attribute that has one of this kind; a type without
		// an attribute model, or whose attributes carry none, gives null.
		AttributeModel model = complexType.getAttributeModel();
		if (model != null) {
			for (Attribute attribute : model.getAttributes()) {
				if (attribute.getAnnotation() instanceof SOAPArrayType)
					return (SOAPArrayType) attribute.getAnnotation();
			}
		}
		return null;
	}

	public Provider[] translateArgs(ExecutionPlan plan, ArgumentList argumentList, SequenceType[] params,
			SequenceType returnType, Provider context) throws TLException {
		// No arguments are translated up front, because compose translates the name arguments and
		// composes the items itself.
		return EMPTY_ARGS;
	}

	/** The array is built once per evaluation, between a cache redirect pair. */
	public Provider translate(ExecutionPlan plan, ArgumentList argumentList, Provider[] arguments,
			SequenceType returnType, Provider context) throws TLException {
		Sequence target = argumentList.getOwner();
		// The start is added before compose and its end after, so every step compose adds lies
		// between them; the end is the provider the call returns.
		CacheRedirect start = new CacheRedirect(target.getLexicalValue(), target.inputMode(true), target.getSequenceType());
		plan.add(start);
		compose(plan, argumentList, arguments, returnType, context);
		CacheEndRedirect end = start.getEnd();
		plan.add(end);
		return end;
	}

	/** The items (argument 0) are composed into the redirect; the names are its arguments. */
	public void compose(ExecutionPlan plan, ArgumentList sequences, Provider[] sources, SequenceType returnType,
			Provider context) throws TLException {
		FunctionCallExpression function = sequences.getOwner();
		SOAPArrayRedirect redirect = new SOAPArrayRedirect(function.getLexicalValue(), m_complexType);
		// Name arguments are translated and added to the plan before the redirect, so their
		// providers come before it; with a single argument the redirect gets neither.
		if (sequences.getCount() > 1)
			redirect.setNameArgument(argument(plan, sequences, 1, context));
		if (sequences.getCount() > 2)
			redirect.setItemArgument(argument(plan, sequences, 2, context));
		plan.add(redirect);
		// The items are composed inside a pushed state, and the state is popped before the
		// redirect's end is added.
		plan.pushState(true);
		sequences.argumentAt(0).compose(plan, context);
		plan.popState();
		plan.add(redirect.getEnd());
	}

	private static Provider argument(ExecutionPlan plan, ArgumentList sequences, int index, Provider context)
		throws TLException {
		Sequence sequence = sequences.argumentAt(index);
		Provider provider = sequence.translate(plan, context);
		// Each name argument is wrapped as an Argument of type NAME, with the input mode taken
		// from its sequence, and is added to the plan right away.
		provider = new Argument(sequences.getOwner().getLexicalValue(), provider.getLexicalForm(), provider, NAME,
				FunctionCallExpression.argInputMode(sequence));
		plan.add(provider);
		return provider;
	}
}
