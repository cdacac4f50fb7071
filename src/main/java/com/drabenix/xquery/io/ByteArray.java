package com.drabenix.xquery.io;

/**
 * Doubly linked 64-byte block used by ByteChain.
 */
class ByteArray {
    static final int MAX=64;
    ByteArray previous=null;
    ByteArray next=null;
    byte[] bytes;
    int current=0;

    public ByteArray() {
	bytes=new byte[MAX];
    }

    public ByteArray setByte(byte b) {
	if (current<MAX) {
	    bytes[current++]=b;
	    return this;
	} else { // >= MAX
	    // A full block starts a new block linked after it; the caller must keep the returned block
	    // as the new tail.
	    next=new ByteArray();
	    next.previous=this;
	    return next.setByte(b);
	}
    }

    public byte[] getByteArray() {
	// A partial block is trimmed to a copy of its used bytes; a full block returns its own array.
	if (current<MAX) { // Not full, so we allocate a dummy 
			   // and copy the used portion
	    byte[] tmpBytes=new byte[current];
	    System.arraycopy(bytes,0,tmpBytes,0,current);
	    return tmpBytes;
	} else {
	    return bytes;
	}
    }
}
