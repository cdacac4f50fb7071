/*
 * Collects bytes in a chain of fixed-size ByteArray blocks, appending at the tail and handing
 * blocks back from the tail toward the head; count tracks the bytes still held.
 */
package com.drabenix.xquery.io;

class ByteChain {
    ByteArray last=new ByteArray();
    int count;

    public ByteChain() {
    }

    public void addByte(byte b) {
	last=last.setByte(b);
	count++;
    }

    public void addBytes(byte[] bytes) {
	 for (int i=0;i<bytes.length;i++)
	     last=last.setByte(bytes[i]);
	 count+=bytes.length;
    }
    
    public void addBytes (byte [] bytes, int bytesRead)
    {
			 for (int i=0;i<bytesRead;i++)
			 {
			 	 last=last.setByte(bytes[i]);
		   }			 	
			 count += bytesRead;
    }

    /**
     * Returns blocks newest first, and a partly filled block comes back trimmed to its used
     * length.
     */
    public byte[] getLastByteSubArray() {
  	if (last==null)
  	    return null;
  	byte[] tmpBytes=last.getByteArray();
  	last=last.previous;
		count-= tmpBytes.length;
  	return tmpBytes;
    }
    

    public int getCount() {
    	return count;
    }
    
}
