package oracle.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Produces random HMAC keys of keySize/8 bytes, 20 bytes by default.
 */
public final class HmacSH1KeyGen
  extends KeyGeneratorSpi
{
  private SecureRandom random;
  private int keySize = 160;
  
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
  


  public HmacSH1KeyGen()
  {
    ProviderCheck.check();
    Class localClass = getClass();
    ProviderCheck.checkClass(localClass);
  }
  

  protected SecretKey engineGenerateKey()
  {
    if (random == null) {
      random = new SecureRandom();
    }
    // Sizes that are not a multiple of 8 are truncated. For example, 170 bits gives 21 bytes.
    byte[] arrayOfByte = new byte[keySize / 8];
    random.nextBytes(arrayOfByte);
    SecretKey localSecretKey = new HmacSecretKey(arrayOfByte);
    return localSecretKey;
  }
  
  protected void engineInit(int paramInt, SecureRandom paramSecureRandom)
  {
    // The minimum is a fixed 160. A rejected size leaves both keySize and random unchanged.
    if (paramInt < 160) {
      throw new InvalidParameterException("keysize is too short.");
    }
    keySize = paramInt;
    random = paramSecureRandom;
  }
}
