/*
 * A plan step that does nothing at run time: it emits no bytecode and uses no stack, and it shows
 * up only as a nop element in a rendered plan.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

public class NOP extends AbstractPhysicalStep
{
    @Override
    public void render(QNameTable nameTable, OutputSequence outputSequence,int depth ) throws TLException
    {
        XSInteger  hashCode = new XSInteger();
        QName nop, id;
        
        nop  = nameTable.get( "http://www.vendor.example/xquery/physical-plan", "nop" );
        id   = nameTable.get( null, "id" );
      
        outputSequence.storeElement( 1, Physical.NAMESPACE_PREFIX,nop, depth,null,true);
        
        // output the hashCode as the step's id
        hashCode.attachInteger(this.hashCode());
        // The id attribute is what tells separate nop elements apart in one rendered plan.
        outputSequence.storeAttribute(2, null, id, hashCode,depth + 1,null,null,true);
    }

    @Override
    protected ByteCodeOutputStream render( CompilerCache cache, ByteCodeOutputStream stream )
    {
        // Emits nothing and returns the stream unchanged, which matches the zero stack usage
        // below.
        return stream;
    }

	public short getStackUsage() {
		return 0;
	}

	public short getStackNetUsage() {
		return 0;
	}

	@Override
	public char getDisposition()
	{
		return '0';
	}

}
