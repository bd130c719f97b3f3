/*
 * Turns key specs and other secret keys into DESede keys, and DESede keys back into key specs.
 * Generation accepts a DESedeKeySpec, or a raw SecretKeySpec of at least 16 bytes. Translation
 * needs a raw, parity-adjusted key of at least 16 bytes. Export wraps the key's encoded bytes in
 * the requested spec type. Construction first runs the provider checks.
 */
package oracle.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class DESedeKeyFactory extends SecretKeyFactorySpi
{
  public DESedeKeyFactory()
  {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass(getClass());
  }

  protected SecretKey engineGenerateSecret(KeySpec keyspec)
    throws InvalidKeySpecException
  {
    if ((keyspec instanceof DESedeKeySpec))
    {
      return new DESedeSecretKey(((DESedeKeySpec)keyspec).getKey());
    }if ((keyspec instanceof SecretKeySpec))
    {
      // A SecretKeySpec in any other format falls through to the generic "not for DESede" error
      // below.
      if (((SecretKeySpec)keyspec).getFormat().equalsIgnoreCase("Raw"))
      {
        byte[] output = ((SecretKeySpec)keyspec).getEncoded();
        if (output.length < 16) {
          throw new InvalidKeySpecException("key is too small for triple DES");
        }
        return new DESedeSecretKey(output);
      }
    }

    throw new InvalidKeySpecException("This keyspec is not for DESede");
  }

  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    if (!key.getFormat().equalsIgnoreCase("RAW")) {
      throw new InvalidKeyException("Bad Key for DESede.");
    }

    byte[] rawKey = key.getEncoded();
    if (rawKey.length < 16) {
      throw new InvalidKeyException("Key is too small for Triple DES");
    }
    if (DESedeKeySpec.isParityAdjusted(rawKey, 0)) {
      return new DESedeSecretKey(rawKey);
    }
    throw new InvalidKeyException("Bad key for triple DES - not parity adjusted");
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keyspec)
    throws InvalidKeySpecException
  {
    try
    {
      // Classes are matched only by name suffix, so any class whose name ends in DESedeKeySpec or
      // SecretKeySpec qualifies.
      if ((keyspec.getName().endsWith("DESedeKeySpec")) && (key.getFormat().equalsIgnoreCase("RAW")))
        return new DESedeKeySpec(key.getEncoded());
      if (keyspec.getName().endsWith("SecretKeySpec"))
        return new SecretKeySpec(key.getEncoded(), "DESede");
      throw new InvalidKeySpecException("requested keyspec class is not supported");
    }
    catch (Exception e) {
      throw new InvalidKeySpecException("Bad Key Spec for DESede.");
    }
  }
}
