/*
 * Produces Diffie-Hellman parameters from stored primes rather than searching for new ones. Either
 * init form records a prime size and an exponent size, and both default to 1024 when init is never
 * called. Generation rounds the prime size up to one of four stored hexadecimal moduli, pairs it
 * with generator 2 and wraps the result in a "DH" AlgorithmParameters object. Construction runs
 * the provider checks.
 */
package oracle.security.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi
{
  protected static final int PRIME_SIZE_512 = 512;
  protected static final int PRIME_SIZE_768 = 768;
  protected static final int PRIME_SIZE_1024 = 1024;
  protected static final int PRIME_SIZE_1536 = 1536;
  private int exponentSize = 1024;
  private int primeSize = 1024;
  private SecureRandom random;

  protected AlgorithmParameters engineGenerateParameters()
   
  {
    DHParameterSpec dhSpec = null;
    try
    {
      // createParamSpec throws InternalError for prime sizes above 1536, and that error propagates
      // out of this method uncaught.
      dhSpec = createParamSpec();

      // Both checked failures are turned into InternalError, so callers of generateParameters see
      // no checked exception.
      AlgorithmParameters params = AlgorithmParameters.getInstance("DH");
      params.init(dhSpec);
      return params; } catch (InvalidParameterSpecException e) {
      throw new InternalError("Invalid input exception from DHAlgorithmParameter");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new InternalError("Cannot initialize DHParameterSpec");
    }
  }

  protected DHParameterSpec createParamSpec()
  {
    BigInteger g = getGenerator(this.primeSize);
    BigInteger modulus = getPrime(this.primeSize);

    // The exponent size becomes the private-value length of DHParameterSpec. Example:
    // engineInit(512, r) gives a 512-bit modulus, generator 2 and length 512.
    return new DHParameterSpec(modulus, g, this.exponentSize);
  }

  protected void engineInit(AlgorithmParameterSpec genParameterSpec, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    if ((genParameterSpec == null) || (!(genParameterSpec instanceof DHGenParameterSpec)))
    {
      throw new InvalidAlgorithmParameterException("Invalid parameter - expecting DHGenParameterSpec");
    }

    // The sizes are taken from the spec unchecked; a prime size over 1536 is only rejected later,
    // when parameters are generated.
    this.exponentSize = ((DHGenParameterSpec)genParameterSpec).getExponentSize();
    this.primeSize = ((DHGenParameterSpec)genParameterSpec).getPrimeSize();
    this.random = random;
  }

  protected void engineInit(int binarySize, SecureRandom random)
  {
    // The single size sets both the prime size and the private-value length.
    this.exponentSize = binarySize;
    this.primeSize = binarySize;
    this.random = random;
  }

  private BigInteger getGenerator(int primeLength)
  {
    // The generator is 2 for every prime length; the argument is not read.
    return BigInteger.valueOf(2L);
  }

  private BigInteger getPrime(int sz)
  {
    String modString;
    // Example: a request for 600 bits rounds to 768 and selects the 768 constant, while 2048
    // passes through unchanged and reaches default.
    switch (roundPrimeSize(sz))
    {
    case PRIME_SIZE_768:
      modString = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A63A3620FFFFFFFFFFFFFFFF";
      break;
    case PRIME_SIZE_512:
      modString = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A439DFFFFFFFFFFFFFFFF";
      break;
    case PRIME_SIZE_1024:
      modString = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
      break;
    case PRIME_SIZE_1536:
      modString = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF";

      break;
    default:
      throw new InternalError("Prime size is too large");
    }
    // The string carries no sign, so the parsed modulus is positive.
    return new BigInteger(modString, 16);
  }

  /**
   * Rounds up to 512, 768, 1024 or 1536. Larger sizes pass through unchanged and match no case.
   */
  private int roundPrimeSize(int sz)
  {
    return sz <= PRIME_SIZE_512 ? PRIME_SIZE_512 : sz <= PRIME_SIZE_768 ? PRIME_SIZE_768
      : sz <= PRIME_SIZE_1024 ? PRIME_SIZE_1024 : sz <= PRIME_SIZE_1536 ? PRIME_SIZE_1536 : sz;
  }

  public DHParameterGenerator()
  {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass(getClass());
  }
}
