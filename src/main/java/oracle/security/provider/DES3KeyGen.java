/*
 * Generates random two-key or three-key DESede keys with DES parity set on every byte, using the
 * caller's SecureRandom or a new one made on first use.
 */
package oracle.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DES3KeyGen extends KeyGeneratorSpi {

    private SecureRandom random;
    private int keySize = 192;

    protected void engineInit(SecureRandom lrandom) {
        random = lrandom;
    }

    /**
     * Always throws, so this generator can only be set up by size or by random source.
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom lrandom) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec "
                + "is supported.");
    }

    public DES3KeyGen() {
        super();
        ProviderCheck.checkProvider();

        ProviderCheck.checkClass(getClass());
    }

    protected SecretKey engineGenerateKey() {
        byte[] keys;
        // Size 112 gives a 16-byte key; 168, and the default of 192, give 24 bytes.
        if (keySize < 168) {
            keys = new byte[16]; // For DESEDE
        } else {
            keys = new byte[24]; // DESEDE3
        }
        if (random == null) {
            random = new SecureRandom();
        }
        random.nextBytes(keys);
        DESKeyGen.parityKey(keys);
        return new DESedeSecretKey(keys);
    }

    protected void engineInit(int size, SecureRandom lrandom) {
        // Only 112 and 168 are accepted; any other size throws before keySize or random changes.
        if (size == 112 || size == 168) {
            keySize = size;
        } else {
            throw new InvalidParameterException("key strength is not "
                    + "supported.");
        }
        random = lrandom;
    }
}
