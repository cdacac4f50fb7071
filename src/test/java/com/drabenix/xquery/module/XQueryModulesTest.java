/*
 * Registers the math module's singleton in the static XQueryModules registry. It checks that
 * lookup by a String or a CharString namespace returns that same instance, and that an unknown
 * namespace gives null. It then checks that the power function's descriptor gives its method name,
 * class, parameters and the module description.
 */
package com.drabenix.xquery.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drabenix.util.CharString;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.module.builtin.math.MathFunctions;

import org.junit.jupiter.api.Test;

class XQueryModulesTest {

    @Test
    void aModuleIsFoundByItsNamespaceWithTheFunctionsOfItsDescriptor() throws Exception {
        final XQueryModule math = MathFunctions.getInstance();
        XQueryModules.register(math);

        assertSame(math, XQueryModules.getModule("xquery:modules:math"));
        assertSame(math, XQueryModules.getModule(new CharString("xquery:modules:math")));
        assertNull(XQueryModules.getModule("xquery:modules:none"));

        final FunctionDescriptor power = math.getFunction(new CharString("power"));
        // The implementation is the method name as text, and the implementor is the class that
        // holds it.
        assertEquals("power", power.getImplementation());
        assertSame(MathFunctions.class, power.getImplementor());
        // signatures[0] is the first signature, and its entries are the parameters: power takes
        // two, the second aliased exponent.
        assertEquals(2, power.getSignatures()[0].length);
        assertEquals("exponent", power.getSignatures()[0][1].getAlias().toString());
        assertEquals("Scientific math functions over xs:double.", math.getDescription().toString());
    }
}
