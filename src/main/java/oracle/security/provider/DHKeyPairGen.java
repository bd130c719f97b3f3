/*
 * Generates Diffie-Hellman key pairs: a random private x below p - 1 and a public y = g^x mod p,
 * both sharing one DHParameterSpec. The parameters either come from initialize with a spec, after
 * a primality check, or are generated on the first generateKeyPair call at the set key size.
 * Either way they are reused for later pairs. initialize by size discards kept parameters of
 * another size. The size range is checked only when a pair is generated.
 */
package oracle.security.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

public final class DHKeyPairGen extends KeyPairGeneratorSpi {

    private SecureRandom random;
    private DHParameterSpec params;
    private static final int MIN_KEY_SIZE = 384;
    private int keySize = 1024;
    private static final int DEFAULT_KEY_SIZE = 1024;
    private static final int MAX_KEY_SIZE = 2048;

    public KeyPair generateKeyPair() {
        // A size of 0 falls back to 1024. A size outside 384..2048 throws, including a size taken
        // from a caller's p.
        if (keySize == 0) {
            keySize = DEFAULT_KEY_SIZE;
        }
        if (keySize < MIN_KEY_SIZE || keySize > MAX_KEY_SIZE) {
            throw new IllegalArgumentException("Keysize not in [" + MIN_KEY_SIZE + ".." + MAX_KEY_SIZE + "]");
        }

        // The random source and the parameters are each made once, lazily, and kept. Any failure,
        // such as no SHA1PRNG or no DH parameter generator, becomes InternalError.
        if (random == null || params == null) {
            try {
                if (random == null) {
                    random = SecureRandom.getInstance("SHA1PRNG");
                }
               if (params == null) {
                  AlgorithmParameterGenerator paramGen = AlgorithmParameterGenerator.getInstance("DH");
                  paramGen.init(keySize, random);
                          params = paramGen.generateParameters().getParameterSpec(DHParameterSpec.class);
                  }
            } catch (Exception e) {
                throw new InternalError("Internal Error from Oracle provider");
            }
        }
   BigInteger p = params.getP();
        BigInteger g = params.getG();
        BigInteger x;
        int privateBits = privateBits(params);
      // Redraws until 0 < x < p - 1. With the default bit count x is always below p - 1, so only
      // zero is redrawn; an L from the spec that is as large as p's bit length can also force
      // redraws.
      do {
                    x = new BigInteger(privateBits, random);
                } while (!(x.compareTo(BigInteger.ZERO) == 1 && (x.compareTo(p.subtract(BigInteger.ONE)) == -1)));
        BigInteger y = g.modPow(x, p);
        DHPubKey dHPublicKey = new DHPubKey(y, params);
        DHPrivKey dHPrivateKey = new DHPrivKey(x, params);
      
        return new KeyPair(dHPublicKey, dHPrivateKey);
   }

    // without a given exponent size, use one bit less than the modulus
    static int privateBits(DHParameterSpec params) {
        // For example, a 1024-bit p with L 0 gives 1023-bit exponents, and an L of 160 in the spec
        // gives 160-bit ones.
        return params.getL() > 0 ? params.getL() : params.getP().bitLength() - 1;
    }

    public DHKeyPairGen() {
        super();
        ProviderCheck.checkProvider();

        ProviderCheck.checkClass(getClass());
    }

    public void initialize(int size, SecureRandom lrandom) {
        // No range check happens here; an out-of-range size is only refused by generateKeyPair.
        keySize = size;
        random = lrandom;
        // parameters of another size, kept from before, are made again at this size
        if (params != null && params.getP().bitLength() != size) {
            params = null;
        }
    }

    public void initialize(AlgorithmParameterSpec dHParamSpec, SecureRandom lrandom) throws InvalidAlgorithmParameterException {
        if (dHParamSpec == null || !(dHParamSpec instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException("This is not DHParameterSpec");
        }
        params = (DHParameterSpec) dHParamSpec;
        BigInteger p = params.getP();
        // Checks p with certainty 90 before taking its bit length as the key size. The size
        // overload then keeps these parameters, because the sizes match.
        if (!p.isProbablePrime(90)) {
            throw new InvalidAlgorithmParameterException("Prime modulus in the parameter is not a prime number");
        }
        initialize(p.bitLength(), lrandom);
    }
}
