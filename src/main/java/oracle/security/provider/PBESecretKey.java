/*
 * Wraps raw key or password bytes as a SecretKey with algorithm PBE and format RAW; getEncoded
 * returns a copy of the bytes.
 */
package oracle.security.provider;

import javax.crypto.SecretKey;

public final class PBESecretKey implements SecretKey {
private byte[]	keyBytes;

public PBESecretKey(byte[] keys) {
    keyBytes = keys;
}

public PBESecretKey(char[] passwdChars) {
    keyBytes = new byte[passwdChars.length];
    for (int	i = 0; i < passwdChars.length; i++) {
	// Only the low eight bits of each char are kept, so characters above 255 lose data.
	keyBytes[i] = (byte) passwdChars[i];
    }
}

public String getAlgorithm() {
    return new String("PBE");
}

public byte[] getEncoded() {
    if (keyBytes == null)
	return null;
    byte[]	clonedKey = new byte[keyBytes.length];
    System.arraycopy(keyBytes, 0, clonedKey, 0, keyBytes.length);
    return clonedKey;
}

public String getFormat() {
    return new String("RAW");
}

} //PBESecretKey
