/*
 * Runs a Diffie-Hellman key agreement under the KeyAgreementSpi contract. engineInit fixes the
 * parameters and the private value x, engineDoPhase raises each peer value y to x mod p, and
 * engineGenerateSecret returns the latest result. The state field enforces that order: it moves
 * from idle to initialized, then to phase done on the last phase, then to secret once a secret is
 * read. A new engineInit replaces the parameters and x.
 */
package oracle.security.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DiffieHellman
  extends KeyAgreementSpi
{
  /**
   * A phase is allowed only in INITIALIZED or SECRET, and a secret read only in PHASE_DONE or
   * SECRET, so a secret can be read repeatedly and a new phase can follow it.
   */
  private static final int STATE_IDLE = 0;
  private static final int STATE_INITIALIZED = 1;
  private static final int STATE_PHASE_DONE = 2;
  private static final int STATE_SECRET = 3;
  private DHParameterSpec params;
  private BigInteger privateValue;
  private BigInteger sharedSecret;
  private int state = STATE_IDLE;
  
  protected int engineGenerateSecret(byte[] output, int offset)
    throws IllegalStateException, ShortBufferException
  {
    if ((state != STATE_PHASE_DONE) && (state != STATE_SECRET)) {
      throw new IllegalStateException("This key agreement has not been completed yet.");
    }
    byte[] secret = sharedSecret.toByteArray();
    // Bit length is rounded up to whole bytes: a 1024-bit secret gives 128, while toByteArray
    // yields 129 bytes with a leading sign byte, so the copy starts at index 1.
    int length = sharedSecret.bitLength() + 7 >>> 3;
    // Returns the byte count written at offset. The same sign-byte stripping as the no-argument
    // form applies.
    if ((output == null) || (length > output.length - offset)) {
      throw new ShortBufferException("Buffer for sharedSecret is too short");
    }
    // State changes only after the buffer check, so a ShortBufferException leaves the agreement
    // where it was.
    state = STATE_SECRET;
    System.arraycopy(secret, secret.length - length, output, offset, length);
    return length;
  }
  
  protected Key engineDoPhase(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException
  {
    if ((state != STATE_INITIALIZED) && (state != STATE_SECRET)) {
      throw new IllegalStateException("This key agreement has not been initialized yet");
    }
    if ((key == null) || (!(key instanceof DHPublicKey))) {
      throw new InvalidKeyException("Input key is not of type DHPublicKey");
    }
    BigInteger p = params.getP();
    BigInteger y = ((DHPublicKey)key).getY();
    // Only 2 through p - 2 pass; with p = 23, values 2 to 21 are accepted and 0, 1 and 22 are
    // rejected.
    if ((y == null) || (y.compareTo(BigInteger.ONE) <= 0) || 
      (y.compareTo(p.subtract(BigInteger.ONE)) >= 0)) {
      throw new InvalidKeyException("Public value is out of range. should be in range [2..modulus-2]");
    }
    sharedSecret = modExp(y, 
      privateValue, p);
    // An intermediate phase returns y^x mod p as a public key with the same parameters and keeps
    // the state, so it can be passed on to another party; only the last phase marks completion.
    if (!lastPhase) {
      return new DHPubKey(sharedSecret, params);
    }
    state = STATE_PHASE_DONE;
    return null;
  }
  
  protected void engineInit(Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (!(key instanceof DHPrivateKey)) {
      throw new InvalidKeyException("Not a DH Private Key");
    }
    params = ((DHKey)key).getParams();
    // Without key parameters a fresh 1024-bit set is generated; otherwise initKeyMaterial does not
    // use the size, since it generates only when params is null.
    if (params == null) {
      initKeyMaterial(key, random, 1024);
    } else {
      initKeyMaterial(key, random, params.getL());
    }
    try {
      checkParameters();
    } catch (InvalidAlgorithmParameterException e) {
      // Parameter failures surface as InvalidKeyException because this overload declares only that
      // checked exception.
      throw new InvalidKeyException("Input Key has invalid parameters");
    }
    state = STATE_INITIALIZED;
  }
  
  private BigInteger modExp(BigInteger base, BigInteger exponent, BigInteger modulus)
  {
    return base.modPow(exponent, modulus);
  }
  
  protected void engineInit(Key key, AlgorithmParameterSpec spec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // A null key is allowed here, and initKeyMaterial then draws a fresh private value instead of
    // taking x from a key.
    if ((key != null) && (!(key instanceof DHPrivateKey))) {
      throw new InvalidKeyException("Not a DH Private Key");
    }
    if (!(spec instanceof DHParameterSpec)) {
      throw new InvalidAlgorithmParameterException("input parameter is not appropriate for this algorithm");
    }
    // The spec takes the place of any parameters carried by the key; only the key's x is used.
    params = ((DHParameterSpec)spec);
    if (params == null) {
      initKeyMaterial(key, random, 1024);
    } else {
      initKeyMaterial(key, random, params.getL());
    }
    checkParameters();
    state = STATE_INITIALIZED;
  }
  
  public DiffieHellman()
  {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass(getClass());
  }
  
  protected byte[] engineGenerateSecret()
    throws IllegalStateException
  {
    if ((state != STATE_PHASE_DONE) && (state != STATE_SECRET)) {
      throw new IllegalStateException("This key agreement has not been completed yet.");
    }
    state = STATE_SECRET;
    // Drops the sign byte that toByteArray adds when the top bit is set; for a 1023-bit secret the
    // length is 128 and nothing is dropped.
    byte[] encoded = sharedSecret.toByteArray();
    int length = sharedSecret.bitLength() + 7 >>> 3;
    byte[] secret = new byte[length];
    System.arraycopy(encoded, encoded.length - length, secret, 0, length);
    return secret;
  }
  


  private void initKeyMaterial(Key key, SecureRandom random, int size)
    throws InvalidKeyException
  {
    try
    {
      if (random == null) {
        random = SecureRandom.getInstance("SHA1PRNG");
      }
    }
    catch (NoSuchAlgorithmException e) {
      throw new InternalError("SecureRandom SHA1PRNG not found");
    }
    // Parameters are generated only when none were supplied, at the given size.
    if (params == null)
    {
      DHParameterGenerator generator = new DHParameterGenerator();
      generator.engineInit(size, random);
      params = generator.createParamSpec();
    }
    // A fresh x has l random bits, or one bit less than p when no size is given.
    if (key == null) {
      privateValue = new BigInteger(DHKeyPairGen.privateBits(params), random);
    } else {
      if (!(key instanceof DHPrivateKey)) {
        throw new InvalidKeyException("Key is not of type DHPrivateKey");
      }
      privateValue = ((DHPrivateKey)key).getX();
    }
  }
  
  protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
    byte[] secret = engineGenerateSecret();
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
      return factory.generateSecret(new SecretKeySpec(secret, algorithm));
    }
    catch (Exception e) {
      throw new NoSuchAlgorithmException(algorithm + " does not exist");
    }
  }
  
  private void checkParameters() throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    BigInteger p = params.getP();
    // Only the lowest bit is tested, so an even modulus is rejected.
    if (!p.testBit(0)) {
      throw new InvalidAlgorithmParameterException("Modulus is not odd prime");
    }
    BigInteger g = params.getG();
    // Accepts g from 1 to p - 1: BigInteger.compareTo returns exactly -1, 0 or 1, so g = 0 or g =
    // p fails.
    if ((g.compareTo(BigInteger.ZERO) != 1) || (g.compareTo(p) != -1)) {
      throw new InvalidAlgorithmParameterException("Base is invalid. should be in range [0..modulus]");
    }
  }
}
