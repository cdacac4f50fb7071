/*
 * Wraps another provider and forwards most planning, caching, refining and virtual-field calls
 * straight to it; only single-binding mode changes behaviour. In single-binding mode, a boolean
 * local flag records whether the wrapped value has already been taken in the current pass.
 * preamble, reset and restart clear the flag, and the generated code binds only when it finds the
 * flag clear. In this mode the RESET requirement is not passed on. In multiple-binding mode the
 * wrapped provider is asked for RESET, and the generated code pulls the next item at an entry
 * point. setup allocates the flag that preamble, render, push, reset and restart use.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.List;

/**
 * An indirection to another provider.  An indirection can be constructed
 * in a single bind or multiplex-bind mode.
*/
public class Indirect extends AbstractProvider implements Cached, Refinable, Virtual {
	/**
	 * The wrapped provider; getCached may replace it with its cached form when unmodified data is
	 * requested.
	 */
	protected Provider m_provider;
    protected boolean m_isSingleBinding;
	private VarReference m_flagVar;
	
	// CONSTRUCTOR
	public Indirect(XQueryExpression lexicalForm, Provider provider, boolean singleBinding) {
		super(lexicalForm);

		m_provider = provider;
		m_isSingleBinding = singleBinding;
		// A singleton wrapped provider needs no entry point, because render then only pushes its
		// value.
		m_setsEntryPoint = !isSingleton();
		
		// if single binding, then we do not need to pass tables to this step
		if (!m_isSingleBinding)
			provider.require(Provider.RESET);
	}


	// XMLizable
	public void render(QNameTable qNameTable, OutputSequence contentHandler, int level)
		throws TLException {
		// One XSInteger is reattached between the id and reference attributes, each value being
		// attached just before its storeAttribute call.
		XSInteger value = new XSInteger();
		// part counts up from 1 across the element and its six attributes, so the element is part
		// 1 and is-reset-required is part 7.
		int part = 1;

		contentHandler.storeElement(part++,
									Physical.NAMESPACE_PREFIX,
									qNameTable.get("http://www.query-engine.example/xquery/physical-plan", "indirect"),
									level,
									null,
									true);

		value.attachInteger(hashCode());
		contentHandler.storeAttribute(part++,
									null,
									qNameTable.get(null, "id"),
									value,
									level+1,
									null,
									null,
									true);
		// The reference attribute carries the wrapped provider's hash code, which links this
		// indirection to its target in the rendered plan.
		value.attachInteger(m_provider.hashCode());

		contentHandler.storeAttribute(part++,
									null,
									qNameTable.get(null, "reference"),
									value,
									level+1,
									null,
									null,
									true);
 		// is-exactly-one shows the binding mode, while is-single shows whether the wrapped
 		// provider is a singleton; a non-singleton bound once renders true and false.
 		contentHandler.storeAttribute(part++,
									null,
									qNameTable.get(null, "is-exactly-one"),
									XSBoolean.getBoolean(m_isSingleBinding),
									level+1,
									null,
									null,
									true);
   		contentHandler.storeAttribute(part++,
									null,
									qNameTable.get(null, "is-single"),
									XSBoolean.getBoolean(isSingleton()),
									level+1,
									null,
									null,
									true);
   

		contentHandler.storeAttribute(part++,
									null,
									qNameTable.get(null, "input-mode"),
									new CharString(InputMode.getNameFor(getInputMode())),
									level+1,
									null,
									null,
									true);
		
		contentHandler.storeAttribute(part++,
									null,
									qNameTable.get(null, "is-reset-required"),
									XSBoolean.getBoolean(isResetRequired()),
									level+1,
									null,
									null,
									true);
	}


	// Provider

	/**
	 * The disposition is how the step works, so is it a table producer, a streamer
	 * the code for an indirection is different based on these modes.
	 */
	public final char getDisposition() {
        // Single binding reports 'C' whatever the wrapped provider is; multiple binding takes on
        // the wrapped provider's disposition, since render then drives its sequence.
        return m_isSingleBinding ? 'C' : m_provider.getDisposition();
	}

	public final boolean isRefinable() { 
	  return m_provider.isRefinable();
	}

	
	// Step
	public final short getStackUsage() {
		return 2*5;
	}


	public final short getStackNetUsage() {
		return 2*1;
	}


 	// LIFECYCLE
	public void setup(CompilerCache cache) {
		super.setup(cache);
		
		// The flag is allocated in every mode, but render, push, reset and restart read or write
		// it only for single binding.
		m_flagVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
 	}
    

	// COMPILATION (StackUsing)
    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream out) {
		assert cache != null : "Indirect::preamble(): compilerCache is null.";
		assert out != null : "Indirect::preamble(): byteCodeOutputStream is null.";
		super.preamble(cache, out);
		
		// Clearing the flag before the body runs means the first entry in single-binding mode
		// takes the binding branch.
		if (m_flagVar != null) {
			out.push(false);
			out.store(m_flagVar);
		}
	
		return out;
	}

	
	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream out) {
		compilerCache.addInitializer(this);
		
		// A singleton's value is pushed directly in either mode, with no flag or sequence
		// handling.
		if (m_provider.isSingleton()) {
			m_provider.push(compilerCache, out);
	  	}

		/*
		 * If single binding, then we need to track if we have done our
		 * binding in this iterator.  If not, then we push along the
		 * previous value.
		 *
		 * If multiple binding, then we do a normal next of a
		 * pre-existing iterator
		 */
		else if (m_isSingleBinding) {
			int alreadyBound, leapToEnd;

			// make parent blocks track origination
			setEntryPoint(out, compilerCache);
			
			// if (!bound) { bound = true; ... }
			out.load(m_flagVar);
			// On a first entry the flag is false, so control falls through, marks the binding done
			// and pushes the wrapped value.
			alreadyBound = out.ifNotEqualToZero();
			out.push(true);
			out.store(m_flagVar);
			
			// val streamPopped = m_provider
			m_provider.push(compilerCache, out);
			// if (streamPopped != null)
			out.dup();
			// The dup keeps the value for the caller, and the null test consumes only the copy; a
			// null value jumps to isNull.
			int isNull = out.ifEqualToZero();
			
			// A non-null value skips the flag reset, leaving the binding marked as done with the
			// value on the stack.
			leapToEnd = out.jumpTo();
			// A later entry with the flag set lands here.
			out.land(alreadyBound);
			
			// The wrapped provider's code is emitted again but its value is dropped, leaving false
			// as this pass's result.
			m_provider.push(compilerCache, out);
			out.pop();
			out.push(false);

			// Both the null case and the already-bound case clear the flag here, so the next entry
			// binds afresh.
			out.land(isNull);
			
			// bound = false
			out.push(false);
			out.store(m_flagVar);
			
			out.land(leapToEnd);
		}
		else {
			// this is the point at which re-starts are done
			setEntryPoint(out, compilerCache);

			// push the provider and drop its result
			m_provider.push(compilerCache, out);
			// After the pop, the top of the stack is duplicated, so NEXT consumes one copy and the
			// other stays for later steps.
			out.pop();

			// We grab it and ask for the next object.
			out.dup();
			out.invoke(InputSequence.NEXT);
			
			if (Debug.DEBUG)
				Debug.render(compilerCache,out, out.size(), Debug.REPORT_INT);
		}

		return out;
    }


   public int getExtensibilityType() {
      return m_provider.getExtensibilityType(); 
   }

	// RELATIONAL

	public boolean isCached() {
    return m_provider.isCached();
	}

	public final void push(CompilerCache compilerCache, ByteCodeOutputStream out) {
	  m_provider.push(compilerCache, out);

	  // For single binding over a non-singleton, the provider's value is replaced by the flag, so
	  // callers receive whether a binding is held rather than the value.
	  if (!isSingleton() && m_isSingleBinding) {
  	  out.pop();
  	  out.load(m_flagVar);
	  }
	}
	
	public final void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream out) {
		// A single binding resets by clearing its flag only; the wrapped provider is left
		// untouched, matching the constructor not requesting RESET from it.
		if (m_isSingleBinding) {
		  out.push(false);
		  out.store(m_flagVar);
		}
		else {
		  m_provider.reset(compilerCache, out);
		}
	}

	public void restart(CompilerCache compilerCache, ByteCodeOutputStream out) {
		if (m_isSingleBinding) {
		  out.push(false);
		  out.store(m_flagVar);
		}
		else {
		  m_provider.restart(compilerCache, out);
		}
	}


	public final boolean isSingleton() {
		return m_provider.isSingleton();
	}
    

	public final int getType() {
	  return m_provider.getType();
	}


	public Provider indirect(XQueryExpression lexicalForm, int wantsFlags, int forbidsFlags, boolean multipleOK) {
	  // Single binding always forwards true for multipleOK, e.g. singleBinding true with
	  // multipleOK false still passes true.
	  return m_provider.indirect(lexicalForm, wantsFlags, forbidsFlags,
	      m_isSingleBinding || multipleOK);
	}


	/**
	 * Single binding exposes the wrapped provider's origin; multiple binding returns its actual
	 * provider, but only when that provider has an origin, and otherwise null.
	 */
	public Source getOrigin() {
    Source price;
    
    if (m_isSingleBinding)
      price = m_provider.getOrigin();
    else if (m_provider.getOrigin() != null)
      price = m_provider.getActual();
    else
      price = null;

	  return price;
	}


	public void addOrigins(List<Source> dependencies) {
	  m_provider.addOrigins(dependencies);
	}

    
	/**
	 * This method is here to prevent indirections from requiring
	 * table instantiation.
	 *
	 * @param requirement one of the feature constants of Provider
	 */
	public void require(int requirement) {
	  // Code 2 is dropped only for single binding; all other requirements always reach the provider.
	  if (requirement != Provider.RESET || !m_isSingleBinding) {
		  m_provider.require(requirement);
		}
	}

  public boolean isVarying() {
    return m_provider.isVarying();
  }

	// REFINABLE

	public final MetaReferenceSet getIncluded() {
    // in a binding for statement we can pass along requests to the target
    return (m_provider.isRefinable()) ? ((Refinable)m_provider).getIncluded() : INCLUDE_ALL;
	}

 	public final ChildReference direct(XQueryExpression lexicalForm, int wantsFlags, int forbidsFlags, MetaReferenceSet included, int discretion) {
		assert(m_provider instanceof Refinable) : "Indirect::direct(): m_provider is not refinable.";

	  // setParent records this indirection as the parent of the child reference built by the
	  // wrapped provider.
	  ChildReference requester = ((Refinable)m_provider).direct(lexicalForm, wantsFlags, forbidsFlags, included, discretion);
		requester.setParent(this);
		return requester;
	}

 	public final void reference(ByteCodeOutputStream out, CompilerCache cache) {
	  assert(m_provider instanceof Refinable) : "Indirect::reference(): m_provider is not refinable.";

		((Refinable)m_provider).reference(out, cache);
	}


	public final Refinable getParent() {
	  return (m_provider.isRefinable()) ? ((Refinable)m_provider).getParent() : null;
	}


	public boolean isChildReference() {
		return false;
	}


	// CACHED

	public final int getIndex(boolean permanentOnly) {
	  // The Cached methods cast the wrapped provider to Cached, so callers use them only when
	  // isCached() is true; the assertions check this only when assertions are enabled.
	  assert(isCached()) : "Indirect::getIndex(): indirect does not point to cached data.";
		return ((Cached)m_provider).getIndex(permanentOnly);
	}

		
	public final void resetChildren(ByteCodeOutputStream out, CompilerCache cache) {
	  assert(isCached()) : "Indirect::resetChildren(): indirect does not point to cached data.";
	  ((Cached)m_provider).resetChildren(out,cache);
	}


	public final boolean isTransient() {
	  assert(isCached()) : "Indirect::isTransient(): indirect does not point to cached data.";
    return ((Cached)m_provider).isTransient();
	}
	
	
	public void virtualSequence(CacheReference requester, ByteCodeOutputStream out, CompilerCache cache) {
	  assert(isCached()) : "Indirect::setTransient(): indirect does not point to cached data.";
	  ((Cached)m_provider).virtualSequence(requester,out,cache);
	}

	
  public final boolean layerOver(Restrict restrictor) {
    return ((Cached)m_provider).layerOver(restrictor);
  }
  
  
	public final CacheProvider getOriginator() {
		return ((Cached)m_provider).getOriginator();
	}
	
	
	/**
	 * With unmodifiedOnly, the wrapped provider is swapped for its cached form and this
	 * indirection is returned; otherwise the cached form is returned and the field is unchanged. A
	 * non-cached provider gives back this.
	 */
	public final Provider getCached(boolean unmodifiedOnly, Provider tryHarder) {
    Provider cached = this;
    
		if (m_provider.isCached()) {
			if (unmodifiedOnly)
			  m_provider = ((Cached)m_provider).getCached(false, null);
			else
        cached = ((Cached)m_provider).getCached(false, null);
		}

		return cached;
	}


	public final void unreference(CacheReference originator) {
		if (m_provider.isCached())
			((Cached)m_provider).unreference(originator);
	}


  public boolean isLet() {
    return ((Cached)m_provider).isLet();
  }


	public boolean isBound() {
   // A cached wrapped provider always counts as unbound, whatever its own isBound answers.
   return !m_provider.isCached() && m_provider.isBound();
	}


  /**
   * isExactlyOne and isSingleBinding both report the binding mode fixed in the constructor.
   */
  public boolean isExactlyOne() {
    return m_isSingleBinding;
  }


  /**
   * we share with the thing we point to
   */
  public Counter getPathCounter() {
    // A path counter set on this step takes priority; only when none is set is the wrapped
    // provider's counter shared.
    Counter ourPath = super.getPathCounter();
    
    if (ourPath == null)
      ourPath = m_provider.getPathCounter();
      
    return ourPath;
  }


  public boolean isRemoved() {
    return ((Cached)m_provider).isRemoved();
  }


  public final Cached checkExisting(boolean wantsClone, MetaReferenceSet having, int possession) {
    return ((Cached)m_provider).checkExisting(wantsClone, having, possession);
  }

    
	// VIRTUAL
    
    public void target(int fieldIndex) {
	        ((Virtual)m_provider).target(fieldIndex);
    }

    public void reference(int fieldIndex, ByteCodeOutputStream out, CompilerCache compilerCache) {
	        ((Virtual)m_provider).reference(fieldIndex, out, compilerCache);
    }



	  //RELATIONAL

	  public int getInputMode() {
	    return m_provider.getInputMode();
	  }

	  public boolean isSingleBinding() {
	  	return m_isSingleBinding;
	  }
	  
	  /**
	   * getProvider and resolveIndirect return the wrapped provider's getActual result rather than
	   * the field itself.
	   */
	  public final Provider getProvider() {
	  	return m_provider.getActual();
	  }

	  public Provider resolveIndirect() {
	  	return getProvider();
	  }
  }
