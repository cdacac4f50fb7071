/*
 * Compiles a call that tests the xml:lang of a node, in stages that share one annotation on the
 * argument list. getBase finds the node to test: the second argument, or the implicit context when
 * there is only one argument. It collects that node, its schema ancestors and the xml:lang
 * attributes on them, and stores these as a MetaData annotation. simplify turns the call into
 * constant false when the attribute set is empty. translateArgs and translate build the physical
 * Lang provider, and translate reads the annotation without a null check, so getBase must run
 * first.
 */
package com.drabenix.xquery.compile.functions.nodes;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.Annotation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Lang;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.ArgumentCheck;
import com.drabenix.xquery.plan.physical.sequence.EmptyProvider;

import java.util.Iterator;

import javax.xml.XMLConstants;

public class FNLang implements Decorator, Simplifier, Transformer
{
   private static final FNLang INSTANCE = new FNLang();

   private FNLang()
   {
   }

   /**
    * Always returns null. Its real output is the MetaData annotation attached to args, or a static
    * error when there is no node to test.
    */
   public MetaReferenceSet getBase(ArgumentList args) throws TLException
   {
      final MetaReferenceSet targets;
      // With one argument the node comes from the implicit context; with two, the second
      // argument's metadata describes it.
      if (args.getCount() == 1)
      {
         targets = args.getImplicitContext();
      }
      else
      {
         targets = args.argumentAt(1).getMetaInfo();
      }
      // A null set means there is no context node, so a static error is reported and no annotation
      // is attached.
      if (targets == null)
      {
         final StaticContext staticContext = StaticContext.getInstance();
         staticContext.error(StaticException.noImplicitContext(args.getOwner().getLexicalValue().toString()));
         return null;
      }
      final MetaReferenceSet defaultBase = new MetaReferenceSet(targets);
      // Built from defaultBase before the ancestor loop runs, so it starts with the target nodes
      // and then gains the xml:lang attribute references.
      final MetaReferenceSet definitiveBase = new MetaReferenceSet(defaultBase);
      QueryRuntime rt = (QueryRuntime) StaticContext.getInstance();
      final QName xmlLangQName = rt.getNameTable().get(XMLConstants.XML_NS_URI, "lang");

      final SchemaDefinition schema = targets.getSchemaDefinition();
      final SchemaIterator iter = new SchemaIterator();
      // One iterator serves every lookup: each lookup fills it, reset rewinds it for reading, and
      // clear empties it before the next target.
      iter.target(schema);

      // add every ancestor of each target node
      for (final Iterator it = targets.iterator(); it.hasNext();)
      {
         MetaReference target = (MetaReference) it.next();
         schema.getAncestorNodes(iter, SchemaDefinition.ANY, null, target.getMetaNode(), true);
         iter.reset();
         for (MetaNode parent = iter.next(); parent != null; parent = iter.next())
         {
            defaultBase.add(new MetaReference(target, parent));
         }
         iter.clear();
      }

      // add the xml:lang attributes found on those nodes
      for (final Iterator it = defaultBase.iterator(); it.hasNext();)
      {
         MetaReference target = (MetaReference) it.next();
         // Looks for xml:lang on every collected node, target or ancestor, so a language declared
         // higher up the tree is still found.
         schema.getAttributeNodes(iter, xmlLangQName, null, target.getMetaNode());
         iter.reset();
         for (MetaNode parent = iter.next(); parent != null; parent = iter.next())
         {
            definitiveBase.add(new MetaReference(target, parent));
         }
         iter.clear();
      }

      // simplify reads the attribute set, and translate passes both sets to Lang.
      args.annotate(new MetaData(defaultBase, definitiveBase));

      return null;
   }

   public Sequence simplify(ArgumentList args) throws TLException
   {
      // No annotation means getBase reported an error or has not run, and the call is left
      // unchanged.
      final MetaData meta = (MetaData) args.getAnnotation();
      if (meta != null)
      {
         if (meta.m_xmlLang.isEmpty())
         {
            return FNFalse.FALSE;
         }
      }
      return null;
   }

   /**
    * Returns the string argument and then the node provider, which translate relies on as
    * params[0] and params[1].
    */
   public Provider[] translateArgs(final ExecutionPlan plan, final ArgumentList args, SequenceType[] params, SequenceType result, Provider hint) throws TLException
   {
      final XQueryExpression functionName = args.getOwner().getLexicalValue();
      final Sequence seq = args.argumentAt(0);
      final Provider s = seq.translate(plan, hint);
      final Argument s2 = new Argument(functionName, s.getLexicalForm(), s, BaseAtomicType.XS_STRING, -3, seq.inputMode(false));
      plan.add(s2);

      final Provider c2;
      if (args.getCount() > 1)
      {
         final Sequence context = args.argumentAt(1);
         final Provider context2 = context.translate(plan, hint);
         c2 = new ArgumentCheck(args.getOwner().getLexicalValue(), context.getLexicalValue(), context2, ImmutableSequenceType.ONE_NODE, false, false);
      }
      else
      {
         // Without a second argument the tested node comes from hint, wrapped by indirect; if
         // there is no hint, an EmptyProvider fills the slot.
         if (hint != null)
         {
            c2 = hint.indirect(hint.getLexicalForm(), 4, hint.getType(), true);
         }
         else
         {
            c2 = new EmptyProvider();
         }
      }
      plan.add(c2);
      return new Provider[]{s2, c2};
   }

   public Provider translate(final ExecutionPlan plan, final ArgumentList args, Provider[] params, SequenceType result, Provider hint) throws TLException
   {
      final MetaData meta = (MetaData) args.getAnnotation();
      // The cast needs every provider that translateArgs can put in the second slot to implement
      // Refinable.
      final Lang p2 = new Lang(args.getOwner().getLexicalValue(), (Refinable) params[1], params[0], meta.m_reverse, meta.m_xmlLang);
      plan.add(p2);
      return p2;
   }

   public static FNLang getInstance()
   {
      return INSTANCE;
   }

   private static final class MetaData implements Annotation
   {
      private MetaData(MetaReferenceSet r, MetaReferenceSet l)
      {
         m_reverse = r;
         m_xmlLang = l;
      }

      /**
       * Returns the same instance rather than a copy, so the two sets are shared.
       */
      public Annotation copy(QueryRuntime rt)
      {
         return this;
      }

      private final MetaReferenceSet m_reverse;
      private final MetaReferenceSet m_xmlLang;
   }
}
