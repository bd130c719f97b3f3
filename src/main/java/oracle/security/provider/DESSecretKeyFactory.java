/*
 * Turns key specs and foreign secret keys into DESSecretKey objects and turns keys back into
 * DESKeySpec or SecretKeySpec. Each constructor first runs the provider integrity checks, so a
 * failed check throws SecurityException and no factory is built.
 */
package oracle.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class DESSecretKeyFactory extends SecretKeyFactorySpi
{
  public DESSecretKeyFactory()
  {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass(getClass());
  }

  /**
   * A DESKeySpec is taken as is. A SecretKeySpec must be RAW and at least 8 bytes. Anything else
   * is rejected.
   */
  protected SecretKey engineGenerateSecret(KeySpec keyspec)
    throws InvalidKeySpecException
  {
    if ((keyspec instanceof DESKeySpec))
    {
      return new DESSecretKey(((DESKeySpec)keyspec).getKey());
    }if ((keyspec instanceof SecretKeySpec))
    {
      // A SecretKeySpec whose format is not RAW skips this branch and reaches the final throw.
      if (((SecretKeySpec)keyspec).getFormat().equalsIgnoreCase("Raw"))
      {
        byte[] output = ((SecretKeySpec)keyspec).getEncoded();
        // The length has only a lower bound, so a 16- or 24-byte array is accepted here as well.
        if (output.length < 8) {
          throw new InvalidKeySpecException("key is too small for DES");
        }
        return new DESSecretKey(output);
      }
    }

    throw new InvalidKeySpecException("This keyspec is not for DES");
  }

  /**
   * Accepts only a RAW key of 8 or more bytes that passes the DES parity check from offset 0.
   */
  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    if (!key.getFormat().equalsIgnoreCase("RAW")) {
      throw new InvalidKeyException("Bad Key for DES.");
    }

    byte[] rawKey = key.getEncoded();
    if (rawKey.length < 8) {
      throw new InvalidKeyException("Key is too small for DES");
    }
    // The parity check looks only at bytes 0 to 7, so bytes past the eighth are never checked.
    if (DESKeySpec.isParityAdjusted(rawKey, 0)) {
      return new DESSecretKey(rawKey);
    }
    throw new InvalidKeyException("Bad key for DES - not parity adjusted");
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keyspec)
    throws InvalidKeySpecException
  {
    try
    {
      // A DESKeySpec request for a non-RAW key falls to the next test, which also fails, and ends
      // in the throw.
      if ((keyspec.getName().endsWith("DESKeySpec")) && (key.getFormat().equalsIgnoreCase("RAW")))
        return new DESKeySpec(key.getEncoded());
      if (keyspec.getName().endsWith("SecretKeySpec"))
        return new SecretKeySpec(key.getEncoded(), "DES");
      throw new InvalidKeySpecException("requested keyspec class is not supported");
    }
    catch (Exception e) {
      throw new InvalidKeySpecException("Bad Key Spec for DES.");
    }
  }
}
