package com.drabenix.xquery.codegen;

public class ConstructorInfo extends MethodInfo
{
    /**
     * Creates a constructor with no arguments.
     * @param classInfo A reference to the owning class.
     */
    public ConstructorInfo(ClassInfo classInfo)
    {
        super(classInfo, ByteCode.INIT, NO_ARGUMENTS);
        // The check runs only when assertions are enabled. Without it, a missing public
        // constructor goes unnoticed here.
        assert (exists(classInfo.fetchClass(), NO_ARGUMENTS)) : "ConstructorInfo(): constructor does not exist.";
    }
    
    /**
     * Creates a constructor with one argument.
     * @param classInfo A reference to the owning class.
     * @param argType The Class of the constructor's sole argument.
     */
    public ConstructorInfo(ClassInfo classInfo, Class argType)
    {
        super(classInfo, ByteCode.INIT, new Class[] { argType });
        assert (exists(classInfo.fetchClass(), new Class[] { argType })) : "ConstructorInfo(): constructor does not exist.";
    }
    
    /**
     * Creates a constructor with several possible arguments.
     * @param classInfo A reference to the owning class.
     * @param argTypes An array of Class objects representing the constructor's arguments.
     */
    public ConstructorInfo(ClassInfo classInfo, Class[] argTypes)
    {
        super(classInfo, ByteCode.INIT, argTypes);
        assert (exists(classInfo.fetchClass(), argTypes)) : "ConstructorInfo(): constructor does not exist.";
    }
    
    /**
     * Reports back information about this entity.
     * @return True if this is a constructor object.
     */
    public final boolean isConstructor() { return true; }
    
    /**
     * Validates that a constructor exists for the class object provided.
     * @return True if the constructor actually exists, false otherwise.
     */
    private static final boolean exists(Class classObject, Class[] args)
    {
        try {
            // getConstructor finds public constructors only. Any failure, including a missing or
            // non-public one, counts as not existing.
            return (classObject.getConstructor(args) != null);
        }
        catch (Throwable t) {
            return false;
        }
    }
}
