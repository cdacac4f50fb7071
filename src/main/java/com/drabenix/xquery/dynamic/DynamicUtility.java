/*
 * Runtime helpers for executing a query: they delete or clear writeable resources, test whether
 * documents and collections exist, raise user errors, implement the fn:name, fn:local-name,
 * fn:namespace-uri, fn:resolve-uri and fn:number behaviour, and end or complete sequences while
 * ignoring failures. Most methods get the runtime from DynamicContext.getInstance(). The
 * value-returning helpers fill a caller-supplied result object through attach or makeEmpty and
 * then return that same object. The ClassInfo, MethodInfo and FieldInfo constants name this class,
 * safeEnd, safeSetComplete, EMPTY and SPACE by their Java names for the codegen package.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSNCName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.FieldInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is responsible for implementing additional functions,
 * both runtime and internal, used during the runtime execution of
 * an Xquery.
 */

public class DynamicUtility {

	/**
	 * Shared character references for the zero-length string and a single space; EMPTY_FIELD and
	 * SPACE_FIELD at the end of the class refer to these two fields by name.
	 */
	public static final CharArrayReference EMPTY = new CharString("");
	public static final CharArrayReference SPACE = new CharString(" ");


	/**
	 * Owner passed to every MethodInfo and FieldInfo below; those refer to members by string, so
	 * renaming a referenced member requires changing the matching string too.
	 */
	public static final ClassInfo CLASS = new ClassInfo (DynamicUtility.class);

    /**
     * Responsible for deleting a resource from the writeable instance.
     *
     * @param result The XSString to use as a return result.
     * @param uri The XSString containing the uri to delete.
     * @return empty-sequence() if the resource was not successfully deleted, or the
     *         requested uri if the method was successful.
     * @throws TLException
     */
	public static XSString delete(XSString result, XSString uri) throws TLException {
		assert(result != null) : "DynamicUtility::delete(): result is null.";
		assert(uri != null) : "DynamicUtility::delete(): uri is null.";
		DynamicContext context = DynamicContext.getInstance();

		// isEmpty tests for the empty sequence, not for a zero-length string (resolveURI handles
		// these two cases separately), so "" still goes through URI resolution here.
		if(!uri.isEmpty()) {
		    // The URI is resolved against the context, and the resolved form is used for both the
		    // writeable lookup and the delete, and is also what a successful call returns.
		    URI dReference = new URI(context, uri);
		    CharArrayReference resolved = dReference.getURI();

		    // A false result from delete yields the empty sequence, not an error.
		    if(!context.getWriteable(resolved).delete(context, resolved)) {
                result.makeEmpty();
		    }
		    else {
		        result.attach(resolved);
		    }
		}
		else {
			//An empty value for DeleteExpr results in Empty Sequence
			result.makeEmpty();
		}
		return result;
	}
	
	/**
	 * Unlike delete, the raw uri is passed to getWriteable without resolving it first. The ||
	 * short-circuits, so an empty sequence returns FALSE without any lookup.
	 */
	public static XSBoolean clear(XSString uri) throws TLException {
        assert(uri != null) : "DynamicUtility::delete(): uri is null.";
        DynamicContext context = DynamicContext.getInstance();

        if(uri.isEmpty() || !context.getWriteable(uri).clear(context)) {
            return XSBoolean.FALSE;
        }
        else return XSBoolean.TRUE;
    }

	public static XSBoolean documentExists(XSString arg) throws TLException {
		assert(arg != null) : "DynamicUtility::documentExists(): documentURI is null.";

		Queriable queriable;
        if(arg.isEmpty()) {
        	return XSBoolean.FALSE;
        }
        // A lookup that fails with a TLException is reported as "does not exist" instead of being
        // propagated.
        try {
        	queriable = DynamicContext.getInstance().getQueriable(arg);
        }
        catch (TLException e) {
        	return XSBoolean.FALSE;
        }

        assert queriable != null : "DynamicUtility::documentExists(): queriable is null.";
        // The second argument to documentExists is null, and the answer is read from the returned
        // object's doesDocumentExist().
        boolean existance = queriable.documentExists(DynamicContext.getInstance(), null).doesDocumentExist();
        return XSBoolean.getBoolean(existance);
	}

    public static XSBoolean collectionExists(XSString arg) {
        assert (arg != null);

        XSBoolean result = XSBoolean.FALSE;
        if(!arg.isEmpty()) {
            QueryRuntime context = DynamicContext.getInstance();
            try {
                Queriable queriable = context.getQueriable(arg);
                // The result is TRUE only when the queriable is non-null, is a collection, and is
                // not also a document. A lookup failure leaves FALSE.
                result = XSBoolean.getBoolean(queriable != null ? queriable.isCollection(context) && !queriable.isDocument(context) : false);
            }
            catch (TLException e) {
                result = XSBoolean.FALSE;
            }
        }

        return result;
    }

    public static void log(int level, TLException exception) throws TLException {

        QueryRuntime rt = BaseContext.getContext();
        // With no runtime bound to the current context there is nowhere to log, so the exception
        // is thrown to the caller instead.
        if(rt == null) {
            throw exception;
        }
        rt.log(level, exception);
    }

    public static void error() throws TLException {
    	throw QueryException.userError("");
    }

    public static void error(TypedValue typedValue) throws TLException {
        assert(typedValue != null) : "DynamicUtility::error(): typedValue is null.";

        String message = "";
        // The empty sequence gives a zero-length message; otherwise the value's toString() text is
        // used.
        if(!typedValue.isEmpty()) {
            message = typedValue.toString();
        }
        throw QueryException.userError(message);
    }

    public static void error(InputSequence inputSequence) throws TLException {
        assert(inputSequence != null) : "DynamicUtility::error(): inputSequence is null.";

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputSequenceSerializer os = new OutputSequenceSerializer (baos, "UTF-8");

            // storeAll is called once before next() is first checked, so the sequence is
            // serialized from its current position onward, and an empty sequence still gets one
            // storeAll call.
            do {
                inputSequence.storeAll(os, 0);
            } while (inputSequence.next());

            // The serializer is completed before the buffer is decoded, so everything written so
            // far is part of the message.
            os.setComplete();
            // The throw is inside the try, but only UnsupportedEncodingException is caught, so the
            // user error reaches the caller.
            throw QueryException.userError(baos.toString("UTF-8"));
        }
        catch(UnsupportedEncodingException uee) {
            //We know that UTF-8 is always available.
        }
    }

    public static XSString fnName(XSString result, InputSequence inputSequence) throws TLException {
        assert(inputSequence != null) : "DynamicUtility::fnName(): inputSequence is null.";

        // A null item type takes the node path, so getNodeName alone decides whether a name
        // exists.
        ItemType itemType = inputSequence.getItemType();
        if(itemType == null || itemType.isNode()) {
            XSQName nodeName = new XSQName();

            inputSequence.getNodeName(nodeName);
            if(nodeName.isEmpty()) {
                // A nameless node yields the null reference in result.
                result.attach (CharArrayReference.NULL_REFERENCE);
            }
            else {
                result.attach (nodeName);
            }
        }
        else {
            // If error() returns instead of throwing, result is still set to the null reference.
            DynamicContext.getInstance().error(TypeException.invalidFunctionArguments(
                "fn:local-name", "node()?", itemType.toString()));
            result.attach (CharArrayReference.NULL_REFERENCE);
        }
        return result;
    }

    public static XSString fnLocalName(XSString result, InputSequence inputSequence) throws TLException {
        assert(inputSequence != null) : "DynamicUtility::fnLocalName(): inputSequence is null.";

        ItemType itemType = inputSequence.getItemType();
        if(itemType == null || itemType.isNode()) {
            XSQName nodeName = new XSQName();

            inputSequence.getNodeName(nodeName);
            if(nodeName.isEmpty()) {
                result.attach (CharArrayReference.NULL_REFERENCE);
            }
            else {
                // Only the local part of the node's QName is copied into a fresh XSNCName before
                // being attached.
                XSNCName localName = new XSNCName();
                nodeName.getLocalName(localName);
                result.attach (localName);
            }
        }
        else {
            //This Exception is strange for fn:local-name, but it is the
            //errored defined.
            DynamicContext.getInstance().error(TypeException.invalidFunctionArguments(
                "fn:local-name", "node()?", itemType.toString()));
            result.attach (CharArrayReference.NULL_REFERENCE);
        }
        return result;
    }

    public static XSString fnNamespaceURI(XSString result, InputSequence inputSequence) throws TLException {
        assert(inputSequence != null) : "DynamicUtility::fnNamespaceURI(): inputSequence is null.";

        ItemType itemType = inputSequence.getItemType();
        if(itemType == null || itemType.isNode()) {
            XSQName nodeName = new XSQName();

            inputSequence.getNodeName(nodeName);
            // A nameless node and a name with no namespace both yield the null reference.
            if(nodeName.isEmpty() || nodeName.getNamespaceURI() == null) {
                result.attach (CharArrayReference.NULL_REFERENCE);
            }
            else {
                //QNames are immutable so going to reference should be ok
                result.attach (nodeName.getNamespaceURI());
            }
        }
        else {
            DynamicContext.getInstance().error(TypeException.invalidFunctionArguments(
                "fn:local-name", "node()?", itemType.toString()));
            result.attach (CharArrayReference.NULL_REFERENCE);
        }
        return result;
    }

    public static XSString resolveURI(XSString result, XSString arg1) throws TLException {
        assert(result != null) : "DynamicUtility::resolveURI(): result is null.";
        assert(arg1 != null) : "DynamicUtility::resolveURI(): relative is null.";

        // Three inputs are distinguished. The empty sequence gives empty, a zero-length string
        // gives the context's base URI, and anything else must validate as xs:anyURI before it is
        // resolved.
        if(arg1.isEmpty()) {
            //empty-sequence() => empty-sequence()
            result.makeEmpty();
        }
        else if (arg1.length() == 0) {
            //Return base context or error.
            DynamicContext context = DynamicContext.getInstance();
            CharArrayReference baseURI = context.getBaseURI();

            // A null base URI is reported through context.error; if that returns, the result is
            // the empty sequence.
            if(baseURI == null) {
                //Required base URI is not defined.
                context.error(DynamicException.baseURINotDefined());
                result.makeEmpty();
            }
            else {
                result.attach (baseURI);
            }
        }
        else if(!XSAnyURI.validate (arg1)) {
            //The relative argument is not a valid URI.
            DynamicContext.getInstance().error(TypeException.invalidArgumentToResolveURI(
                arg1.toString(), "$relative"));
            result.makeEmpty();
        }
        else {
            QueryRuntime runtime = DynamicContext.getInstance();
            CharArrayReference base = runtime.getBaseURI();
            // A null or zero-length base is reported; resolution then continues through URI with
            // the runtime.
            if(base == null || base.length() == 0) {
                //no base URI defined
                runtime.error(TypeException.baseUriNotDefined("fn:resolve-uri( $relative )"));
            }

            result.attach(new URI(runtime, arg1).getURI());
        }
        return result;

    }



    public static XSString resolveURI(XSString result, XSString relative, XSString base) throws TLException {
        assert(result != null) : "DynamicUtility::resolveURI(): result is null.";
        assert(relative != null) : "DynamicUtility::resolveURI(): relative is null.";
        assert(base != null) : "DynamicUtility::resolveURI(): base is null.";
        assert(!base.isEmpty()) : "DynamicUtility::resolveURI(): base is empty.";

        // The base is checked first, so an invalid base is reported even when relative is the
        // empty sequence or the empty string.
        if(!XSAnyURI.validate (base)) {
            //The base argument is not a valid URI.
            DynamicContext runtime = DynamicContext.getInstance();
            runtime.error(TypeException.invalidArgumentToResolveURI(
                base.toString(), "$base"));
            result.makeEmpty();
        }
        else if(relative.isEmpty()) {
            //The relative argument is empty, return empty.
            result.makeEmpty();
        }
        else if(relative.length() == 0) {
            //The relative argument is the empty string, return base.
            result.attach (base);
        }
        else if(!XSAnyURI.validate (relative)) {
            //The relative argument is not a valid URI.
            DynamicContext runtime = DynamicContext.getInstance();
            runtime.error(TypeException.invalidArgumentToResolveURI(
                relative.toString(), "$relative"));
            result.makeEmpty();
        }
        else {
            //This is ok to do because all errors for base/relative
            //have been checked above.
            QueryRuntime runtime = DynamicContext.getInstance();

            // Both arguments have passed validation by this point, so URI combines the base with
            // the relative reference.
            URI b = new URI (runtime, base, relative);
            (result).attach(b.getURI());

            XSAnyURI.validate (result);
        }
        return result;
    }

    public static XSDouble number(XSDouble result, InputSequence arg) throws TLException {
        assert result != null : "DynamicUtility::number(): result is null.";
        assert arg != null : "DynamicUtility::number(): arg is null.";

        TypedValue value = arg.getTypedValue();
        assert value != null : "DynamicUtility::number(): value is null.";

        // An empty argument yields NaN, and so does any TLException thrown by castFrom, so
        // fn:number never raises an error for a value it cannot convert.
        if(value.isEmpty()) {
            result.attach (XSDouble.NAN);
        }
        else {
            try {
                result.castFrom (value);
            }
            catch (TLException e) {
                result.attach (XSDouble.NAN);
            }
        }

        return result;
    }

    // Ends the sequence if there is one, ignoring any exception raised while doing so.
    public static void safeEnd(InputSequence sequence) {
    	// Catching Throwable means even Errors from end() are swallowed, so cleanup code can call
    	// this without it failing.
    	if (sequence != null) {
    		try {
    			sequence.end();
    		}
            catch (Throwable exc) {
    			//throw away the exceptions
    		}
    	}
    }
    
    /**
     * The string "safeEnd" and the parameter and return types must match the method above exactly.
     */
    public static final MethodInfo SAFE_END = new MethodInfo (CLASS, "safeEnd", 
    	InputSequence.class, void.class);

    // Completes the sequence if there is one, ignoring any exception raised while doing so.
    public static void safeSetComplete(OutputSequence sequence) {
    	if (sequence != null) {
    		try {
    			sequence.setComplete();
    		}
            catch (Throwable exc) {
            	//throw away exception
    		}
    	}
    }
    
    /**
     * The string "safeSetComplete" and its parameter and return types must match the method above.
     */
    public static final MethodInfo SAFE_SET_COMPLETE = new MethodInfo (CLASS, "safeSetComplete",
    	OutputSequence.class, void.class);

    public static final FieldInfo EMPTY_FIELD = new FieldInfo (CLASS, "EMPTY", true);
    public static final FieldInfo SPACE_FIELD = new FieldInfo (CLASS, "SPACE", true);
}
