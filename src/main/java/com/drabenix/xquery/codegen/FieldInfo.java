/*
 * Describes a public field for use as a constant. It keeps the owning ClassInfo and the field
 * name. At construction it builds the field's type descriptor by reflection, wrapping reference
 * types as "L" + internal name + ";". ConstantPool.addFieldRef reads the owner, name and
 * descriptor to build a field reference.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.UnsyncStringBuffer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldInfo extends ConstantInfo
{
    private final ClassInfo m_owner;
    private final String m_name;                         
    private final CharSequence m_descriptor;

    public FieldInfo(ClassInfo owner, String name, boolean isStatic) 
    {
        m_owner = owner;
        m_name = name;
        m_descriptor = buildDescriptor(owner.fetchClass(), name, isStatic);
    }
    
    public final ClassInfo getOwner() { return m_owner; }

    public final String getName() { return m_name; }

    public final CharSequence getDescriptor() { return m_descriptor; }
    
    private static CharSequence buildDescriptor(Class owner, String name, boolean isStatic)
    {
        try {

            // getField finds only public fields, inherited ones included. Otherwise it throws, and
            // the catch leads to a null descriptor.
            final Field field = owner.getField(name);
            UnsyncStringBuffer buffer = new UnsyncStringBuffer(); 
            Class type = field.getType();
            boolean primitive = type.isPrimitive();  
            
            assert (Modifier.isStatic(field.getModifiers()) == isStatic) : "FieldInfo::buildDescriptor(): static flag mismatch.";
            
            if (!primitive) buffer.append('L');
            CodeGenerator.internalizeClassName(buffer, type);
            if (!primitive) buffer.append(';');
     
            return buffer;
        }
        catch (Throwable t) {
            
            assert false : "FieldInfo::buildDescriptor(): an error occurred: " + t.getMessage();
        }
        
        // Reached only when reflection fails. With assertions enabled, the assert in the catch
        // throws first.
        return null;
    }
}
