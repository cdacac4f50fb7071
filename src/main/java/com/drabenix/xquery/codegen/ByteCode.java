/*
 * Names the constants a class-file writer needs: one byte per JVM instruction opcode, the special
 * method names of constructors and static initializers, the single-character type codes of
 * descriptors, and the descriptor of a method with no parameters that returns void. Fields of an
 * interface are implicitly public static final, so implementing code can use them as plain names.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharString;

public interface ByteCode {

  /**
   * Java bytes are signed, so each value is written in hex and cast; codes from 0x80 up become
   * negative, for example RETURN at 0xb1 (177) is stored as -79 and must be masked with 0xff when
   * read back as an unsigned opcode.
   */
  byte NOP = (byte) 0x00;
  byte ACONST_NULL = (byte) 0x01;
  byte ICONST_M1 = (byte) 0x02;
  byte ICONST_0 = (byte) 0x03;
  byte ICONST_1 = (byte) 0x04;
  byte ICONST_2 = (byte) 0x05;
  byte ICONST_3 = (byte) 0x06;
  byte ICONST_4 = (byte) 0x07;
  byte ICONST_5 = (byte) 0x08;
  byte LCONST_0 = (byte) 0x09;
  byte LCONST_1 = (byte) 0x0a;
  byte FCONST_0 = (byte) 0x0b;
  byte FCONST_1 = (byte) 0x0c;
  byte FCONST_2 = (byte) 0x0d;
  byte DCONST_0 = (byte) 0x0e;
  byte DCONST_1 = (byte) 0x0f;
  /**
   * BIPUSH is followed by one signed byte and SIPUSH by a signed 16-bit value; LDC takes a
   * one-byte constant-pool index, while LDC_W and LDC2_W take two bytes, LDC2_W being the form for
   * long and double constants.
   */
  byte BIPUSH = (byte) 0x10;
  byte SIPUSH = (byte) 0x11;
  byte LDC = (byte) 0x12;
  byte LDC_W = (byte) 0x13;
  byte LDC2_W = (byte) 0x14;
  /**
   * These forms take the local-variable slot as a following byte; the _0 to _3 forms below encode
   * the slot in the opcode itself and save that byte. A long or double fills two slots, so one
   * stored at slot 2 leaves slot 4 as the next free one.
   */
  byte ILOAD = (byte) 0x15;
  byte LLOAD = (byte) 0x16;
  byte FLOAD = (byte) 0x17;
  byte DLOAD = (byte) 0x18;
  byte ALOAD = (byte) 0x19;
  byte ILOAD_0 = (byte) 0x1a;
  byte ILOAD_1 = (byte) 0x1b;
  byte ILOAD_2 = (byte) 0x1c;
  byte ILOAD_3 = (byte) 0x1d;
  byte LLOAD_0 = (byte) 0x1e;
  byte LLOAD_1 = (byte) 0x1f;
  byte LLOAD_2 = (byte) 0x20;
  byte LLOAD_3 = (byte) 0x21;
  byte FLOAD_0 = (byte) 0x22;
  byte FLOAD_1 = (byte) 0x23;
  byte FLOAD_2 = (byte) 0x24;
  byte FLOAD_3 = (byte) 0x25;
  byte DLOAD_0 = (byte) 0x26;
  byte DLOAD_1 = (byte) 0x27;
  byte DLOAD_2 = (byte) 0x28;
  byte DLOAD_3 = (byte) 0x29;
  byte ALOAD_0 = (byte) 0x2a;
  byte ALOAD_1 = (byte) 0x2b;
  byte ALOAD_2 = (byte) 0x2c;
  byte ALOAD_3 = (byte) 0x2d;
  byte IALOAD = (byte) 0x2e;
  byte LALOAD = (byte) 0x2f;
  byte FALOAD = (byte) 0x30;
  byte DALOAD = (byte) 0x31;
  byte AALOAD = (byte) 0x32;
  byte BALOAD = (byte) 0x33;
  byte CALOAD = (byte) 0x34;
  byte SALOAD = (byte) 0x35;
  byte ISTORE = (byte) 0x36;
  byte LSTORE = (byte) 0x37;
  byte FSTORE = (byte) 0x38;
  byte DSTORE = (byte) 0x39;
  byte ASTORE = (byte) 0x3a;
  byte ISTORE_0 = (byte) 0x3b;
  byte ISTORE_1 = (byte) 0x3c;
  byte ISTORE_2 = (byte) 0x3d;
  byte ISTORE_3 = (byte) 0x3e;
  byte LSTORE_0 = (byte) 0x3f;
  byte LSTORE_1 = (byte) 0x40;
  byte LSTORE_2 = (byte) 0x41;
  byte LSTORE_3 = (byte) 0x42;
  byte FSTORE_0 = (byte) 0x43;
  byte FSTORE_1 = (byte) 0x44;
  byte FSTORE_2 = (byte) 0x45;
  byte FSTORE_3 = (byte) 0x46;
  byte DSTORE_0 = (byte) 0x47;
  byte DSTORE_1 = (byte) 0x48;
  byte DSTORE_2 = (byte) 0x49;
  byte DSTORE_3 = (byte) 0x4a;
  byte ASTORE_0 = (byte) 0x4b;
  byte ASTORE_1 = (byte) 0x4c;
  byte ASTORE_2 = (byte) 0x4d;
  byte ASTORE_3 = (byte) 0x4e;
  byte IASTORE = (byte) 0x4f;
  byte LASTORE = (byte) 0x50;
  byte FASTORE = (byte) 0x51;
  byte DASTORE = (byte) 0x52;
  byte AASTORE = (byte) 0x53;
  byte BASTORE = (byte) 0x54;
  byte CASTORE = (byte) 0x55;
  byte SASTORE = (byte) 0x56;
  /**
   * POP2, DUP2 and the DUP2_X forms act on two stack words, which is either two int-sized values
   * or one long or double.
   */
  byte POP = (byte) 0x57;
  byte POP2 = (byte) 0x58;
  byte DUP = (byte) 0x59;
  byte DUP_X1 = (byte) 0x5a;
  byte DUP_X2 = (byte) 0x5b;
  byte DUP2 = (byte) 0x5c;
  byte DUP2_X1 = (byte) 0x5d;
  byte DUP2_X2 = (byte) 0x5e;
  byte SWAP = (byte) 0x5f;
  byte IADD = (byte) 0x60;
  byte LADD = (byte) 0x61;
  byte FADD = (byte) 0x62;
  byte DADD = (byte) 0x63;
  byte ISUB = (byte) 0x64;
  byte LSUB = (byte) 0x65;
  byte FSUB = (byte) 0x66;
  byte DSUB = (byte) 0x67;
  byte IMUL = (byte) 0x68;
  byte LMUL = (byte) 0x69;
  byte FMUL = (byte) 0x6a;
  byte DMUL = (byte) 0x6b;
  byte IDIV = (byte) 0x6c;
  byte LDIV = (byte) 0x6d;
  byte FDIV = (byte) 0x6e;
  byte DDIV = (byte) 0x6f;
  byte IREM = (byte) 0x70;
  byte LREM = (byte) 0x71;
  byte FREM = (byte) 0x72;
  byte DREM = (byte) 0x73;
  byte INEG = (byte) 0x74;
  byte LNEG = (byte) 0x75;
  byte FNEG = (byte) 0x76;
  byte DNEG = (byte) 0x77;
  byte ISHL = (byte) 0x78;
  byte LSHL = (byte) 0x79;
  byte ISHR = (byte) 0x7a;
  byte LSHR = (byte) 0x7b;
  byte IUSHR = (byte) 0x7c;
  byte LUSHR = (byte) 0x7d;
  byte IAND = (byte) 0x7e;
  byte LAND = (byte) 0x7f;
  byte IOR = (byte) 0x80;
  byte LOR = (byte) 0x81;
  byte IXOR = (byte) 0x82;
  byte LXOR = (byte) 0x83;
  /**
   * IINC is followed by a slot byte and a signed byte increment, so it adds -128 to 127 to an int
   * local without touching the operand stack.
   */
  byte IINC = (byte) 0x84;
  byte I2L = (byte) 0x85;
  byte I2F = (byte) 0x86;
  byte I2D = (byte) 0x87;
  byte L2I = (byte) 0x88;
  byte L2F = (byte) 0x89;
  byte L2D = (byte) 0x8a;
  byte F2I = (byte) 0x8b;
  byte F2L = (byte) 0x8c;
  byte F2D = (byte) 0x8d;
  byte D2I = (byte) 0x8e;
  byte D2L = (byte) 0x8f;
  byte D2F = (byte) 0x90;
  byte I2B = (byte) 0x91;
  byte I2C = (byte) 0x92;
  byte I2S = (byte) 0x93;
  /**
   * These push -1, 0 or 1; the L and G variants differ only on NaN, where FCMPL and DCMPL push -1
   * and FCMPG and DCMPG push 1.
   */
  byte LCMP = (byte) 0x94;
  byte FCMPL = (byte) 0x95;
  byte FCMPG = (byte) 0x96;
  byte DCMPL = (byte) 0x97;
  byte DCMPG = (byte) 0x98;
  /**
   * Conditional branches, GOTO and JSR carry a signed 16-bit offset relative to the address of the
   * branch opcode itself; GOTO_W and JSR_W carry a 32-bit offset.
   */
  byte IFEQ = (byte) 0x99;
  byte IFNE = (byte) 0x9a;
  byte IFLT = (byte) 0x9b;
  byte IFGE = (byte) 0x9c;
  byte IFGT = (byte) 0x9d;
  byte IFLE = (byte) 0x9e;
  byte IF_ICMPEQ = (byte) 0x9f;
  byte IF_ICMPNE = (byte) 0xa0;
  byte IF_ICMPLT = (byte) 0xa1;
  byte IF_ICMPGE = (byte) 0xa2;
  byte IF_ICMPGT = (byte) 0xa3;
  byte IF_ICMPLE = (byte) 0xa4;
  byte IF_ACMPEQ = (byte) 0xa5;
  byte IF_ACMPNE = (byte) 0xa6;
  byte GOTO = (byte) 0xa7;
  byte JSR = (byte) 0xa8;
  byte RET = (byte) 0xa9;
  /**
   * Both switch forms pad with zero to three bytes after the opcode so that their 32-bit operands
   * start at a multiple of four from the start of the code.
   */
  byte TABLESWITCH = (byte) 0xaa;
  byte LOOKUPSWITCH = (byte) 0xab;
  byte IRETURN = (byte) 0xac;
  byte LRETURN = (byte) 0xad;
  byte FRETURN = (byte) 0xae;
  byte DRETURN = (byte) 0xaf;
  byte ARETURN = (byte) 0xb0;
  byte RETURN = (byte) 0xb1;
  byte GETSTATIC = (byte) 0xb2;
  byte PUTSTATIC = (byte) 0xb3;
  byte GETFIELD = (byte) 0xb4;
  byte PUTFIELD = (byte) 0xb5;
  byte INVOKEVIRTUAL = (byte) 0xb6;
  byte INVOKESPECIAL = (byte) 0xb7;
  byte INVOKESTATIC = (byte) 0xb8;
  /**
   * INVOKEINTERFACE is followed by a two-byte constant-pool index, an argument-slot count byte and
   * a zero byte, five bytes in all with the opcode.
   */
  byte INVOKEINTERFACE = (byte) 0xb9;
  byte NEW = (byte) 0xbb;
  byte NEWARRAY = (byte) 0xbc;
  byte ANEWARRAY = (byte) 0xbd;
  byte ARRAYLENGTH = (byte) 0xbe;
  byte ATHROW = (byte) 0xbf;
  byte CHECKCAST = (byte) 0xc0;
  byte INSTANCEOF = (byte) 0xc1;
  byte MONITORENTER = (byte) 0xc2;
  byte MONITOREXIT = (byte) 0xc3;
  /**
   * WIDE prefixes a load, store or RET to make its slot index 16 bits, or an IINC to widen both
   * the slot and the increment.
   */
  byte WIDE = (byte) 0xc4;
  byte MULTIANEWARRAY = (byte) 0xc5;
  byte IFNULL = (byte) 0xc6;
  byte IFNONNULL = (byte) 0xc7;
  byte GOTO_W = (byte) 0xc8;
  byte JSR_W = (byte) 0xc9;
  /**
   * BREAKPOINT, IMPDEP1 and IMPDEP2 are reserved codes and the _QUICK forms are internal rewritten
   * forms; the verifier accepts none of them in a class file.
   */
  byte BREAKPOINT = (byte) 0xca;
  byte LDC_QUICK = (byte) 0xcb;
  byte LDC_W_QUICK = (byte) 0xcc;
  byte LDC2_W_QUICK = (byte) 0xcd;
  byte GETFIELD_QUICK = (byte) 0xce;
  byte PUTFIELD_QUICK = (byte) 0xcf;
  byte GETFIELD2_QUICK = (byte) 0xd0;
  byte PUTFIELD2_QUICK = (byte) 0xd1;
  byte GETSTATIC_QUICK = (byte) 0xd2;
  byte PUTSTATIC_QUICK = (byte) 0xd3;
  byte GETSTATIC2_QUICK = (byte) 0xd4;
  byte PUTSTATIC2_QUICK = (byte) 0xd5;
  byte INVOKEVIRTUAL_QUICK = (byte) 0xd6;
  byte INVOKENONVIRTUAL_QUICK = (byte) 0xd7;
  byte INVOKESUPER_QUICK = (byte) 0xd8;
  byte INVOKESTATIC_QUICK = (byte) 0xd9;
  byte INVOKEINTERFACE_QUICK = (byte) 0xda;
  byte INVOKEVIRTUALOBJECT_QUICK = (byte) 0xdb;
  byte NEW_QUICK = (byte) 0xdd;
  byte ANEWARRAY_QUICK = (byte) 0xde;
  byte MULTIANEWARRAY_QUICK = (byte) 0xdf;
  byte CHECKCAST_QUICK = (byte) 0xe0;
  byte INSTANCEOF_QUICK = (byte) 0xe1;
  byte INVOKEVIRTUAL_QUICK_W = (byte) 0xe2;
  byte GETFIELD_QUICK_W = (byte) 0xe3;
  byte PUTFIELD_QUICK_W = (byte) 0xe4;
  byte IMPDEP1 = (byte) 0xfe;
  byte IMPDEP2 = (byte) 0xff;

  /**
   * Constructor method name, held as a CharString, while CLINIT, the static initializer name, is a
   * plain String.
   */
  CharString INIT = new CharString("<init>");
  String CLINIT = "<clinit>";
  /**
   * Descriptor type codes: a class type is written as CLASS, the slash-separated class name and a
   * semicolon, so a method taking a long and a String and returning int has the descriptor
   * (JLjava/lang/String;)I.
   */
  char VOID = 'V';
  char BOOLEAN = 'Z';
  char CLASS = 'L';
  char INTEGER = 'I';
  char CHAR = 'C';
  char SHORT = 'S';
  char FLOAT = 'F';
  char DOUBLE = 'D';
  char BYTE = 'B';
  char LONG = 'J';
  /**
   * The descriptor "()V", for a method with no parameters and a void result, such as a no-argument
   * constructor or a static initializer.
   */
  CharString EMPTY_SIGNATURE = new CharString(new char[] {'(', ')', VOID});
}
