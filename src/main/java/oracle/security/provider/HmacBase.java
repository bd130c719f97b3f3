/*
 * Computes an HMAC over a digest that the subclass constructor picks. Init builds inner and outer
 * pad blocks from a raw key, and reset primes the digest with the inner pad. Updates feed message
 * bytes, and finishing hashes the inner result under the outer pad, then primes again so the next
 * MAC needs no new init. engineInit must precede updates or finishing, since the pads start null.
 * digestInPlace is a second way to finish that writes into the caller's array.
 */
package oracle.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

abstract class HmacBase extends MacSpi
{
  private static final byte IPAD_BYTE = 54;
  private static final byte OPAD_BYTE = 92;
  private byte[] innerPad;
  private byte[] outerPad;
  private MessageDigest digest;
  /**
   * The pad blocks are this many bytes; a subclass may change it before init.
   */
  protected int blockLength = 64;

  protected int engineGetMacLength()
  {
    return this.digest.getDigestLength();
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (!key.getFormat().equals("RAW")) {
      throw new InvalidKeyException("HMAC only accepts RAW format key");
    }

    this.innerPad = new byte[this.blockLength];
    this.outerPad = new byte[this.blockLength];
    byte[] keyBytes = key.getEncoded();
    int keyLength = keyBytes.length;

    // Keys shorter than the MAC are rejected: with a 20-byte digest, a 16-byte key fails.
    if (keyLength < engineGetMacLength()) {
      throw new InvalidKeyException("Key length is too small");
    }
    // A key longer than the block is first hashed down to digest length.
    if (keyLength > this.blockLength) {
      this.digest.reset();
      keyBytes = this.digest.digest(keyBytes);
      keyLength = keyBytes.length;
    }

    System.arraycopy(keyBytes, 0, this.innerPad, 0, keyLength);
    System.arraycopy(keyBytes, 0, this.outerPad, 0, keyLength);

    // Bytes beyond the key stay zero before the XOR, so they become the bare pad constants 0x36
    // and 0x5C.
    for (int i = 0; i < this.blockLength; i++) {
      this.innerPad[i] = (byte)(this.innerPad[i] ^ IPAD_BYTE);
      this.outerPad[i] = (byte)(this.outerPad[i] ^ OPAD_BYTE);
    }

    engineReset();
  }

  protected void engineReset()
  {
    this.digest.reset();
    this.digest.update(this.innerPad);
  }

  protected void engineUpdate(byte input)
  {
    this.digest.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len)
  {
    this.digest.update(input, offset, len);
  }

  protected byte[] engineDoFinal()
  {
    try
    {
      // This finishes the inner hash over the inner pad and the message.
      byte[] innerPadResult = this.digest.digest();
      this.digest.reset();

      this.digest.update(this.outerPad);
      byte[] mac = this.digest.digest(innerPadResult);
      engineReset();
      return mac;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // Finishes the MAC and writes it into the given array at the offset
  protected void digestInPlace(byte[] bytes, int offset)
  {
    try {
      // The inner hash is written at offset and then overwritten by the outer hash of the same
      // length, so bytes must have room for a full digest there.
      int count = this.digest.digest(bytes, offset, bytes.length - offset);
      this.digest.reset();
      this.digest.update(this.outerPad);
      this.digest.update(bytes, offset, count);
      this.digest.digest(bytes, offset, count);
      engineReset();
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  protected HmacBase()
  {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass(getClass());
  }

  /**
   * The digest is looked up by name; a failed lookup only prints the trace and leaves digest null.
   */
  protected HmacBase(String algo) {
    try {
      this.digest = MessageDigest.getInstance(algo);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
