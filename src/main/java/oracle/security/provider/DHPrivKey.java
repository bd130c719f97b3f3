/*
 * Represents a Diffie-Hellman private key as the secret x plus an optional DHParameterSpec. The
 * "RAW" encoding is x alone as BigInteger two's-complement bytes, so the byte constructor and
 * getEncoded round-trip while the parameters travel separately.
 */
package oracle.security.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

public final class DHPrivKey
  implements DHPrivateKey
{
  private BigInteger privateValue;
  private DHParameterSpec params;
  
  public DHParameterSpec getParams()
  {
    return params;
  }
  
  public String getFormat()
  {
    return "RAW";
  }
  
  public DHPrivKey(byte[] encoded, DHParameterSpec params)
  {
    // Bytes are read as signed big-endian, so a value whose top bit is set needs a leading zero
    // byte, for example {0x00, 0x80} for 128.
    privateValue = new BigInteger(encoded);
    this.params = params;
  }
  

  public byte[] getEncoded()
  {
    return privateValue.toByteArray();
  }
  
  int keySize()
  {
    // With parameters present, the size is the spec's private-value length l, or the modulus
    // length when l is not given.
    if (params != null) {
      return params.getL() > 0 ? params.getL() : params.getP().bitLength();
    }
    // Without parameters the size falls back to the bit length of x itself.
    return privateValue.bitLength();
  }
  
  public String getAlgorithm()
  {
    return "DH";
  }
  
  public BigInteger getX()
  {
    return privateValue;
  }
  
  public DHPrivKey(BigInteger x, BigInteger p, BigInteger g, int l)
  {
    privateValue = x;
    params = new DHParameterSpec(p, g, l);
  }
  
  public DHPrivKey(BigInteger x, DHParameterSpec params)
  {
    this.params = params;
    privateValue = x;
  }
}
