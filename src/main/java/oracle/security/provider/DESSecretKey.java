/*
 * An 8-byte raw DES key that also records its strength in bits: 56 by default, or 40 when built
 * with a lower strength. Constructors either copy the first 8 bytes of a caller's buffer or fill
 * the bytes from a new SecureRandSH1. getEncoded hands out a fresh copy each time.
 */
package oracle.security.provider;

import javax.crypto.SecretKey;

public final class DESSecretKey implements SecretKey {

    private int keySize = 56;
    private static final int SHORT_KEY_BITS = 40;
    private byte[] keyBytes;
    private static final int KEY_LEN = 8;

    public DESSecretKey() {
        keyBytes = new byte[KEY_LEN];
        new SecureRandSH1().engineNextBytes(keyBytes);
    }

    int getKeySize() {
        return keySize;
    }

    public DESSecretKey(byte[] newKey) {
        this(newKey, 0, newKey.length); // Sanity check in method below
    }

    /**
     * A strength below 56 passes the caller's buffer to DesKeyUtil.reduceKeyStrength before the
     * copy, so what gets copied is the buffer as that call leaves it. The bit count is then
     * recorded as 40.
     */
    public DESSecretKey(byte[] newKeyBuffer, int keyStrength) {
        keyBytes = new byte[KEY_LEN];
        if (newKeyBuffer.length < KEY_LEN) {
            throw new InternalError("DESKey must be longer than 8 bytes");
        }
        if (keyStrength < 56) {
            DesKeyUtil.reduceKeyStrength(newKeyBuffer);
            keySize = SHORT_KEY_BITS;
        }
        System.arraycopy(newKeyBuffer, 0, keyBytes, 0, KEY_LEN);
    }

    /**
     * Only length is checked against 8. Exactly 8 bytes from offset are copied and the rest are
     * ignored.
     */
    public DESSecretKey(byte[] newKeyBuffer, int offset, int length) {
        keyBytes = new byte[KEY_LEN];
        if (length < KEY_LEN) {
            throw new InternalError("DES requires "
                    + "key longer than 8 bytes");
        }
        System.arraycopy(newKeyBuffer, offset, keyBytes, 0, KEY_LEN);
    }

    public String getAlgorithm() {
        return new String("DES");
    }

    public String getFormat() {
        return new String("RAW");
    }

    public byte[] getEncoded() {
        byte[] result = null;
        if (keyBytes != null) {
            result = new byte[keyBytes.length];
            System.arraycopy(keyBytes, 0, result, 0, keyBytes.length);
        }
        return result;
    }
}
