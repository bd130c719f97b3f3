/*
 * Holds a DES IV as an IvParameterSpec, encoded as a DER sequence with one OCTET STRING (tag 4)
 * element holding the IV bytes, built and parsed through DerSequence. Unlike DES3Parameters it
 * refuses unknown output formats. It returns its spec for any requested class whose name ends in
 * IvParameterSpec. ivSpec stays null until an engineInit overload runs.
 */
package oracle.security.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters extends AlgorithmParametersSpi {

    private IvParameterSpec ivSpec;

    protected byte[] engineGetEncoded(String format) throws IOException {
        byte[] encodedParams;

        // RAW gives the bare IV. ASN1, DER and any name starting with PKCS give the DER form.
        // Anything else throws IOException.
        if (format.equals("RAW")) {
            encodedParams = ivSpec.getIV();
        } else if (format.equals("ASN1") || format.equals("DER")
                || format.startsWith("PKCS")) {
            encodedParams = engineGetEncoded();
        } else {
            throw new IOException("Fomat " + format + " is unsupported");
        }
        return encodedParams;
    }

    protected void engineInit(byte[] encodedParams) throws IOException {
        DerSequence sequence;
        sequence = new DerSequence((byte) 4);
        // The IV is the first decoded element, read out of the ByteArrayOutputStream the decoder
        // returns for it.
        ByteArrayOutputStream bStream = (ByteArrayOutputStream) sequence.decode(encodedParams).elementAt(0);
        ivSpec = new IvParameterSpec(bStream.toByteArray());
    }

    protected byte[] engineGetEncoded() throws IOException {
        DerSequence sequence;
        sequence = new DerSequence((byte) 4);
        sequence.addElement((byte) 4, ivSpec.getIV());
        return sequence.encode();
    }

    protected String engineToString() {
        return "DES";
    }

    public DESParameters() {
        super();
        ProviderCheck.checkProvider();
        ProviderCheck.checkClass(getClass());
    }

    /**
     * The format is not checked here; the bytes are always parsed as DER.
     */
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    protected void engineInit(AlgorithmParameterSpec p) throws InvalidParameterSpecException {
        if (!(p instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid parameter. "
                    + "Expecting instance of IvParameterSpec");
        }
        ivSpec = (IvParameterSpec) p;
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        // This is a suffix test, so any class whose name ends in IvParameterSpec passes, and the
        // held spec is returned as it is.
        if (!c.getName().endsWith("IvParameterSpec")) {
            throw new InvalidParameterSpecException("Invalid parameter. "
                    + "Expecting instance of IvParameterSpec");
        }
        return ivSpec;
    }
}
