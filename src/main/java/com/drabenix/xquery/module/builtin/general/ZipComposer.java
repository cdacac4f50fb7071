/*
 * Plans a call of the zip function: its first argument is composed inline between a
 * GeneralRedirect and that redirect's end, and any later arguments become Argument providers
 * passed to the redirect. translate brackets the same steps with a CacheRedirect and its end,
 * which it returns as the call's value.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheEndRedirect;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.conversion.GeneralRedirect;
import com.drabenix.xquery.plan.physical.functions.Argument;

public class ZipComposer implements Composer
{
	public void compose(
		ExecutionPlan plan,
		ArgumentList args,
		Provider[] argProviders,
		SequenceType argRes,
		Provider currentContext)
		throws TLException
	{
		FunctionCallExpression fce = args.getOwner();
		// Two arguments pick the variant taking a content type, and any other count picks ZIP. For
		// example, zip($c, 'text/plain') gives a count of 2, so there is one provider slot below.
		MethodInfo method = args.getCount() == 2 ?
			SerializationFunctions.ZIP_WITH_CONTENT_TYPE :
			SerializationFunctions.ZIP;
		SequenceType[] signature = fce.getSignature();
		XQueryExpression expression = fce.getLexicalValue();
		int argumentCount = args.getCount();
		Provider[] argumentProviders = new Provider[argumentCount - 1];
		// Argument i lands in slot i - 1 but is typed by signature[i], because argument 0 does not
		// become a provider here.
		for(int i = 1; i < argumentCount; ++i)
		{
			Sequence argument = args.argumentAt(i);
			argumentProviders[i - 1] = argument.translate(plan, currentContext);
			argumentProviders[i - 1] =
				new Argument(
					expression,
					argumentProviders[i - 1].getLexicalForm(),
					argumentProviders[i - 1],
					signature[i],
					FunctionCallExpression.argInputMode(argument));
			plan.add(argumentProviders[i - 1]);
		}
		GeneralRedirect redirect =
			new GeneralRedirect(
				expression,
				method,
				argumentProviders,
				fce.getName(),
				SerializationFunctions.getInstance());
		// The redirect, argument 0's composed steps and the redirect end are appended in that
		// order, so the redirect brackets exactly argument 0's output; reordering these adds would
		// separate argument 0 from its redirect.
		plan.add(redirect);
		args.argumentAt(0).compose(plan, currentContext);
		plan.add(redirect.getEnd());
	}

	public Provider[] translateArgs(
		ExecutionPlan plan,
		ArgumentList args,
		SequenceType[] expectedTypes,
		SequenceType argRes,
		Provider currentContext)
		throws TLException
	{
		// The arguments are translated in compose, argument 0 inline and the content type as a
		// provider of the redirect.
		return EMPTY_ARGS;
	}

	public Provider translate(
		ExecutionPlan plan,
		ArgumentList args,
		Provider[] argProviders,
		SequenceType argRes,
		Provider currentContext)
		throws TLException
	{
		Sequence expression = args.getOwner();
		CacheRedirect iSeq =
			new CacheRedirect(
				expression.getLexicalValue(),
				expression.inputMode(true),
				expression.getSequenceType());
		plan.add(iSeq);
		// compose appends its own steps between the cache start and end, so the returned end
		// covers the whole zip plan.
		compose(plan, args, argProviders, argRes, currentContext);
		CacheEndRedirect oSeq = iSeq.getEnd();
		plan.add(oSeq);
		return oSeq;
	}

	private ZipComposer(){}

	public static ZipComposer getInstance()
	{
		return INSTANCE;
	}

	private static final ZipComposer INSTANCE = new ZipComposer();
}
