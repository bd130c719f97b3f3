/*
 * Raw DESede key of 24 bytes (three parts) or 16 bytes (two parts). init picks the size from the
 * requested key size in bits and the buffer length. It then copies the leading bytes, or expands a
 * 14- or 15-byte buffer with con2key. getEncoded returns the held array itself, so callers share
 * it.
 */
package oracle.security.provider;

import javax.crypto.SecretKey;

public final class DESedeSecretKey implements SecretKey {


    protected static final int DESEDE3LEN = 24;
    protected static final int DESEDE2LEN = 14;


    private byte[] keyBytes;

    public void init(byte[] newBuffer, int keysize) {
        // For example, a 24-byte buffer with keysize 192 keeps 24 bytes, while the same buffer
        // with keysize 112 keeps its first 16. A 20-byte buffer keeps 16 whatever the keysize, and
        // a buffer under 14 bytes throws.
        if (keysize >= (DESEDE3LEN * 8) && newBuffer.length >= DESEDE3LEN) {
            keyBytes = new byte[DESEDE3LEN]; // Key buffer size
        } else if (newBuffer.length >= DESEDE2LEN) {
            keyBytes = new byte[16]; // two-key DESede
        } else {
            // Don't bother distinguishing keysize.
            if (newBuffer.length < DESEDE2LEN) {
                throw new InternalError("User Error: Key buffer is too small");
            }
        }
        if (newBuffer.length >= DESEDE3LEN) {
            System.arraycopy(newBuffer, 0, keyBytes, 0, keyBytes.length);
        } else if (newBuffer.length >= 16) {
            System.arraycopy(newBuffer, 0, keyBytes, 0, keyBytes.length);
        } else {
            con2key(newBuffer, keyBytes);
        }
    }

    public DESedeSecretKey(byte[] newKey) {
        // Buffers of 24 bytes or more are asked for 192 bits and so stay three-key; shorter ones
        // are asked for 112 bits.
        if (newKey.length >= DESEDE3LEN) {
            init(newKey, (DESEDE3LEN * 8));
        } else {
            // Don't want to distinguish size, so 16 byte key returns 112 bits
            init(newKey, DESEDE2LEN * 8);
        }
    }

    public DESedeSecretKey(byte[] newKey, int keyStrength) {
        init(newKey, keyStrength);
    }

    public String getAlgorithm() {
        return new String("DESede");
    }

    public String getFormat() {
        return new String("RAW");
    }

    public byte[] getEncoded() {
        return keyBytes;
    }

    /**
     * Fills l[0..7] by spreading the bits of k. l[0] is k[0] with bit 0 cleared. Each later byte
     * takes the leftover low bits of the previous input byte at the top and higher bits of the
     * next input byte below them. l[7] is k[6] shifted left by one. Odd parity is then set on
     * every byte of l.
     */
    protected static void con2key(byte[] k, byte[] l) {
        byte v;
        byte t;
        int size = 8;
        t = (byte) (k[0] & 0xFE);
        l[0] = t;
        for (int i = 1; i < size; i++) {
            v = (byte) (k[i - 1] << (8 - i));
            t = (byte) 0;
            if (i < (8 - 1)) {
                t = (byte) ((k[i] >>> (i + 1)) << 1);
            }
            v |= t;
            l[i] = v;
        }
        DESKeyGen.parityKey(l);
    }
}
