/*
 * Single DES cipher on top of DesCipherBase. When the inherited needsIv flag is set, both
 * initCipher overloads take the IV from the caller's parameters, or draw a random one when none is
 * given. Each then builds one subkey array from the key. encryptRaw and decryptRaw run the same
 * block call on a copy of the 8-byte input, so the direction is fixed by the encrypt flag given to
 * makeSubkeys at init time. Switching direction needs a new init. DESede extends this class and
 * reuses makeSubkeys and generateIv.
 */
package oracle.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DES extends DesCipherBase {

    protected void initCipher(Key key, AlgorithmParameterSpec alParamSpec, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!needsIv) {
            subkeys = makeSubkeys(key, encrypt);
        } else {
            // A null spec is allowed and leads to a generated IV; only a spec of another type is
            // refused.
            if (alParamSpec != null && !(alParamSpec instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Invalid parameter. "
                        + "Expecting IvParameterSpec");
            }
            if (alParamSpec != null) {
                iv = ((IvParameterSpec) alParamSpec).getIV();
                paramSpec = alParamSpec;
            }
            if (alParamSpec == null || iv == null) {
                generateIv();
            }
            subkeys = makeSubkeys(key, encrypt);
        }
    }

    /**
     * Copies exactly 8 bytes into out and transforms out in place, so in must hold at least 8
     * bytes from index 0.
     */
    protected void encryptRaw(byte[] in, byte[] out) {
        System.arraycopy(in, 0, out, 0, 8);
        DesCore.cryptBlock(out, subkeys);
    }

    // generate the subkeys.
    protected int[] makeSubkeys(Key key, boolean encrypt) throws InvalidKeyException {
        byte[] keyValue;

        keyValue = key.getEncoded();
        if (keyValue.length < 8) {
            throw new InvalidKeyException("Invalid key length. DES requires "
                    + "minunum 8 byte key");
        }

        DESKeyGen.parityKey(keyValue);
        if (DESKeySpec.isWeak(keyValue, 0)) {
            throw new InvalidKeyException("Invalid key - insecure weak key");
        }
        return DesCore.expandKey(keyValue, encrypt);
    }

    protected void initCipher(Key key, AlgorithmParameters engineParams, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!needsIv) {
            subkeys = makeSubkeys(key, encrypt);
        } else {
            // Accepts AlgorithmParameters only when their algorithm name is exactly "DES". Any
            // failure to read an IvParameterSpec from them becomes
            // InvalidAlgorithmParameterException.
            if (engineParams != null && !engineParams.getAlgorithm().equals("DES")) {
                throw new InvalidAlgorithmParameterException("Invalid parameter. "
                        + "Expecting DES AlgorithmParameters");
            }
            if (engineParams != null) {
                try {
                    paramSpec = engineParams.getParameterSpec(IvParameterSpec.class);
                    iv = ((IvParameterSpec) paramSpec).getIV();
                } catch (Exception e) {
                    throw new InvalidAlgorithmParameterException("IvParameterSpec not from the specified parameters");
                }
            }
            if (engineParams == null || iv == null) {
                generateIv();
            }
            subkeys = makeSubkeys(key, encrypt);
        }
    }

    protected void decryptRaw(byte[] in, byte[] out) {
        System.arraycopy(in, 0, out, 0, 8);
        DesCore.cryptBlock(out, subkeys);
    }

    protected String getAlgorithmName() {
        return "DES";
    }
    private int[] subkeys;

    public DES() {
        super();
        ProviderCheck.checkProvider();
        ProviderCheck.checkClass(getClass());
    }

    /**
     * Draws blockSize random bytes from the inherited random source and wraps them in paramSpec,
     * so the parameters a caller reads back carry the generated IV.
     */
    void generateIv() {
        iv = new byte[blockSize];
        random.nextBytes(iv);
        paramSpec = new IvParameterSpec(iv);
    }
}
