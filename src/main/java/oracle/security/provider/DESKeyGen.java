/*
 * Generates 8-byte DES keys from the caller's SecureRandom, or from one made on first use. It
 * redraws until the bytes are not a weak key, then sets odd parity. The chosen strength of 40 or
 * 56 bits is passed to DESSecretKey along with the bytes. parityKey is also used by the DES,
 * DESede and DESede key classes to set parity on key buffers.
 */
package oracle.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGen extends KeyGeneratorSpi {

    private SecureRandom random;
    private int keySize=8;
    private int keyStrength=56;

    protected void engineInit(SecureRandom lrandom) {
        random = lrandom;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom lrandom) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec "
                + "is supported.");
    }

    public DESKeyGen() {
        super();
        ProviderCheck.checkProvider();

        ProviderCheck.checkClass(getClass());
    }

    /**
     * Sets odd parity on each byte by flipping bit 0 when its count of set bits is even. For
     * example, 0x00 has none and becomes 0x01, 0x03 has two and becomes 0x02, and 0x07 with three
     * stays as it is. The unsigned shift of the sign-extended byte still reads bits 0..7
     * correctly.
     */
    protected static void parityKey(byte[] key) {
        int parity;
        int i;
        int j;
        for (j = 0; j < key.length; j++) {
            parity=0;
            for (i = 7; i >=0; i--) {
                parity += (key[j]>>>i)&1;
            }
            if ( (parity & 1) == 0) {
                key[j]^=1; // Adjust at bit position 0
            }
        }
    }

    protected void engineInit(int size, SecureRandom lrandom) {
        // Only 56 and 40 are accepted, and the key length stays 8 bytes either way.
        if (size != 56 && size != 40) {
            throw new InvalidParameterException("key strength is not "
                    + "supported.");
        }
        keyStrength = size;
        random = lrandom;
    }

    protected SecretKey engineGenerateKey() {
        byte keys[];
        keys = new byte[keySize];
        if (random == null) {
            random = new SecureRandom();
        }
        try {
            do {
                random.nextBytes(keys);
            } while (DESKeySpec.isWeak(keys, 0));
        } catch (InvalidKeyException e) {
            throw new InternalError("bytes key generated is not valid");
        }
        parityKey(keys);
        return new DESSecretKey(keys, keyStrength);
    }
}
