package oracle.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Produces random HMAC keys of keySize/8 bytes, 16 bytes by default.
 */
public final class HmacMD5KeyGen
  extends KeyGeneratorSpi
{
  private SecureRandom random;
  private int keySize = 128;
  

  protected void engineInit(SecureRandom paramSecureRandom)
  {
    random = paramSecureRandom;
  }
  
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    // The spec is ignored; only the random source is taken.
    random = paramSecureRandom;
  }
  


  public HmacMD5KeyGen()
  {
    ProviderCheck.check();
    Class localClass = getClass();
    ProviderCheck.checkClass(localClass);
  }
  

  protected SecretKey engineGenerateKey()
  {
    // A missing random source is created on first use, not at init.
    if (random == null) {
      random = new SecureRandom();
    }
    // Sizes that are not a multiple of 8 are truncated. For example, 130 bits gives 16 bytes.
    byte[] arrayOfByte = new byte[keySize / 8];
    random.nextBytes(arrayOfByte);
    SecretKey localSecretKey = new HmacSecretKey(arrayOfByte);
    return localSecretKey;
  }
  
  protected void engineInit(int paramInt, SecureRandom paramSecureRandom)
  {
    // The minimum is a fixed 128, whatever size was asked before.
    if (paramInt < 128) {
      throw new InvalidParameterException("keysize is too short.");
    }
    random = paramSecureRandom;
    keySize = paramInt;
  }
}
