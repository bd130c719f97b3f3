/*
 * Holds PBE parameters, a salt and an iteration count, for the AlgorithmParameters framework. It
 * converts between a PBEParameterSpec and a DER SEQUENCE holding an OCTET STRING salt and an
 * INTEGER count. Both byte and spec initializers set the single paramSpec field, which every
 * getter and the encoder read, so an init must come before them. Format strings are ignored, and
 * encoding and decoding both go through DerSequence.
 */
package oracle.security.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Vector;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi {

/**
 * Creates a PBEParameters object.
**/
public PBEParameters() {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass( this.getClass() );
}

/**
 * This method returns an AlgorithmParameterSpec of the specified type.
 **/
protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
				throws	InvalidParameterSpecException {
    // A null class is accepted, and so is any class whose name ends in PBEParameterSpec; the
    // stored spec object itself is returned.
    if ((paramSpecClass != null) && (!paramSpecClass.getName().endsWith("PBEParameterSpec"))) 
	throw new InvalidParameterSpecException("Invalid ParameterSpec class: "+paramSpecClass.toString());
    return (AlgorithmParameterSpec) paramSpec;
}

protected byte[] engineGetEncoded(String format) throws IOException {
    // The format name is ignored, so the output is always the DER form.
    return engineGetEncoded();
}

protected byte[] engineGetEncoded() throws IOException {
   // Without a prior init, paramSpec is null and this line throws a NullPointerException.
   byte[]	salt = paramSpec.getSalt();
   BigInteger	count = BigInteger.valueOf(paramSpec.getIterationCount());
   
   // DER tags: SEQUENCE (16), OCTET STRING (4), INTEGER (2)
   DerSequence seq = new DerSequence((byte)16);
   seq.addElement((byte)4, salt);
   // toByteArray gives minimal two's-complement bytes, so the default count of 1000 encodes as 03
   // E8.
   seq.addElement((byte)2, count.toByteArray());
   
   return seq.encode();
}

protected void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {
    if (!(paramSpec instanceof PBEParameterSpec))
	throw new InvalidParameterSpecException("Invalid parameter. Expecting PBEParameterSpec");
    this.paramSpec = (PBEParameterSpec) paramSpec;
}

/**
 * Initializes this object with the given DER encoded parameters.
 **/
protected void engineInit(byte[] params, String format) throws IOException {
    // We allow only DER encoding
    engineInit(params);
}

protected void engineInit(byte[] params) throws IOException {
    // Element 0 is read as the salt and element 1 as the count, the same order in which
    // engineGetEncoded writes them.
    Vector vSeq = (new DerSequence((byte)16)).decode(params);
    ByteArrayOutputStream baos = (ByteArrayOutputStream)vSeq.elementAt(0);
    BigInteger bi = (BigInteger)vSeq.elementAt(1);
    // intValue keeps only the low 32 bits, so a count wider than an int wraps rather than failing.
    int count = bi.intValue();
    paramSpec = new PBEParameterSpec(baos.toByteArray(), count);
}

protected String engineToString() {
    return "PBE";
}

/**
 * Both getters need a prior init.
 */
protected int getIterationCount() {
    return paramSpec.getIterationCount();
}

protected byte[] getSalt() {
    return paramSpec.getSalt();
}

private PBEParameterSpec	paramSpec;
/**
 * The iteration count PBEwMD5aDEScbc uses when a cipher is initialized without parameters.
 */
protected	static int	DEFAULTCOUNT = 1000;

} // PBEParameters
