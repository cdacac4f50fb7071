/*
 * Lets several consumers draw from one wrapped provider. indirect() checks the wrapped provider's
 * input mode against the requested mode. A compatible request gets an Indirect over this decorator
 * itself. Any other request gets an Indirect over an additional provider, built by
 * createAdditionalProvider, cached per mode in m_providers and listed in m_providersToBeRendered.
 * render() restarts the wrapped provider and then installs and restarts each listed extra. Extras
 * are only emitted if the indirect() calls happen before render().
 */
package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.helper.AbstractProviderDecorator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets several indirect references share one underlying provider.
 */
public class MultiReference extends AbstractProviderDecorator {
   
   /** Additional providers indexed by input mode. */
   private Provider[] m_providers;
   
   /** List of the additional providers rendered along with this one. */
   private List<Provider> m_providersToBeRendered;
   
   /**
    * Singletons are rejected by assertion, and the wrapped provider must support RESET because
    * render, restart and reset all restart it.
    */
   public MultiReference(Provider provider) {
      super(provider);
      assert !provider.isSingleton() : "MultiReference(): not designed to work with singletons.";
      provider.require (Provider.RESET);
   }

   private static final CharArrayReference LOCAL_NAME = new CharString("multi-reference");

   public final void render(QNameTable qnames, OutputSequence output, int depth)
      throws TLException {
      int index = 1;
      
      output.storeElement(
         index, Physical.NAMESPACE_PREFIX, 
         qnames.get (Physical.NAMESPACE_URI, LOCAL_NAME), 
         depth, 
         null,
         true);
      
      output.storeAttribute(
         ++index,
         null   /* no prefix */, 
         qnames.get (null, "id"), 
         new XSInteger (hashCode()),
         depth + 1, 
         null, 
         null, 
         true);
      
      // has-indirects becomes true once createAdditionalProvider has run, because that is the only
      // place m_providers is allocated.
      output.storeAttribute(
         ++index,
         null   /* no prefix */, 
         qnames.get (null, "has-indirects"), 
         XSBoolean.getBoolean (m_providers != null),
         depth + 1, 
         null, 
         null, 
         true);
   }
   
   public final short getStackUsage() {
      /**
       * Require provider to produce a node reference, so that stack usage
       * is solely determined by the provider.
       */
      return 0;
   }
   
   public final short getStackNetUsage() {
      return -2;
   }

   /**
    * The two words the base restart leaves are discarded with POP2 before the extras are emitted.
    */
   public ByteCodeOutputStream render(CompilerCache cc, ByteCodeOutputStream bcos) {
      getProvider().restart(cc, bcos);
      bcos.write (ByteCode.POP2);
      
      /**
       * Render all of the additional providers installed.
       */
      if (m_providersToBeRendered != null) {
         for (Provider provider: m_providersToBeRendered) {
            if (provider.isRefinable() && ((Refinable) provider).isChildReference()) {
               ((ChildReference) provider).passEmpty (true);
            }
            // For each extra, the installed value is dropped with POP2 and the provider is
            // restarted, which relies on the RESET requirement set when it was created.
            provider.install(cc, bcos);
            
            /**
             * Discard the installed value and restart the provider.
             */
            bcos.write (ByteCode.POP2);
            provider.restart(cc, bcos);
         }
      }

      return bcos;
   }
   
   /**
    * Only the wrapped provider is restarted here; the additional providers are not touched.
    */
   public final void reset(CompilerCache cc, ByteCodeOutputStream bcos) {
      /**
       * Reset by restarting the underlying provider.
       */
      restart (cc, bcos);
   }

   /**
    * {@inheritDoc}
    */
   public final Provider indirect (final XQueryExpression source,
                              final int require,
                              final int type,
                              final boolean distinctProtect) {
      // Modes missing from the switch (for example 2) never share, so every request on them gets
      // an additional provider. Example: input mode 8 with require 1 shares, while input mode 8
      // with require 4 does not.
      boolean sharedState = false;
      
      /**
       * Decide by input mode whether the requested mode can share this provider's state.
       */
      switch (getInputMode()) {
      case 0:
         if ((require == 4) || (require == 0) || (require == 7)) {
            sharedState = true;
         }
         break;
      case 1:
         if ((require == 4) || (require == 0)) {
            sharedState = true;
         }
         break;
      case 3:
      case 5:
      case 6:
      case 10:
         if ((require == getInputMode()) || (require == 1) || (require == 0)
            || (require == 8) || (require == 4)) {
            sharedState = true;
         }
         break;
      // Input mode 4 serving require 0 is the only case that changes the wrapped provider, which
      // is asked to STORE_ALL.
      case 4:
         if (require == 0) {
            sharedState = true;
            getProvider().require(Provider.STORE_ALL);
         } else if (require == 4) {
            sharedState = true;
         }
         break;
      case 7:
         if ((require == 4) || (require == 0)) {
            sharedState = true;
         }
         break;
      case 8:
         if ((require == 1) || (require == 8)) {
            sharedState = true;
         }
         break;
      case 9:
         if (require == getInputMode()) {
            sharedState = true;
         }
         break;
      }
      
      /**
       * Share this provider when possible, otherwise use an additional one.
       */
      
      Provider provider;
      
      // In both branches the result is an Indirect; only its target differs, this decorator or a
      // possibly cached extra.
      if (sharedState) {
         provider = new Indirect(
            source, this, distinctProtect);
      } else {
         provider = new Indirect(
            source, 
            createAdditionalProvider(require, distinctProtect), 
            distinctProtect);
      }
      
      return provider;
   }

   /**
    * {@inheritDoc}
    */
   public final Provider getBase() {
      // Callers get this decorator as the base, not the wrapped provider.
      return this;
   }

   /**
    * For the interface contract.
    * 
    * @return false
    */
   public final boolean isPositionRelative() {
      return false;
   }

   public final void restart(CompilerCache cc, ByteCodeOutputStream bcos) {
      getProvider().restart(cc, bcos);    
   }

   /**
    * Returns the additional provider for the given input mode, creating
    * and registering it for related modes when needed.
    * 
    * @param require input mode
    * @param distinctProtect
    * @return the additional provider
    */
   private Provider createAdditionalProvider (
      int require,
      boolean distinctProtect) {
      
      // On the first call the array is fresh, so the cache lookup happens only on later calls.
      // There are 16 slots indexed directly by require, so require must lie in 0..15.
      if (m_providers == null) {
         m_providers = new Provider[16];
         m_providersToBeRendered = new ArrayList<Provider>();
      } else {
         if (m_providers[require] != null) {
            return m_providers[require];
         }
      }
      
      // The extra is built by the wrapped provider's own indirect, using its lexical form and this
      // decorator's type.
      final Provider candidate = getProvider().indirect(
         getProvider().getLexicalForm(), require, getType(), distinctProtect);
      
      /**
       * Map the require variable.
       */
      switch (require) {
      // One candidate fills the slots of all modes it can serve. For example, require 7 fills
      // slots 4, 0 and 7, and require 3 fills slots 3, 8, 1, 0 and 4. A later default-case call
      // overwrites slots 0, 1, 4 and 8, so later lookups of those modes get the newest candidate.
      case 0:
      case 7:
        m_providers[4] = candidate;
        m_providers[0] = candidate;
        m_providers[7] = candidate;
        break;
      case 1:
      case 8:
         m_providers[8] = candidate;
         m_providers[1] = candidate;
         break;
      case 9:
         m_providers[require] = candidate;
         break;
      default:
         m_providers[require] = candidate;
         m_providers[8] = candidate;
         m_providers[1] = candidate;
         m_providers[0] = candidate;
         m_providers[4] = candidate;
      }
      
      /**
       * Ensure provider rendered in the method.
       */
      m_providersToBeRendered.add (candidate);
      
      // Each extra is appended once, since cache hits return early, and it must support RESET
      // because render restarts it after install.
      candidate.require(Provider.RESET);
      
      return candidate;
   }
}
