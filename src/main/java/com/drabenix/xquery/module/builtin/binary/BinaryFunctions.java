package com.drabenix.xquery.module.builtin.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.Base64Decoder;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.HexDecoder;
import com.drabenix.util.io.HexEncoder;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.binary.CharEncoderSequence;
import com.drabenix.xquery.dynamic.binary.DecoderSequence;
import com.drabenix.xquery.dynamic.binary.EncoderSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.module.BuiltInModule;

/**
 * Singleton module that exposes base64, hex and string conversions over binary input sequences
 * under the "xquery:modules:binary" URI, with its function signatures read from a bundled XML
 * descriptor.
 */
public class BinaryFunctions extends BuiltInModule {

    private static final BinaryFunctions INSTANCE = new BinaryFunctions();

    private BinaryFunctions() {
        super("xquery:modules:binary", BinaryFunctions.class.getResourceAsStream("xquery_modules_binary.xml"));
    }

    public static BinaryFunctions getInstance() {
        return INSTANCE;
    }

    //---------------------------------------------------------------------

    /**
     * Base64 encodes the given binary node.
     *
     * @param result Result
     * @param seq Content to encode
     * @return A base64 encoded string
     */
    public static XSString base64Encode(XSString result, InputSequence seq) throws TLException {
        assert result != null;
        assert seq != null;

        result.makeEmpty(); // an empty input gives an empty result, not the previous call's
        // Every item of the input is streamed through the encoder straight into result, so the
        // caller-supplied string is filled in place and returned.
        seq.storeAll(new EncoderSequence(result, new Base64Encoder()), 0);
        return result;
    }

    /**
     * Decodes a base64Encoded string into binary.
     *
     * @param seq Base64 encoded string
     * @return A binary node with the decoded content
     */
    public static InputSequence base64Decode(XSString seq) {
        assert seq != null;
        // Decoding is lazy: the returned sequence wraps the string and the decoder and yields
        // base64Binary content only when it is read.
        return new DecoderSequence("base64Binary", new Base64Decoder(), seq);
    }

    /**
     * Hex encodes the given binary node.
     *
     * @param result Result
     * @param seq Content to encode
     * @return A hex encoded string
     */
    public static XSString hexEncode(XSString result, InputSequence seq) throws TLException {
        assert result != null;
        assert seq != null;

        result.makeEmpty();
        seq.storeAll(new EncoderSequence(result, new HexEncoder()), 0);
        return result;
    }

    /**
     * Decodes a hex encoded string into binary.
     *
     * @param seq Hex encoded string
     * @return A binary node with the decoded content
     */
    public static InputSequence hexDecode(XSString seq) {
        assert seq != null;
        // Same lazy pattern as base64Decode, but the content is typed as hexBinary.
        return new DecoderSequence("hexBinary", new HexDecoder(), seq);
    }

    //---------------------------------------------------------------------

    /**
     * Converts the binary node to a string using a specified character encoding.
     *
     * @param result Result
     * @param seq binary node to convert to a string
     * @param encodingOrNull character encoding
     * @return a string read from the byte array
     */
    public static XSString asString(XSString result, InputSequence seq, XSString encodingOrNull) throws TLException {
        assert result != null;
        assert seq != null;

        result.makeEmpty();
        // When no encoding is given, UTF-8 is used.
        seq.storeAll(new CharEncoderSequence(result, encodingOrNull != null ? encodingOrNull.toString() : "UTF-8"), 0);
        return result;
    }

    //---------------------------------------------------------------------

    public static XSString getContentType(XSString result, InputSequence seq) throws TLException {
        assert result != null : "BinaryFunctions::getContentType(): result is null.";
        assert seq != null : "BinaryFunctions::getContentType(): content is null.";

        ItemType type = seq.getItemType();
        if (type != null && !(type instanceof Binary)) {
            // A serializer (s:zip) hands its binary inside a document node: read the binary there.
            result.makeEmpty();
            seq.storeAll(new AbstractOutputSequence() {
                public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                                        int depth, boolean complete) {
                    if (contentType != null) result.attach(contentType);
                }
            }, 0);
        }
        else if (type != null) {
            // Any non-null item type is expected to be Binary; the cast below relies on that.
            assert type instanceof Binary : "BinaryFunctions::getContentType(): itemType is not a binary node.";
            CharArrayReference contentType = ((Binary)type).getContentType();
            if (contentType != null) {
                result.attach(contentType);
            }
            else {
                result.makeEmpty();
            }
        }
        else {
            result.makeEmpty();
        }

        return result;
    }

}
