package oracle.security.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Vector;

import javax.crypto.spec.DHParameterSpec;

/**
 * Holds a single DHParameterSpec. It is null until one of the engineInit overloads succeeds.
 */
public final class DHParameters
  extends AlgorithmParametersSpi
{
  private DHParameterSpec params;
  
  /**
   * Any format name except "RAW" gets the same DER encoding as the no-argument form.
   */
  protected byte[] engineGetEncoded(String paramString)
    throws IOException
  {
    if (paramString.equals("RAW")) {
      throw new IOException("RAW is not supported by DH Parameters");
    }
    return engineGetEncoded();
  }
  
  /**
   * Expects a DER SEQUENCE of INTEGERs p, g and an optional l. Fewer than two elements fails
   * inside elementAt.
   */
  protected void engineInit(byte[] paramArrayOfByte)
    throws IOException
  {
    // 16 is the ASN.1 SEQUENCE tag
    DerSequence localDerSequence = new DerSequence((byte)16);
    Vector localVector = localDerSequence.decode(paramArrayOfByte);
    int i = 0;
    // l is read only when exactly three elements are present. Any other count leaves it at 0.
    if (localVector.size() == 3) {
      i = ((BigInteger)localVector.elementAt(2)).intValue();
    }
    BigInteger localBigInteger1 = (BigInteger)localVector.elementAt(0);
    BigInteger localBigInteger2 = (BigInteger)localVector.elementAt(1);
    // An absent or zero l falls back to the bit length of p. For example, a 1024-bit p gives l =
    // 1024.
    params = new DHParameterSpec(localBigInteger1, localBigInteger2, 
      i != 0 ? i : localBigInteger1.bitLength());
  }
  
  /**
   * Always writes all three INTEGERs, including l, so the output can be read back by
   * engineInit(byte[]).
   */
  protected byte[] engineGetEncoded()
    throws IOException
  {
    BigInteger localBigInteger1 = params.getP();
    BigInteger localBigInteger2 = params.getG();
    BigInteger localBigInteger3 = BigInteger.valueOf(params.getL());
    DerSequence localDerSequence = new DerSequence((byte)16);
    // 2 is the ASN.1 INTEGER tag
    localDerSequence.addElement((byte)2, localBigInteger1.toByteArray());
    localDerSequence.addElement((byte)2, localBigInteger2.toByteArray());
    localDerSequence.addElement((byte)2, localBigInteger3.toByteArray());
    return localDerSequence.encode();
  }
  
  /**
   * Returns only the algorithm name, never the parameter values.
   */
  protected String engineToString()
  {
    String str = "DiffieHellman";
    return str;
  }
  
  public DHParameters()
  {
    ProviderCheck.check();
    Class localClass = getClass();
    ProviderCheck.checkClass(localClass);
  }
  

  /**
   * The format name is ignored; every input is decoded as DER.
   */
  protected void engineInit(byte[] paramArrayOfByte, String paramString)
    throws IOException
  {
    engineInit(paramArrayOfByte);
  }
  
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidParameterSpecException
  {
    if (!(paramAlgorithmParameterSpec instanceof DHParameterSpec)) {
      throw new InvalidParameterSpecException("Invalid Input - expecting instance of DHParameterSpec");
    }
    params = ((DHParameterSpec)paramAlgorithmParameterSpec);
  }
  
  /**
   * The requested class is not consulted. The only failure is an uninitialized object, because
   * null is never an instance of DHParameterSpec.
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramClass)
    throws InvalidParameterSpecException
  {
    if (!(params instanceof DHParameterSpec)) {
      throw new InvalidParameterSpecException("Invalid class in the parameter. Expecting DHParameterSpec");
    }
    return params;
  }
}
