/*
 * Builds and reads a DER constructed value whose elements are all primitive. addElement appends
 * tag, length and value to a growing buffer, encode wraps that buffer in the outer tag with the
 * constructed bit set, and decode walks a byte array back into a Vector. Lengths use the short
 * form below 128 and the long form above it, and decode accepts long forms of one to three bytes
 * only.
 */
package oracle.security.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * A constructed DER value of primitive elements, each written as tag, definite length, value.
 * decode gives INTEGERs (2) as BigInteger and OCTET STRINGs (4) as ByteArrayOutputStream.
 */
final class DerSequence {
    private static final int CONSTRUCTED = 0x20;
    private final byte tag;
    /**
     * Holds every element added so far; encode reads it without clearing it, so a later addElement
     * extends the next encoding.
     */
    private final ByteArrayOutputStream elements = new ByteArrayOutputStream();

    DerSequence(byte tag) {
        this.tag = tag;
    }

    void addElement(byte elementTag, byte[] value) {
        elements.write(elementTag);
        writeLength(elements, value.length);
        elements.write(value, 0, value.length);
    }

    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For tag 16 this writes 0x30.
        out.write(tag | CONSTRUCTED);
        writeLength(out, elements.size());
        out.write(elements.toByteArray(), 0, elements.size());
        return out.toByteArray();
    }

    Vector decode(byte[] der) throws IOException {
        if (der == null || der.length < 2 || (der[0] & 0xFF) != (tag | CONSTRUCTED)) {
            throw new IOException("Not a DER value with tag " + tag);
        }
        // A one-slot array so readLength can move the caller's cursor; it starts just after the
        // outer tag byte.
        int[] pos = { 1 };
        int end = readLength(der, pos);
        // readLength returns only the content length, so adding the cursor gives the index just
        // past the content.
        end += pos[0];
        Vector result = new Vector();
        while (pos[0] < end) {
            int elementTag = der[pos[0]++];
            int length = readLength(der, pos);
            if (pos[0] + length > end) {
                throw new IOException("DER element is truncated");
            }
            if (elementTag == 2) {
                byte[] value = new byte[length];
                System.arraycopy(der, pos[0], value, 0, length);
                result.addElement(new BigInteger(value));
            } else if (elementTag == 4) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(der, pos[0], length);
                result.addElement(value);
            } else {
                throw new IOException("Unsupported DER element tag " + elementTag);
            }
            pos[0] += length;
        }
        return result;
    }

    /**
     * Short form below 0x80, otherwise 0x80 plus the count of length bytes, then those bytes high
     * first: 300 needs two bytes, giving 82 01 2C.
     */
    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int bytes = 1;
        while ((length >>> (8 * bytes)) != 0) {
            bytes++;
        }
        out.write(0x80 | bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
    }

    // Reads the length at pos[0], moves pos[0] past it and checks that the content fits
    private static int readLength(byte[] der, int[] pos) throws IOException {
        if (pos[0] >= der.length) {
            throw new IOException("DER length is missing");
        }
        int length = der[pos[0]++] & 0xFF;
        if (length >= 0x80) {
            // A count of zero, the indefinite form, is refused, and so is a count above three, so
            // lengths stay below 2^24.
            int bytes = length & 0x7F;
            if (bytes == 0 || bytes > 3 || pos[0] + bytes > der.length) {
                throw new IOException("Unsupported DER length");
            }
            length = 0;
            for (int i = 0; i < bytes; i++) {
                length = (length << 8) | (der[pos[0]++] & 0xFF);
            }
        }
        if (length > der.length - pos[0]) {
            throw new IOException("DER value is truncated");
        }
        return length;
    }
}
