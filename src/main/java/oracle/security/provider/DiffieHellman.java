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

/**
 * Key agreement state runs IDLE(0) to INITIALIZED(1) to PHASE_DONE(2) to SECRET(3). From SECRET a
 * new phase may run with the same private value.
 */
public final class DiffieHellman
  extends KeyAgreementSpi
{
  private static final int STATE_IDLE = 0;
  private static final int STATE_INITIALIZED = 1;
  private static final int STATE_PHASE_DONE = 2;
  private static final int STATE_SECRET = 3;
  private DHParameterSpec params;
  private BigInteger privateValue;
  private BigInteger sharedSecret;
  private int state = 0;
  private static final boolean enabled = false;
  
  protected int engineGenerateSecret(byte[] paramArrayOfByte, int paramInt)
    throws IllegalStateException, ShortBufferException
  {
    if ((state != 2) && (state != 3)) {
      throw new IllegalStateException("This key agreement has not been completed yet.");
    }
    byte[] arrayOfByte = sharedSecret.toByteArray();
    int i = sharedSecret.bitLength() + 7 >>> 3;
    // Returns the byte count written at paramInt. The same sign-byte stripping as the no-argument
    // form applies.
    if ((paramArrayOfByte == null) || (i > paramArrayOfByte.length - paramInt)) {
      throw new ShortBufferException("Buffer for sharedSecret is too short");
    }
    state = 3;
    System.arraycopy(arrayOfByte, arrayOfByte.length - i, paramArrayOfByte, paramInt, i);
    return i;
  }
  
  protected Key engineDoPhase(Key paramKey, boolean paramBoolean)
    throws InvalidKeyException, IllegalStateException
  {
    // A phase is allowed after init or after a secret was taken, but not twice in a row without
    // generating the secret.
    if ((state != 1) && (state != 3)) {
      throw new IllegalStateException("This key agreement has not been initialized yet");
    }
    if ((paramKey == null) || (!(paramKey instanceof DHPublicKey))) {
      throw new InvalidKeyException("Input key is not of type DHPublicKey");
    }
    params.getG();
    BigInteger localBigInteger2 = params.getP();
    BigInteger localBigInteger3 = ((DHPublicKey)paramKey).getY();
    // Rejects y of 1 or less and y of p-1 or more. For p = 23, only 2 through 21 pass.
    if ((localBigInteger3 == null) || (localBigInteger3.compareTo(BigInteger.ONE) <= 0) || 
      (localBigInteger3.compareTo(localBigInteger2.subtract(BigInteger.ONE)) >= 0)) {
      throw new InvalidKeyException("Public value is out of range. should be in range [2..modulus-2]");
    }
    sharedSecret = modExp(localBigInteger3, 
      privateValue, localBigInteger2);
    // A non-final phase returns y^x mod p as a public key under the same parameters and leaves the
    // state unchanged.
    if (!paramBoolean) {
      return new DHPubKey(sharedSecret, params);
    }
    state = 2;
    return null;
  }
  
  /**
   * Parameters come from the key itself. A key without them triggers generation of new 1024-bit
   * parameters.
   */
  protected void engineInit(Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if (!(paramKey instanceof DHPrivateKey)) {
      throw new InvalidKeyException("Not a DH Private Key");
    }
    params = ((DHKey)paramKey).getParams();
    if (params == null) {
      initKeyMaterial(paramKey, paramSecureRandom, 1024);
    } else {
      initKeyMaterial(paramKey, paramSecureRandom, params.getL());
    }
    try {
      checkParameters();
    } catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      throw new InvalidKeyException("Input Key has invalid parameters");
    }
    state = 1;
  }
  
  private BigInteger modExp(BigInteger paramBigInteger1, BigInteger paramBigInteger2, BigInteger paramBigInteger3)
  {
    return paramBigInteger1.modPow(paramBigInteger2, paramBigInteger3);
  }
  
  /**
   * The key may be null, in which case a fresh private value is drawn. A null or non-DH spec is
   * rejected before any state changes.
   */
  protected void engineInit(Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((paramKey != null) && (!(paramKey instanceof DHPrivateKey))) {
      throw new InvalidKeyException("Not a DH Private Key");
    }
    if (!(paramAlgorithmParameterSpec instanceof DHParameterSpec)) {
      throw new InvalidAlgorithmParameterException("input parameter is not appropriate for this algorithm");
    }
    params = ((DHParameterSpec)paramAlgorithmParameterSpec);
    if (params == null) {
      initKeyMaterial(paramKey, paramSecureRandom, 1024);
    } else {
      initKeyMaterial(paramKey, paramSecureRandom, params.getL());
    }
    checkParameters();
    state = 1;
  }
  
  public DiffieHellman()
  {
    ProviderCheck.check();
    Class localClass = getClass();
    ProviderCheck.checkClass(localClass);
  }
  
  /**
   * Moves to SECRET before copying, so later calls or a new phase are permitted.
   */
  protected byte[] engineGenerateSecret()
    throws IllegalStateException
  {
    if ((state != 2) && (state != 3)) {
      throw new IllegalStateException("This key agreement has not been completed yet.");
    }
    state = 3;
    byte[] arrayOfByte1 = sharedSecret.toByteArray();
    // Drops the sign byte that toByteArray may add. For example, a secret of 0x80 encodes as
    // {0x00, 0x80}, its bit length is 8, so only {0x80} is returned. Leading zero bytes are never
    // emitted, so the length can be shorter than p.
    int i = sharedSecret.bitLength() + 7 >>> 3;
    byte[] arrayOfByte2 = new byte[i];
    System.arraycopy(arrayOfByte1, arrayOfByte1.length - i, arrayOfByte2, 0, i);
    return arrayOfByte2;
  }
  


  /**
   * A null SecureRandom is replaced with SHA1PRNG, and its absence is treated as an internal
   * failure. A supplied key supplies x, so the random source then only feeds parameter generation.
   */
  private void initKeyMaterial(Key paramKey, SecureRandom paramSecureRandom, int paramInt)
    throws InvalidKeyException
  {
    try
    {
      if (paramSecureRandom == null) {
        paramSecureRandom = SecureRandom.getInstance("SHA1PRNG");
      }
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      throw new InternalError("SecureRandom SHA1PRNG not found");
    }
    // Parameters are generated only when none were supplied, using paramInt as the size.
    if (params == null)
    {
      DHParameterGenerator localDHParameterGenerator = new DHParameterGenerator();
      localDHParameterGenerator.engineInit(paramInt, paramSecureRandom);
      params = localDHParameterGenerator.createParamSpec();
    }
    // A fresh x has l random bits, or one bit less than p when no size is given.
    if (paramKey == null) {
      privateValue = new BigInteger(DHKeyPairGen.privateBits(params), paramSecureRandom);
    } else {
      if (!(paramKey instanceof DHPrivateKey)) {
        throw new InvalidKeyException("Key is not of type DHPrivateKey");
      }
      privateValue = ((DHPrivateKey)paramKey).getX();
    }
  }
  
  /**
   * Moves the state to SECRET before the factory lookup. Any factory failure, not just a missing
   * algorithm, surfaces as NoSuchAlgorithmException.
   */
  protected SecretKey engineGenerateSecret(String paramString) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
    byte[] arrayOfByte = engineGenerateSecret();
    try {
      SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(paramString);
      return localSecretKeyFactory.generateSecret(new SecretKeySpec(arrayOfByte, paramString));
    }
    catch (Exception localException) {
      throw new NoSuchAlgorithmException(paramString + " does not exist");
    }
  }
  
  /**
   * Only the low bit of p is tested; primality is not. g is accepted when 0 < g < p.
   */
  private void checkParameters() throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    BigInteger localBigInteger = params.getP();
    if (!localBigInteger.testBit(0)) {
      throw new InvalidAlgorithmParameterException("Modulus is not odd prime");
    }
    BigInteger localBigInteger2 = params.getG();
    if ((localBigInteger2.compareTo(BigInteger.ZERO) != 1) || (localBigInteger2.compareTo(localBigInteger) != -1)) {
      throw new InvalidAlgorithmParameterException("Base is invalid. should be in range [0..modulus]");
    }
  }
}
