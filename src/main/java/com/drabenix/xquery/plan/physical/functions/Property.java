/*
 * Compiles a provider that reads one named, typed property from a source sequence, performing the
 * lookup only on the first pass and then handing control to the source provider. A boolean local
 * records whether the lookup has run, and the property descriptor is fetched once in the preamble.
 * resetProvider clears the flag so the next pass looks the property up again. The value sits in a
 * local typed by the property's basic type, which both push and the end of render load.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.SequenceProperty;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Property
    extends AbstractProvider
{
    private final Provider m_provider;
    private final SequenceProperty m_property;

    /**
     * Pass flag: zero until the first lookup of the current pass has run.
     */
    private VarReference m_passVar;
    private VarReference m_resultVar;
    private VarReference m_propertyVar;
    
    public Property(XQueryExpression context, Provider source, QName propertyName, ItemType propertyType)
    {
        super(context);

        // The source must be a sequence, not a single value.
        assert(!source.isSingleton());

        m_provider = source;
        m_property = new SequenceProperty(propertyName, propertyType);
    }

    public final char getDisposition()
    {
        return 'P';
    }

    public void render(QNameTable names, OutputSequence output, int depth)
        throws TLException
    {
        output.storeElement(
            0, Physical.NAMESPACE_PREFIX, names.get("http://plan.example/xquery/physical-plan", "property"), depth, null, true);

        // The name is written in Clark form and the type as text, both as attributes of the plan
        // element.
        output.storeAttribute(
            1, null, names.get(null, "name"), getPropertyName().getClarkForm(), depth + 1, null, null, true);
        output.storeAttribute(
            2, null, names.get(null, "type"), getPropertyType().toString(BaseContext.getContext(), null), depth + 1, null, null, true);
    }

    public final short getStackUsage()
    {
        return 0;
    }

    public final short getStackNetUsage()
    {
        return -1;
    }

    public final void setup(CompilerCache cache)
    {
        // setup must run before preamble and render, since both use these locals.
        m_passVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        m_resultVar = VarReference.create(m_property.getType().getBasicType(), cache);
        m_propertyVar = VarReference.create(Utility.QNAME, cache);
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream o)
    {
        // preambleImpl is final, so subclasses overriding preamble can still reuse it.
        return preambleImpl(cache, o);
    }

    public final ByteCodeOutputStream preambleImpl(CompilerCache cache, ByteCodeOutputStream o)
    {
        // bool m_pass = FALSE;
        o.push(false);
        o.store(m_passVar);

        // m_property = InputSequenceProperties.getProperty(<property id>)
        o.push(m_property.getName().getUniqueId());
        // The descriptor is looked up by the unique id of the property name, once per preamble.
        o.invoke(InputSequenceProperties.GET_PROPERTY);
        o.store(m_propertyVar);

        return o;
    }

    public final ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream o)
    {
        cache.addInitializer(this);
        
        // if (!m_pass)
        o.load(m_passVar);
        // Once the flag is nonzero, control skips the whole first-pass block.
        int fixup = o.ifNotEqualToZero();
        {
            // m_pass = TRUE;
            o.increment(m_passVar, 1);
            o.pop();

            // sequence.getProperty(m_property);
            o.load(m_resultVar);
            // dup2 copies the top two stack slots so the originals survive the getProperty call.
            o.dup2();
            o.load(m_propertyVar);
            o.invoke(InputSequence.GET_PROPERTY);

            // handle the result
            handleResult(cache, o);
            
            // jump, then hand control to the provider
            o.write(ByteCode.GOTO);
            m_provider.takeControl(o);
        }
        o.land(fixup);

        // On later passes the value under the top is dropped and the top one is tested; zero
        // raises xq-dynamic-00013.
        o.swap();
        o.pop();
        fixup = o.ifEqualToZero();
        {
            exception("xq-dynamic-00013", cache, o, getLexicalForm(), m_provider);
        }
        o.land(fixup);

        o.load(m_resultVar);
        
        return o;
    }

    public final int getType()
    {
        return m_property.getType().getBasicType();
    }

    /**
     * The provider yields one property value even though its source is a sequence.
     */
    public final boolean isSingleton()
    {
        return true;
    }

    public Provider resolveIndirect()
    {
        return m_provider.resolveIndirect();
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream o)
    {
        o.load(m_resultVar);
    }

    public void resetProvider(CompilerCache cache, ByteCodeOutputStream o)
    {
        // Clearing the flag makes the next pass repeat the lookup.
        o.push(false);
        o.store(m_passVar);
    }

    public final Provider getProvider()
    {
        return m_provider;
    }

    public final SequenceProperty getProperty()
    {
        return m_property;
    }

    public final QName getPropertyName()
    {
        return m_property.getName();
    }

    public final ItemType getPropertyType()
    {
        return m_property.getType();
    }
    
    public final void pushProperty(CompilerCache cache, ByteCodeOutputStream o)
    {
        o.load(m_propertyVar);
    }

    protected void handleResult(CompilerCache cache, ByteCodeOutputStream o)
    {
        // By default the two words left by the lookup are discarded; subclasses override this to
        // use them.
        o.pop2();
    }
}
