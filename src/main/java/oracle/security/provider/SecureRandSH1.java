package oracle.security.provider;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * SHA1PRNG on this package's SHA1. Each output block is the digest of the state, after which the
 * state becomes the digest of state and block. A seed is mixed into the state; without one the
 * generator seeds itself once from the platform's strong source.
 */
public final class SecureRandSH1 extends SecureRandomSpi {
    private final SHA1 digest = new SHA1();
    private byte[] state;
    private byte[] output;
    private int used;

    public SecureRandSH1() {
        super();
    }

    protected void engineSetSeed(byte[] seed) {
        if (state != null) {
            digest.engineUpdate(state, 0, state.length);
        }
        digest.engineUpdate(seed, 0, seed.length);
        state = digest.engineDigest();
        output = null;
    }

    protected void engineNextBytes(byte[] bytes) {
        if (state == null) {
            engineSetSeed(engineGenerateSeed(SHA1.SHA_LENGTH));
        }
        for (int i = 0; i < bytes.length; i++) {
            if (output == null || used == output.length) {
                digest.engineUpdate(state, 0, state.length);
                output = digest.engineDigest();
                used = 0;
                digest.engineUpdate(state, 0, state.length);
                digest.engineUpdate(output, 0, output.length);
                state = digest.engineDigest();
            }
            bytes[i] = output[used++];
        }
    }

    // Never new SecureRandom() here: with this provider first, it would come back to this class
    protected byte[] engineGenerateSeed(int numBytes) {
        try {
            return SecureRandom.getInstanceStrong().generateSeed(numBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError("No strong SecureRandom for the seed");
        }
    }
}
