/*
 * Generates random HMAC keys as HmacSecretKey objects, 160 bits by default. The init methods only
 * record the random source, plus a size for the size form. engineGenerateKey then fills keySize /
 * 8 random bytes, creating a default SecureRandom if none was set.
 */
package oracle.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class HmacSH1KeyGen
  extends KeyGeneratorSpi
{
  private SecureRandom random;
  private int keySize = 160;
  
  protected void engineInit(SecureRandom random)
  {
    this.random = random;
  }
  
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    // The parameter spec is not read; only the random source is kept.
    this.random = random;
  }
  


  public HmacSH1KeyGen()
  {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass(getClass());
  }
  

  protected SecretKey engineGenerateKey()
  {
    if (random == null) {
      random = new SecureRandom();
    }
    // Integer division drops a partial byte: a size of 170 gives 21 bytes.
    byte[] keyBytes = new byte[keySize / 8];
    random.nextBytes(keyBytes);
    return new HmacSecretKey(keyBytes);
  }
  
  protected void engineInit(int size, SecureRandom random)
  {
    // The minimum is a fixed 160. A rejected size leaves both keySize and random unchanged.
    if (size < 160) {
      throw new InvalidParameterException("keysize is too short.");
    }
    keySize = size;
    this.random = random;
  }
}
