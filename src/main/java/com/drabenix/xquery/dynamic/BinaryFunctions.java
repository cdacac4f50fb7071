/*
 * Static helpers behind binary functions, each taking a caller-supplied result and returning it
 * filled. The encoders never pull items themselves: the content sequence pushes its data, from
 * position 0, through storeAll into an encoding output sequence that writes into result. The
 * decoders do no work at call time and return a DecoderSequence holding the string, the decoder
 * and a binary type name. getContentType reads the content type from the sequence's item type.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.Base64Decoder;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.HexDecoder;
import com.drabenix.util.io.HexEncoder;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.binary.CharEncoderSequence;
import com.drabenix.xquery.dynamic.binary.DecoderSequence;
import com.drabenix.xquery.dynamic.binary.EncoderSequence;
import com.drabenix.xquery.io.InputSequence;

public final class BinaryFunctions {
  /**
   * The EncoderSequence with a Base64 encoder receives the content's store calls and writes the
   * encoded text into result.
   */
  public static XSString base64Encode(XSString result, InputSequence content) throws TLException {
    // Validate input
    assert result != null : "BinaryFunctions::base64Encode(): result is null.";
    assert content != null : "BinaryFunctions::base64Encode(): content is null.";

    // Call function
    content.storeAll(new EncoderSequence(result, new Base64Encoder()), 0);

    // End of function
    return result;
  }

  /**
   * Decoding is deferred to the returned sequence, which is tagged with the name base64Binary.
   */
  public static InputSequence base64Decode(XSString content) {
    // Validate input
    assert content != null : "BinaryFunctions::base64Decode(): content is null.";

    // Call function
    return new DecoderSequence("base64Binary", new Base64Decoder(), content);
  }

  /**
   * Same push path as base64Encode, but with a hex encoder.
   */
  public static XSString hexEncode(XSString result, InputSequence content) throws TLException {
    // Validate input
    assert result != null : "BinaryFunctions::base64Encode(): result is null.";
    assert content != null : "BinaryFunctions::base64Encode(): content is null.";

    // Call function
    content.storeAll(new EncoderSequence(result, new HexEncoder()), 0);

    // End of function
    return result;
  }

  /**
   * As with base64Decode, decoding waits for the returned sequence, here tagged hexBinary.
   */
  public static InputSequence hexDecode(XSString content) {
    // Validate input
    assert content != null : "BinaryFunctions::hexDecode(): content is null.";

    // Call function
    return new DecoderSequence("hexBinary", new HexDecoder(), content);
  }

  /**
   * reference must be non-null because its toString() result is handed to CharEncoderSequence;
   * content is then pushed through it into result.
   */
  public static XSString asString(
    XSString result,
    InputSequence content,
    XSString reference) throws TLException  
  {
    // Validate input
    assert result != null : "BinaryFunctions::asString(): result is null.";
    assert content != null : "BinaryFunctions::asString(): content is null.";

    // Call function
    content.storeAll(new CharEncoderSequence(result, reference.toString()), 0);

    // End of function
    return result;
  }

  public static XSString getContentType(XSString result, InputSequence content) throws TLException {
    // Optimization variables
    final ItemType itemType;

    // Validate input
    assert result != null : "BinaryFunctions::getContentType(): result is null.";
    assert content != null : "BinaryFunctions::getContentType(): content is null.";

    // Evaluate function
    itemType = content.getItemType();
    // A null item type, or a Binary type without a content type, leaves result empty.
    if (itemType != null) {
      // Set contentType if available
      assert itemType instanceof Binary : "BinaryFunctions::getContentType(): itemType is not a binary node.";
      // The cast depends on any non-null item type here being Binary, which is only asserted.
      final CharArrayReference contentType = ((Binary) itemType).getContentType();
      if (contentType != null) {
        // result takes the content type characters through attach.
        result.attach(contentType);
      } else {
        result.makeEmpty();
      }
    } else {
      result.makeEmpty();
    }

    // End of function
    return result;
  }
}
