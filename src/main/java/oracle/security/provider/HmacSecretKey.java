/*
 * Wraps raw HMAC key bytes by reference: the constructor stores the caller's array and getEncoded
 * returns that same array, so later changes to it change the key.
 */
package oracle.security.provider;

import javax.crypto.SecretKey;

public final class HmacSecretKey
  implements SecretKey
{
  private byte[] keyBytes;
  
  public HmacSecretKey(byte[] keyBytes)
  {
    this.keyBytes = keyBytes;
  }
  
  public String getAlgorithm()
  {
    return new String("Hmac");
  }
  
  public byte[] getEncoded()
  {
    return keyBytes;
  }
  
  public String getFormat()
  {
    return new String("RAW");
  }
}
