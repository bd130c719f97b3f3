/*
 * Holds Diffie-Hellman parameters for the AlgorithmParameters API and converts them to and from a
 * DER SEQUENCE of the INTEGERs p, g and l, built with DerSequence. The only state is the
 * DHParameterSpec field. Either the spec form or the byte form of engineInit sets it, and encoding
 * and spec retrieval read it, so an init call must come first.
 */
package oracle.security.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Vector;

import javax.crypto.spec.DHParameterSpec;

public final class DHParameters
  extends AlgorithmParametersSpi
{
  /**
   * Null until an engineInit overload runs; the encoding and spec getters read it.
   */
  private DHParameterSpec params;
  
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    // Any format other than "RAW" yields the same DER bytes as the no-argument form.
    if (format.equals("RAW")) {
      throw new IOException("RAW is not supported by DH Parameters");
    }
    return engineGetEncoded();
  }
  
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    // 16 is the ASN.1 SEQUENCE tag
    DerSequence sequence = new DerSequence((byte)16);
    Vector elements = sequence.decode(encoded);
    // An l of 0, whether the third element is absent or encoded as zero, is replaced by the
    // modulus bit length: a 1024-bit p with two elements gives l = 1024.
    int l = 0;
    if (elements.size() == 3) {
      l = ((BigInteger)elements.elementAt(2)).intValue();
    }
    BigInteger p = (BigInteger)elements.elementAt(0);
    BigInteger g = (BigInteger)elements.elementAt(1);
    params = new DHParameterSpec(p, g, 
      l != 0 ? l : p.bitLength());
  }
  
  protected byte[] engineGetEncoded()
    throws IOException
  {
    BigInteger p = params.getP();
    BigInteger g = params.getG();
    // l is always written, so a spec with l = 0 comes back through engineInit with l =
    // p.bitLength().
    BigInteger l = BigInteger.valueOf(params.getL());
    DerSequence sequence = new DerSequence((byte)16);
    // 2 is the ASN.1 INTEGER tag
    sequence.addElement((byte)2, p.toByteArray());
    sequence.addElement((byte)2, g.toByteArray());
    sequence.addElement((byte)2, l.toByteArray());
    return sequence.encode();
  }
  
  protected String engineToString()
  {
    return "DiffieHellman";
  }
  
  public DHParameters()
  {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass(getClass());
  }
  

  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    engineInit(encoded);
  }
  
  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (!(spec instanceof DHParameterSpec)) {
      throw new InvalidParameterSpecException("Invalid Input - expecting instance of DHParameterSpec");
    }
    params = ((DHParameterSpec)spec);
  }
  
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
    throws InvalidParameterSpecException
  {
    // instanceof is false for null, so this throws only when no init has run yet.
    if (!(params instanceof DHParameterSpec)) {
      throw new InvalidParameterSpecException("Invalid class in the parameter. Expecting DHParameterSpec");
    }
    return params;
  }
}
