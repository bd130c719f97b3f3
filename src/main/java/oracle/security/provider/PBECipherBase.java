/*
 * Presents an inner Cipher as a CipherSpi. Every block-size, output-size, IV, update and doFinal
 * call goes straight to the cipher field, and the parameters come from the params field. The
 * subclass sets both fields, so the inner cipher must exist before any of these methods runs.
 */
package oracle.security.provider;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * A PBE cipher runs an inner CBC cipher with PKCS5Padding, which its subclass creates and
 * initialises with the key and IV derived from the password.
 */
abstract class PBECipherBase extends CipherSpi {
    protected Cipher cipher;
    protected AlgorithmParameters params;

    /**
     * Only checks the name, case-sensitively; there is nothing to switch, because CBC is the only
     * mode.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equals("CBC")) {
            throw new NoSuchAlgorithmException("Mode " + mode + " is unsupported");
        }
    }

    /**
     * Uses the same exact-name check as the mode, so any other padding name, or a different letter
     * case, is refused.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equals("PKCS5Padding")) {
            throw new NoSuchPaddingException("Padding " + padding + " is unsupported");
        }
    }

    protected int engineGetBlockSize() {
        return cipher.getBlockSize();
    }

    protected int engineGetOutputSize(int length) {
        return cipher.getOutputSize(length);
    }

    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    /**
     * Returns whatever the subclass stored, which stays null until it stores something.
     */
    protected AlgorithmParameters engineGetParameters() {
        return params;
    }

    protected byte[] engineUpdate(byte[] input, int offset, int length) {
        return cipher.update(input, offset, length);
    }

    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.update(input, offset, length, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int offset, int length)
            throws IllegalBlockSizeException, BadPaddingException {
        // Exceptions from the inner cipher, a bad pad among them, reach the caller unchanged.
        return cipher.doFinal(input, offset, length);
    }

    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(input, offset, length, output, outputOffset);
    }
}
