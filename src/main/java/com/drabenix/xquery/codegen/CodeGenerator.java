/*
 * Emits recurring JVM bytecode sequences into a ByteCodeOutputStream and builds the name and
 * descriptor strings those sequences need. The instruction helpers first register classes and
 * method references in the given ConstantPool, then write the opcode followed by the returned pool
 * index as a big-endian two-byte operand. Table switches take two passes: tableSwitch lays out the
 * aligned instruction with zeroed offsets and returns the opcode position, and the backpatch
 * methods later use that position to fill in the default and case targets. The rename method
 * instead edits a finished class-file byte array.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;

/**
 * Class for methods to store regularly occurring groups of bytecode methods
 * 
 */
public class CodeGenerator
{
   /**
    * These values match the atype operand codes of the JVM newarray instruction, from boolean at 4
    * through long at 11.
    */
   public static final byte BOOLEAN_PRIMITIVE_TYPE = 4;
   public static final byte CHAR_PRIMITIVE_TYPE = 5;
   public static final byte FLOAT_PRIMITIVE_TYPE = 6;
   public static final byte DOUBLE_PRIMITIVE_TYPE = 7;
   public static final byte BYTE_PRIMITIVE_TYPE = 8;
   public static final byte SHORT_PRIMITIVE_TYPE = 9;
   public static final byte INT_PRIMITIVE_TYPE = 10;
   public static final byte LONG_PRIMITIVE_TYPE = 11;

   public static byte[] rename (byte[] byteCode, CharArrayReference name)
   {
      assert byteCode != null : "CodeGenerator::rename(): byteCode is null.";
      assert name != null : "CodeGenerator::rename(): name is null.";

      // A class file starts with magic (4 bytes), minor and major version (2 each) and the
      // constant-pool count (2), so these first 10 bytes are kept unchanged and the first pool
      // entry starts at offset 10.
      byte[] header = new byte [10];
      System.arraycopy (byteCode, 0, header, 0, header.length);

      // Offset 10 is the tag byte of the first pool entry, and bytes 11 and 12 hold the big-endian
      // length of its UTF-8 text, so that entry spans 3 + oldNameLength bytes.
      int oldNameLength = ((byteCode [11] & 0xFF) << 8) | (byteCode [12] & 0xFF);
      byte[] nameInfo = ConstantPool.createUTF8Info (name);

      // The whole old entry (tag, length and text) is replaced by nameInfo; for example, a
      // 100-byte class with a 5-byte old name and a 10-byte nameInfo gives 100 - 5 + 10 - 3 = 102
      // bytes.
      byte[] renamed = new byte [(byteCode.length - oldNameLength) + nameInfo.length - 3];
      System.arraycopy (header, 0, renamed, 0, header.length);
      System.arraycopy (nameInfo, 0, renamed, header.length, nameInfo.length);

      // The tail after the old entry starts at 10 + oldNameLength + 3; in the example it starts at
      // 18 and 82 bytes are copied to offset 20, filling all 102 bytes.
      System.arraycopy (byteCode, header.length + oldNameLength + 3, renamed, header.length + nameInfo.length,
                        byteCode.length - oldNameLength - header.length - 3);
      return renamed;
   }

   public static CharArrayReference internalizeClassName (Class clazz)
   {
      // The buffer is sized to the dotted name length, which is also the length of the slash form.
      return internalizeClassName (new UnsyncStringBuffer (clazz.getName ().length ()), clazz);
   }

   public static CharArrayReference internalizeClassName (UnsyncStringBuffer buffer, Class clazz)
   {
      if (clazz.isPrimitive ())
      {
         // 'V' is left only when the primitive class is void, since every other primitive type has
         // a branch below.
         int code = 'V';
         if (clazz == Boolean.TYPE)
         {
            code = 'Z';
         }
         else if (clazz == Character.TYPE)
         {
            code = 'C';
         }
         else if (clazz == Byte.TYPE)
         {
            code = 'B';
         }
         else if (clazz == Short.TYPE)
         {
            code = 'S';
         }
         else if (clazz == Integer.TYPE)
         {
            code = 'I';
         }
         else if (clazz == Long.TYPE)
         {
            code = 'J';
         }
         else if (clazz == Double.TYPE)
         {
            code = 'D';
         }
         else if (clazz == Float.TYPE)
         {
            code = 'F';
         }
         // For primitives only the one-letter descriptor is appended, with no 'L' or ';'.
         buffer.append ((char) code);
         return buffer;
      }
      else
      {
         return internalizeClassName (buffer, clazz.getName ());
      }
   }

   /**
    * Leaves a new array of count references of the given class on the operand stack and returns
    * that class's pool index.
    */
   public static short createObjectArray (ByteCodeOutputStream stream, CharArrayReference internalName, int count, ConstantPool constants)
   {
      assert internalName != null : "CodeGenerator::createObjectArray: internalName is null.";

      // Allocate
      short classIndex = constants.addClass (internalName);
      // The array length must be on the stack before ANEWARRAY, which pops it.
      stream.push (count);
      stream.write (ByteCode.ANEWARRAY);
      stream.write (classIndex >> 8);
      stream.write (classIndex & 0xFF);
      
      return classIndex;
   }

   /**
    * Leaves one new, constructed instance on the operand stack, using the constructor whose
    * signature is ByteCode.EMPTY_SIGNATURE.
    */
   protected static short createObject (CharArrayReference internalName, ByteCodeOutputStream stream, ConstantPool constants)
   {
      assert internalName != null : "CodeGenerator::createObject: internalName is null.";

      // Allocate
      short classIndex = constants.addClass (internalName);
      short constructorRef = constants.addMethodRef (classIndex, ByteCode.INIT, ByteCode.EMPTY_SIGNATURE);
      stream.write (ByteCode.NEW);
      stream.write (classIndex >> 8);
      stream.write (classIndex & 0xFF);
      // INVOKESPECIAL consumes one reference to run the constructor, so DUP keeps a second copy on
      // the stack as the result.
      stream.write (ByteCode.DUP);
      stream.write (ByteCode.INVOKESPECIAL);
      stream.write (constructorRef >> 8);
      stream.write (constructorRef & 0xFF);
      
      return classIndex;
   }
   
   /*
    * MUST be invoked BEFORE loading the switch value.
    */
   public static int tableSwitch (VarReference reference, int min, int max, ByteCodeOutputStream stream)
   {
      stream.load (reference);

      // Jump offsets in a tableswitch are relative to the opcode's own address, so this position
      // is returned and later used as the base by the backpatch methods.
      int startPosition = stream.size ();

      // OP_TABLESWITCH operands need to be aligned on a 4-byte boundary.
      int padding = startPosition & 0x3;
      stream.write (ByteCode.TABLESWITCH); // Write even if increasing position.
      while (padding++ < 3)
      {
         stream.write (0);
      }

      int pos = stream.size ();

      assert (pos % 4 == 0) : "CodeGenerator::tableSwitch(): Not padded to 4-byte boundary.";

      // The default and every jump slot start as 0 and must be backpatched; the table has max -
      // min + 1 slots, so min must not exceed max.
      stream.appendInteger (0); // default
      stream.appendInteger (min); // low
      stream.appendInteger (max); // high

      // Pad with jumps for the switch-statemment
      for (int tableIndex = min; tableIndex <= max; tableIndex++)
      {
         stream.appendInteger (0);
      }
      return startPosition; // position of OP_TABLESWITCH
   }

   /**
    * Writes the distance from the tableswitch opcode at offset to here into the default slot.
    */
   public static void tableSwitchBackpatchDefault (int offset, int here, ByteCodeOutputStream stream)
   {
      // OP_TABLESWITCH operands need to be aligned on a 4-byte boundary.
      int position = offset;
      position++; // Skip OP_TABLESWITCH

      // Align "position" on 32-bit boundary. 
      int base4;
      // Rounds offset + 1 up to a multiple of 4, giving the same operand start that tableSwitch
      // padded to; for example, offset 5 gives 6 and then 8.
      switch ((position % 4)) {
         case 0:
            base4 = position;
            break;
         case 1:
            base4 = position + 3;
            break;
         case 2:
            base4 = position + 2;
            break;
         default:
            base4 = position + 1;
            break;
      }

      assert ((base4 % 4) == 0) : "CodeGenerator::tableSwitchBackpatchDefault(): defaultOffset is not aligned.";

      int backpatchOffset = base4;

      stream.replace (backpatchOffset, here-offset);
   }

   /**
    * Writes the distance from the tableswitch opcode at offset to here into the jump slot for the
    * case value index, which must lie between the table's low and high.
    */
   public static void tableSwitchBackpatchCase (int offset, int index, int here, ByteCodeOutputStream stream)
   {
      // OP_TABLESWITCH operands need to be aligned on a 4-byte boundary.
      int position = offset;
      position++; // Skip OP_TABLESWITCH

      // Align "position" on 32-bit boundary. 
      int base4;
      switch ((position % 4)) {
         case 0:
            base4 = position;
            break;
         case 1:
            base4 = position + 3;
            break;
         case 2:
            base4 = position + 2;
            break;
         default:
            base4 = position + 1;
            break;
      }

      assert (base4 % 4 == 0) : "CodeGenerator::tableSwitchBackpatchCase(): defaultOffset is not aligned.";

      // Skip default, low and high, then index into the jump table.
      int backpatchOffset = base4 + (4 * ((index -  stream.retrieveInteger (base4+4)) + 3));
      stream.replace (backpatchOffset, here-offset);
   }

	/*** INVOCATION - Invocation and pop ******************/

  
   public static void pop (ByteCodeOutputStream stream, int count)
   {
   	// Writes count POP opcodes; a count of zero or less writes none.
   	int index = 0;
   	while (index < count)
   	{
   		stream.write (ByteCode.POP);
   		
   		index++;
  		}
   }

   /**
    * Emits a static call through a method reference added for the class, name and signature, and
    * returns the stream so calls can be chained.
    */
   public static ByteCodeOutputStream invokeStatic (CharSequence className, CharSequence methodName, CharSequence methodSignature,
                                                    ByteCodeOutputStream stream, ConstantPool constants)
   {                                  
      short methodRef = constants.addMethodRef (constants.addClass (className), methodName, methodSignature);
      stream.write (ByteCode.INVOKESTATIC);
      stream.appendShort (methodRef);

      return stream;
   }

	/**
	 * Same as invokeStatic but emits INVOKEVIRTUAL, so the receiver object must already be on the
	 * stack below the arguments.
	 */
	public static ByteCodeOutputStream invokeVirtual (CharSequence className, CharSequence methodName, CharSequence methodSignature,
	ByteCodeOutputStream stream, ConstantPool constants)
	{
		short methodRef = constants.addMethodRef (constants.addClass (className), methodName, methodSignature);
		stream.write (ByteCode.INVOKEVIRTUAL);
		stream.appendShort (methodRef);

		return stream;
	}

   public static String describe (SequenceType sequenceType)
   {
      return describe (new UnsyncStringBuffer (), sequenceType).toString ();

   }

   /**
    * Appends a reference descriptor: nodes and anything that may be multiple map to the
    * InputSequence class, while a single atomic value maps to the class registered for its basic
    * type.
    */
   public static UnsyncStringBuffer describe (UnsyncStringBuffer buffer, SequenceType sequenceType)
   {
      buffer.append ('L');
      if (sequenceType.isNode () || sequenceType.mayBeMultiple ())
      {
         buffer.append (InputSequence.CLASS.getInternalForm ());
      }
      else
      {
         buffer.append (XMLTypes.getClassInfo (sequenceType.getBasicType ()).getInternalForm ());
      }
      buffer.append (';');
      return buffer;
   }

   public static CharArrayReference internalizeClassName (CharSequence sequence)
   {
      return internalizeClassName (new UnsyncStringBuffer (), sequence);
   }

   /**
    * Turns a dotted Java name into internal form by replacing each '.' with '/', for example
    * "java.lang.String" to "java/lang/String"; the buffer doubles as the returned
    * CharArrayReference.
    */
   public static CharArrayReference internalizeClassName (UnsyncStringBuffer buffer, CharSequence sequence)
   {
      int length = sequence.length ();
      for (int index = 0; index < length; index++)
      {
         char ch = sequence.charAt (index);
         buffer.append ((ch == '.') ? '/' : ch);
      }
      return buffer;
   }
}
