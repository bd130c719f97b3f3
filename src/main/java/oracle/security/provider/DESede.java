/*
 * Triple DES built on DES. setKey splits the key into 8-byte parts and runs each through
 * makeSubkeys, expanding the middle part for the opposite direction, which gives an
 * encrypt-decrypt-encrypt chain. A key of 24 or more bytes uses three parts. A key of 14 to 23
 * bytes uses two, with the first part also serving as the third. IV handling in both initCipher
 * overloads matches DES, and generateIv is inherited.
 */
package oracle.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public final class DESede extends DES {

    protected void initCipher(Key key, AlgorithmParameterSpec paramSpec, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (!needsIv) {
            setKey(key, encrypt);
        } else {
            if (paramSpec != null && !(paramSpec instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Invalid parameter. "
                        + "Expecting IvParameterSpec");
            }
            if (paramSpec != null) {
                this.paramSpec = paramSpec;
                iv = ((IvParameterSpec) paramSpec).getIV();
            }
            if (paramSpec == null || iv == null) {
                generateIv();
            }
            setKey(key, encrypt);
        }
    }

    private void setKey(Key key, boolean encrypt) throws InvalidKeyException {

        byte[] myKey;
        {
            if (key == null) {
                throw new InvalidKeyException("Key is required");
            }
            myKey = key.getEncoded();
        }
        {
            // Keys under 14 bytes are refused. A key of 14 or 15 bytes is spread by con2key into a
            // 16-byte buffer before it is split.
            if (myKey.length < 14) {
                throw new InvalidKeyException("Invalid key length. DESede "
                        + "requires more than 14 byte key");
            }
        }
        // For example, a 16-byte key gives threeKey false, so bytes 0..7 and 8..15 are used and
        // the first part also serves as the third stage. A 24-byte key adds bytes 16..23.
        threeKey = (myKey.length >= 24);
        int k = 8;
        if (!threeKey && myKey.length < 2 * k) {
            byte[] newKeyValue = new byte[2 * k];
            DESedeSecretKey.con2key(myKey, newKeyValue);
            myKey = newKeyValue;
        }
        // Each part goes through makeSubkeys, so each one gets its parity set and is refused if
        // weak. Because part two is expanded with !encrypt, encryption runs E1-D2-E3 and
        // decryption runs the matching inverse stages.
        subkeys1 = makeSubkeys(new DESSecretKey(myKey, 0 * k, k), encrypt);
        subkeys2 = makeSubkeys(new DESSecretKey(myKey, 1 * k, k), !encrypt);
        if (threeKey) {
            subkeys3 = makeSubkeys(new DESSecretKey(myKey, 2 * k, k), encrypt);
        }
    }

    protected void decryptRaw(byte[] in, byte[] out) {
        System.arraycopy(in, 0, out, 0, 8); //blocksize = 8 bytes
        // Runs the stages in reverse order. With subkeys made for decryption this is D3 (or D1
        // with two keys), then E2, then D1.
        if (threeKey) {
            DesCore.cryptBlock(out, subkeys3);
        } else {
            DesCore.cryptBlock(out, subkeys1);
        }
        DesCore.cryptBlock(out, subkeys2);
        DesCore.cryptBlock(out, subkeys1);
    }

    protected void initCipher(Key key, AlgorithmParameters engineParams, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!needsIv) {
            setKey(key, encrypt);
        } else {

            // Unlike DES, the parameters' algorithm name must be exactly "DESede".
            if (engineParams != null && !engineParams.getAlgorithm().equals("DESede")) {
                throw new InvalidAlgorithmParameterException("Invalid parameter. "
                        + "Expecting DESede AlgorithmParameters");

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
            setKey(key, encrypt);
        }
    }

    protected void encryptRaw(byte[] in, byte[] out) {
        System.arraycopy(in, 0, out, 0, 8); //blocksize = 8 bytes
        DesCore.cryptBlock(out, subkeys1);
        DesCore.cryptBlock(out, subkeys2);
        // Two-key mode repeats the first part for the third stage.
        if (threeKey) {
            DesCore.cryptBlock(out, subkeys3);
        } else {
            DesCore.cryptBlock(out, subkeys1);
        }
    }

    protected String getAlgorithmName() {
        return "DESede";
    }
    private int[] subkeys1;
    private int[] subkeys2;
    private int[] subkeys3;
    /**
     * Set for each key in setKey; the default of true applies only before any key is given.
     */
    private boolean threeKey = true;
}
