/*
 * Represents a Diffie-Hellman public key as the value y plus an optional DHParameterSpec. The
 * "RAW" encoding is y alone as BigInteger two's-complement bytes, so the byte constructor and
 * getEncoded round-trip while the parameters travel separately.
 */
package oracle.security.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public final class DHPubKey
  implements DHPublicKey
{
  private DHParameterSpec params;
  private BigInteger publicValue;
  
  public DHParameterSpec getParams()
  {
    return params;
  }
  
  public String getFormat()
  {
    return "RAW";
  }
  
  public DHPubKey(byte[] encoded, DHParameterSpec params)
  {
    // Bytes are read as signed big-endian, so a value whose top bit is set needs a leading zero
    // byte, for example {0x00, 0x80} for 128.
    publicValue = new BigInteger(encoded);
    this.params = params;
  }
  

  public byte[] getEncoded()
  {
    return publicValue.toByteArray();
  }
  
  int keySize()
  {
    // With parameters present, the size is the spec's private-value length l, or the modulus
    // length when l is not given.
    if (params != null) {
      return params.getL() > 0 ? params.getL() : params.getP().bitLength();
    }
    // Without parameters the size falls back to the bit length of y itself.
    return publicValue.bitLength();
  }
  
  public String getAlgorithm()
  {
    return "DH";
  }
  
  public BigInteger getY()
  {
    return publicValue;
  }
  
  public DHPubKey(BigInteger y, BigInteger p, BigInteger g, int l)
  {
    publicValue = y;
    params = new DHParameterSpec(p, g, l);
  }
  
  public DHPubKey(BigInteger y, DHParameterSpec params)
  {
    publicValue = y;
    this.params = params;
  }
}
